/*
 * Draws three grey dots whose radii pulse between half and full size, timed from the last show().
 * Each frame asks for the next one only while the view is visible, so hide() ends the loop after
 * one more draw.
 */
package com.norvotix.widgets.avi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A loading indicator: three dots that pulse in turn while it is shown.
 */
public class AVLoadingIndicatorView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private long startTime;

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFF9E9E9E);
    }

    public void show() {
        startTime = System.currentTimeMillis();
        setVisibility(VISIBLE);
        invalidate();
    }

    public void hide() {
        setVisibility(GONE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 48 dp wide and a third as tall, so each of the three cells is square when the parent
        // leaves the size free.
        int size = (int) (48 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size / 3, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float step = getWidth() / 3f;
        long elapsed = System.currentTimeMillis() - startTime;
        for (int i = 0; i < 3; i++) {
            // Each dot grows and shrinks over 750 ms, a third of a cycle after the one before it.
            float phase = ((elapsed + i * 250) % 750) / 750f;
            float scale = 0.5f + 0.5f * (float) Math.abs(Math.sin(Math.PI * phase));
            // The radius peaks at half the smaller of cell width and view height, so neighbouring
            // dots never overlap.
            canvas.drawCircle(step * i + step / 2, getHeight() / 2f, Math.min(step, getHeight()) / 2f * scale, paint);
        }
        if (getVisibility() == VISIBLE) postInvalidateOnAnimation();
    }
}
