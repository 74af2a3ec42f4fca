/*
 * Draws a single vertical dashed line down the middle of the view by building a stroked, dashed
 * ShapeDrawable background each time the view's size changes.
 */
package com.norvotix.widgets;

import android.content.Context;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.norvotix.utils.AppUtils;

import app.resources.ColorRes;

public class VerticalDashedLine extends View {

    public VerticalDashedLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public final void init(Context context) {

    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateDashedBackground(w, h);
    }

    public final void updateDashedBackground(int w, int h) {
        int lineWidth = AppUtils.dpToPixels(3);

        Path path = new Path();
        path.moveTo(w / 2f, 0);
        path.lineTo(w / 2f, h);

        // The shape's standard size equals the view size, so path coordinates map one to one onto
        // pixels and the line sits at half the width.
        ShapeDrawable dashedDrawable = new ShapeDrawable(new PathShape(path, w, h));
        dashedDrawable.getPaint().setColor(ContextCompat.getColor(getContext(), ColorRes.dashedLineColor));
        dashedDrawable.getPaint().setStyle(Paint.Style.STROKE);
        // Round caps extend each dash by half the 3 dp stroke width at both ends, so each dash
        // shows as a rounded mark about 4 dp long with about 4 dp of space between marks.
        dashedDrawable.getPaint().setStrokeCap(Paint.Cap.ROUND);
        dashedDrawable.getPaint().setStrokeWidth(lineWidth);
        // Set the dash pattern: 1 dp dash, 7 dp gap
        dashedDrawable.getPaint().setPathEffect(new DashPathEffect(new float[]{AppUtils.dpToPixels(1), AppUtils.dpToPixels(7)}, 0));

        setBackground(dashedDrawable);
    }
}
