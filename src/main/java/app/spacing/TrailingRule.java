package app.spacing;

import layout.LayoutState;

// matches while the bottom offset is at or above the bottom limit
public class TrailingRule implements Rule {
	@Override
	public boolean matches(LayoutState state) {
		// Equality with the limit counts as a match.
		return state.getBottomOffset() >= state.getBottomLimit();
	}
}
