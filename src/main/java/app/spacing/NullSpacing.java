/*
 * Rule provider whose top and bottom rules never match.
 */
package app.spacing;

public class NullSpacing extends SpacingBase {
	@Override
	public Rule topRule() {
		return new NeverRule();
	}

	@Override
	public Rule bottomRule() {
		return new NeverRule();
	}
}
