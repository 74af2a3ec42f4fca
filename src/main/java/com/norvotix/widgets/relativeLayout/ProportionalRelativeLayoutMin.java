/*
 * RelativeLayout that measures normally and then forces a square on its smaller measured side.
 * When one side measured zero, it uses the other side instead.
 */
package com.norvotix.widgets.relativeLayout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ProportionalRelativeLayoutMin  extends RelativeLayout {

    public ProportionalRelativeLayoutMin(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Square the view on its smaller side, unless that side measured zero.
        int size = getMeasuredWidth();
        int measuredHeight = getMeasuredHeight();
        // For 300 by 200 the result is 200 by 200; for 300 by 0 the width is kept, giving 300 by
        // 300.
        if(size > measuredHeight){
            if(measuredHeight > 0) {
                size = measuredHeight;
            }
        } else {
            // A zero width takes the height, so 0 by 150 gives 150 by 150; 0 by 0 stays 0 by 0.
            if (size <= 0) {
                size = measuredHeight;
            }
        }
        setMeasuredDimension(size, size);
    }
}
