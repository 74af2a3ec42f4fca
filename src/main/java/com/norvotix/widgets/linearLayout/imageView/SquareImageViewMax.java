package com.norvotix.widgets.linearLayout.imageView;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Данный класс работает следующим способом
 * Если высота меньше ширины => высота становиться шириной
 * Если ширина меньше высоты => ширина становиться высотой
 */

public class SquareImageViewMax extends AppCompatImageView {

    public SquareImageViewMax(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Grows the shorter side to match the longer one. The result can be larger than the size the
     * parent offered. Equal sides are left as measured, so the view is always square after this
     * method runs.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (getMeasuredHeight() > getMeasuredWidth()) {
            setMeasuredDimension(getMeasuredHeight(), getMeasuredHeight());
        }
        else if (getMeasuredWidth() > getMeasuredHeight()) {
            setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
        }

    }
}
