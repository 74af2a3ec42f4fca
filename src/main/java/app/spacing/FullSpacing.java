/*
 * Builds spacing rules by wrapping a base rule: a nonzero extraTop adds first-limit and last-limit
 * margin checks, and a nonzero extraBottom adds a match-count threshold.
 */
package app.spacing;

public class FullSpacing extends SpacingBase {
	@Override
	public Rule topRule() {
		Rule rule = new TrailingLimitRule();

		if(extraTop != 0) {
			rule = new TopLimitRule(rule, extraTop);
		}

		return rule;
	}

	@Override
	public Rule bottomRule() {
		Rule rule = new ToggleRule();

		if(extraTop != 0) {
			rule = new WidthLimitRule(rule, extraTop);
		}

		if(extraBottom != 0) {
			rule = new BottomLimitRule(rule, extraBottom);
		}

		return rule;
	}
}
