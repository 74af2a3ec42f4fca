package app.spacing;

import layout.LayoutState;

// matches while the top offset is at or below the top limit
public class LeadingRule implements Rule {
	@Override
	public boolean matches(LayoutState state) {
		// Equality with the limit counts as a match.
		return state.getTopOffset() <= state.getTopLimit();
	}
}
