/*
 * Stores the extra top and bottom amounts that subclasses read when building rules; only
 * setExtraTop rejects negatives.
 */
package app.spacing;

public abstract class SpacingBase implements RuleProvider {
	public int extraTop, extraBottom;

	public void setExtraTop(int height) {
		if(height < 0) {
			throw new IllegalArgumentException("additional height can't be negative");
		}

		extraTop = height;
	}

	public void setExtraBottom(int height) {
		extraBottom = height;
	}
}
