package app.spacing;

import layout.LayoutState;

// requires the bottom offset to exceed the bottom limit by more than the gap
public class BottomGapRule extends WrapperRule {
	public int gap;

	public BottomGapRule(Rule rule, int gap) {
		super(rule);

		this.gap = gap;
	}

	@Override
	public boolean matches(LayoutState state) {
		final int limit = state.getBottomLimit();

		// With bottom limit 100 and gap 10, the bottom offset must be at least 111.
		return super.matches(state) && state.getBottomOffset() > limit + gap;
	}
}
