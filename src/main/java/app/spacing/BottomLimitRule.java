package app.spacing;

import layout.LayoutEvent;
import layout.LayoutListener;
import layout.LayoutState;

// counts the layout events on which the wrapped rule matches and only matches once that count reaches the limit
public class BottomLimitRule extends WrapperRule implements LayoutListener {
	/**
	 * count is never reset, so once the limit is reached this rule keeps matching whenever the
	 * wrapped rule does.
	 */
	public int count, limit;

	public BottomLimitRule(Rule rule, int limit) {
		super(rule);

		this.limit = limit;
	}

	@Override
	public void onLayoutEvent(LayoutEvent state) {
		if(super.matches((LayoutState) state)) {
			count++;
		}
	}

	@Override
	public boolean matches(LayoutState state) {
		// Registers itself on every call; repeated registration depends on how the layout state
		// handles duplicates.
		state.registerListener(this);

		// With limit 0 or less this reduces to the wrapped rule.
		return super.matches(state) && count >= limit;
	}
}
