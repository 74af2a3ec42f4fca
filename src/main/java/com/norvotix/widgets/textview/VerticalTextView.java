/*
 * Text view drawn turned a quarter turn. onMeasure swaps the width and height specs and then swaps
 * the results back, so the text is laid out as if it were horizontal. onDraw rotates the canvas
 * before drawing that layout. Bottom vertical gravity selects counterclockwise rotation and is
 * turned into top gravity.
 */
package com.norvotix.widgets.textview;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

public class VerticalTextView  extends AppCompatTextView {
    public final boolean rotatedClockwise;

    public VerticalTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        final int gravity = getGravity();
        if (Gravity.isVertical(gravity) && (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
            setGravity((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) | Gravity.TOP);
            rotatedClockwise = false;
        } else {
            rotatedClockwise = true;
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        final TextPaint textPaint = getPaint();
        textPaint.setColor(getCurrentTextColor());
        textPaint.drawableState = getDrawableState();

        canvas.save();

        // Clockwise moves the origin to the top-right corner and turns 90 degrees, so the text
        // runs downward; counterclockwise moves it to the bottom-left corner and turns -90
        // degrees, so the text runs upward.
        if (rotatedClockwise) {
            canvas.translate(getWidth(), 0);
            canvas.rotate(90);
        } else {
            canvas.translate(0, getHeight());
            canvas.rotate(-90);
        }

        canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());

        if (getLayout() != null) {
            getLayout().draw(canvas);
        }

        canvas.restore();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Because the specs go in swapped and the results are swapped back, a 100 by 40 horizontal
        // measurement produces a 40 by 100 view.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }
}
