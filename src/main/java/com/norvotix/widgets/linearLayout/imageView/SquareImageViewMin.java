package com.norvotix.widgets.linearLayout.imageView;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Данный класс работает следующим способом
 * Если высота больше ширины => высота становиться шириной
 * Если ширина больше высоты => ширина становиться высотой
 */

public class SquareImageViewMin extends AppCompatImageView {

    public SquareImageViewMin(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shrinks the view to a square of the shorter side, so it never exceeds either measured
     * dimension. When the sides are equal, the second branch sets the same size again, which
     * changes nothing.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (getMeasuredHeight() > getMeasuredWidth()) {
            setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
        }
        else if (getMeasuredWidth() >= getMeasuredHeight()) {
            setMeasuredDimension(getMeasuredHeight(), getMeasuredHeight());
        }
    }
}
