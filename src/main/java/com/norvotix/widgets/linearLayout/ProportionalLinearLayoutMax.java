/*
 * Measures children as a normal LinearLayout, then grows the smaller side so the layout becomes a
 * square of its larger measured dimension.
 */
package com.norvotix.widgets.linearLayout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Linear layout with auto drawn proportions
 */
public class ProportionalLinearLayoutMax extends LinearLayout {

    public ProportionalLinearLayoutMax(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int w = getMeasuredWidth();
        int h = getMeasuredHeight();

        // For 300 x 200 the result is 300 x 300.
        w = (w < h ? h : w);

        setMeasuredDimension(w, w);
    }

}
