package app.spacing;

import layout.LayoutState;

// requires the last offset to exceed the last limit by more than the given amount
public class WidthLimitRule extends WrapperRule {
	public int limit;

	public WidthLimitRule(Rule rule, int limit) {
		super(rule);

		this.limit = limit;
	}

	@Override
	public boolean matches(LayoutState state) {
		final int lastLimit = state.getLastLimit();

		// With last limit 100 and limit 20, the last offset must be at least 121.
		return super.matches(state) && state.getLastOffset() > lastLimit + limit;
	}
}
