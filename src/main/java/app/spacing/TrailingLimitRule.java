package app.spacing;

import layout.LayoutState;

// matches while the first offset is at or below the first limit
public class TrailingLimitRule implements Rule {
	@Override
	public boolean matches(LayoutState state) {
		// Equality with the limit counts as a match.
		return state.getFirstOffset() <= state.getFirstLimit();
	}
}
