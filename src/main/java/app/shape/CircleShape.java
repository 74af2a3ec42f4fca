/*
 * Clears a circular area of the canvas, drawing the grey fill into the same circle first when
 * erase is enabled.
 */
package app.shape;

import android.graphics.Canvas;

public class CircleShape extends BaseShape {
    public int centerX;
    public int centerY;
    public int radius;

    public CircleShape(int centerX, int centerY, int radius) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.radius = radius;
    }

    @Override
    public void draw(Canvas canvas) {
        // The fill pass comes first, so the clear pass over the same circle decides the final
        // pixels.
        if (isEraseEnabled()) {
            canvas.drawCircle(getCenterX(), getCenterY(), getRadius(), getFillPaint());
        }
        canvas.drawCircle(getCenterX(), getCenterY(), getRadius(), getClearPaint());
    }

    public int getRadius() {
        return this.radius;
    }

    public int getCenterX() {
        return this.centerX;
    }

    public int getCenterY() {
        return this.centerY;
    }
}
