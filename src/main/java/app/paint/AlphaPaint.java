/*
 * Paint subclass that clamps alpha to 0–255 and, below Android R, applies it by rewriting the
 * colour's top byte while keeping its RGB bits; it also ignores any text locale list passed to it.
 */
package app.paint;

import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.os.LocaleList;

import androidx.core.math.MathUtils;

public class AlphaPaint extends Paint {
	public AlphaPaint() {}

	public AlphaPaint(int flags) {
		super(flags);
	}

	public AlphaPaint(PorterDuff.Mode mode) {
		super();
		setXfermode(new PorterDuffXfermode(mode));
	}

	public AlphaPaint(int flags, PorterDuff.Mode mode) {
		super(flags);
		setXfermode(new PorterDuffXfermode(mode));
	}

	@Override
	public void setAlpha(int a) {
		// Example: on a pre-R device, a=300 with colour 0x80336699 clamps to 255 and gives
		// 0xFF336699.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
			int color = getColor();
			setColor(((MathUtils.clamp(a, 0, 255)) << 24) | (color & 0x00FFFFFF));
		} else {
			super.setAlpha(MathUtils.clamp(a, 0, 255));
		}
	}

	@Override
	public void setTextLocales(LocaleList locales) {}
}
