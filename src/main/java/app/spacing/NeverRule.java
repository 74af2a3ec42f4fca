package app.spacing;

import layout.LayoutState;

// never applies: always returns false.
public class NeverRule implements Rule {
	@Override
	public boolean matches(LayoutState state) {
		// Ignores the state entirely.
		return false;
	}
}
