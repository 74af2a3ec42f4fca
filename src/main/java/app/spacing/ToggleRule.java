package app.spacing;

import layout.LayoutState;

// stays matched once the last offset has reached the last limit
public class ToggleRule implements Rule {
	public boolean active;

	@Override
	public boolean matches(LayoutState state) {
		// Latches: once true it stays true for the life of this instance.
		active = active || state.getLastOffset() >= state.getLastLimit();

		return active;
	}
}
