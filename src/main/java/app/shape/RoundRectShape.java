/*
 * Clears a rounded rectangle given by left, top, width and height, with an optional grey fill pass
 * drawn under it first.
 */
package app.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public class RoundRectShape extends BaseShape {
    public int height;
    public int left;
    public int top;
    public int width;

    public RoundRectShape(int left, int top, int width, int height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    /**
     * Turns edge coordinates into a RectF and draws it with a fixed corner radius of 15 on both
     * axes.
     */
    public static void drawRoundRect(Canvas canvas, float left, float top, float right, float bottom, Paint paint) {
        canvas.drawRoundRect(new RectF(left, top, right, bottom), 15.0f, 15.0f, paint);
    }

    @Override
    public void draw(Canvas canvas) {
        if (isEraseEnabled()) {
            // The right and bottom edges are left plus width and top plus height; for example,
            // left 10 and width 100 give right 110.
            drawRoundRect(canvas, getLeft(), getTop(), getLeft() + getWidth(), getTop() + getHeight(), getFillPaint());
        }
        drawRoundRect(canvas, getLeft(), getTop(), getLeft() + getWidth(), getTop() + getHeight(), this.clearPaint);
    }

    public int getHeight() {
        return this.height;
    }

    public int getWidth() {
        return this.width;
    }

    public int getLeft() {
        return this.left;
    }

    public int getTop() {
        return this.top;
    }
}
