/*
 * Draws a run of text over a solid background rectangle, with one color for the background and
 * another for the glyphs. getSize reports the rounded measured width, so layout reserves the width
 * that draw fills.
 */
package app.search;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

public class HighlightSpan extends ReplacementSpan {

    int backgroundColor;
    int textColor;

    public HighlightSpan(int bgColor, int tColor) {
        this.backgroundColor = bgColor;
        this.textColor = tColor;
    }

    private float measureTextWidth(Paint paint, CharSequence text, int start, int end) {
        return paint.measureText(text, start, end);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x,
                     int top, int y, int bottom, Paint paint) {
        // The rectangle spans from top to bottom and uses the unrounded text width, so it can
        // differ from getSize by under half a pixel. The shared paint's color is changed and not
        // restored.
        RectF rect = new RectF(x, top, x + measureTextWidth(paint, text, start, end), bottom);
        paint.setColor(backgroundColor);
        canvas.drawRect(rect, paint);
        paint.setColor(textColor);
        canvas.drawText(text, start, end, x, y, paint);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        return Math.round(measureTextWidth(paint, text, start, end));
    }

}
