package com.norvotix.widgets.linearLayout.imageView;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Данный класс работает следующим способом
 * Если высота больше ширины => высота становиться шириной
 * Если ширина больше высоты => ширина становиться высотой
 */

public class SquareImageView extends AppCompatImageView {

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shrinks the longer side to match the shorter one. Equal sides are left as measured by the
     * superclass. Because the result can be smaller than the parent offered, the image may appear
     * inset along the longer side.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (getMeasuredHeight() < getMeasuredWidth()) {
            setMeasuredDimension(getMeasuredHeight(), getMeasuredHeight());
        }
        else if (getMeasuredWidth() < getMeasuredHeight()) {
            setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
        }

    }
}
