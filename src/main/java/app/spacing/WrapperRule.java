package app.spacing;

import layout.LayoutState;

// uses composition to 'wrap' another rule
public abstract class WrapperRule implements Rule {
	public Rule rule;

	public WrapperRule(Rule rule) {
		this.rule = rule;
	}

	@Override
	public boolean matches(LayoutState state) {
		// Subclasses call this first and add their own condition with a short-circuit and.
		return rule.matches(state);
	}
}
