/*
 * Base for shapes drawn onto a canvas. Each instance holds a clearing paint in PorterDuff CLEAR
 * mode and a translucent grey fill paint. Subclasses clear with the first and, when eraseEnabled
 * is set, paint with the fill beforehand.
 */
package app.shape;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

public abstract class BaseShape {
    public Paint clearPaint;
    public Paint fillPaint;
    public int fillColor;
    public int transparentColor;

    /**
     * Starts false and is never set here, so only the clear pass runs unless a caller changes this
     * public field.
     */
    public boolean eraseEnabled;

    public abstract void draw(Canvas canvas);

    public Paint getFillPaint() {
        return this.fillPaint;
    }

    public int getTransparentColor() {
        return this.transparentColor;
    }

    public BaseShape() {
        this.transparentColor = Color.argb(0, 0, 0, 0);
        // An alpha of AA is 170 out of 255, so the grey is about two-thirds opaque.
        this.fillColor = Color.parseColor("#AA999999");
        this.clearPaint = new Paint();
        this.eraseEnabled = false;
        this.clearPaint.setColor(getTransparentColor());
        this.clearPaint.setAntiAlias(true);
        // In CLEAR mode, pixels under anything drawn become fully transparent, whatever the paint
        // colour.
        this.clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        this.fillPaint = new Paint();
        this.fillPaint.setAntiAlias(true);
        this.fillPaint.setColor(this.fillColor);
    }

    public Paint getClearPaint() {
        return this.clearPaint;
    }

    public boolean isEraseEnabled() {
        return this.eraseEnabled;
    }
}
