package app.spacing;

import layout.LayoutState;

// requires the first offset to stay more than the limit below the first limit
public class TopLimitRule extends WrapperRule {
	public int limit;

	public TopLimitRule(Rule rule, int limit) {
		super(rule);

		this.limit = limit;
	}

	@Override
	public boolean matches(LayoutState state) {
		final int firstLimit = state.getFirstLimit();

		// With first limit 100 and limit 10, the first offset must be 89 or less.
		return super.matches(state) && state.getFirstOffset() < firstLimit - limit;
	}
}
