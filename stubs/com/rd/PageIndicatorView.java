// Stand-in for the PageIndicatorView library (com.rd, page dots indicator; not served here): a row of dots, the selected one filled.
package com.rd;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class PageIndicatorView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int count, selection;

    public PageIndicatorView(Context context) { this(context, null); }
    /**
     * XML attributes go only to View; the library's own indicator attributes, such as count,
     * radius and colours, are not read here.
     */
    public PageIndicatorView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setCount(int count) { this.count = Math.max(0, count); requestLayout(); invalidate(); }
    public int getCount() { return count; }
    public void setSelection(int position) { if (position >= 0 && position < count) { selection = position; invalidate(); } }
    public int getSelection() { return selection; }

    private float radius() { return 4 * getResources().getDisplayMetrics().density; }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int r = Math.round(radius());
        setMeasuredDimension(resolveSize(count * r * 4, widthSpec), resolveSize(r * 4, heightSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = radius(), x = (getWidth() - count * r * 4) / 2f + r * 2, y = getHeight() / 2f;
        for (int i = 0; i < count; i++, x += r * 4) {
            paint.setColor(i == selection ? Color.DKGRAY : Color.LTGRAY);
            canvas.drawCircle(x, y, r, paint);
        }
    }
}
