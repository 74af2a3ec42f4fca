/*
 * Builds rules on the top and bottom offsets: a leading or trailing base, wrapped with a gap check
 * when extraTop is nonzero and a count limit when extraBottom is nonzero.
 */
package app.spacing;

public class SpacingFactory extends SpacingBase {
	@Override
	public Rule topRule() {
		final Rule base = new LeadingRule();

		return extraTop == 0 ? base : new TopGapRule(base, extraTop);
	}

	@Override
	public Rule bottomRule() {
		Rule rule = new TrailingRule();

		if(extraTop != 0) {
			rule = new BottomGapRule(rule, extraTop);
		}

		if(extraBottom != 0) {
			rule = new BottomLimitRule(rule, extraBottom);
		}

		return rule;
	}
}
