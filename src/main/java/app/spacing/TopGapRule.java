package app.spacing;

import layout.LayoutState;

// requires the top offset to stay more than the gap below the top limit
public class TopGapRule extends WrapperRule {
	public int gap;

	public TopGapRule(Rule rule, int gap) {
		super(rule);

		this.gap = gap;
	}

	@Override
	public boolean matches(LayoutState state) {
		final int limit = state.getTopLimit();

		// With top limit 100 and gap 10, the top offset must be 89 or less.
		return super.matches(state) && state.getTopOffset() < limit - gap;
	}
}
