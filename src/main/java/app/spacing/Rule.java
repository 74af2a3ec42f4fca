package app.spacing;

import layout.LayoutState;

// condition checked against a layout state
public interface Rule {
	/**
	 * Implementations may keep state across calls, so reuse an instance only where that is
	 * intended.
	 */
	boolean matches(LayoutState state);
}
