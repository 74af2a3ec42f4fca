/*
 * Draws the mirror image of the left-hand rule: a vertical stroke down the right side, a
 * quarter-circle corner at the bottom right, and a horizontal stroke running left along the
 * bottom. updateLayout turns its lineEnd argument into an x position using the width cached by the
 * last onMeasure, then resizes the view through its RelativeLayout params. onMeasure caches the
 * size and calls initPaint, which resets paint, path and corner radius. onDraw adds the segments
 * to that path.
 */
package com.norvotix.fragments.appGames.alphabet_games.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import app.resources.ColorRes;
import app.resources.LayoutResourceIds;

public class EndRule extends View {

    public Paint paint;
    public final float strokeWidth = getResources().getInteger(LayoutResourceIds.firstLayoutId);
    public float measuredWidth = 0;
    public float measuredHeight = 0;
    public float lineEnd = 0;
    /**
     * Y position where the vertical stroke starts.
     */
    public float topOffset = 10;
    public float cornerSize;
    public Path path;

    public EndRule(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public final void initPaint(){
        paint = new Paint();
        paint.setColor(getContext().getColor(ColorRes.ruleLine));
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setAntiAlias(true);
        path = new Path();
        cornerSize = strokeWidth * 4f;
    }

    public void updateLayout(float topOffset, float lineEnd, int height) {

        this.topOffset = topOffset;
        // Measured from the right edge. For example, width 300, argument 120 and stroke 4 give 300
        // - 120 + 4 = 184, so the bottom line runs from the corner left to x = 184. Before the
        // first measure the width is 0, which gives strokeWidth minus the argument.
        this.lineEnd = measuredWidth - lineEnd + strokeWidth;

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
        // A negative right margin of two stroke widths pushes the view out past its parent's right
        // side.
        params.setMargins(0, 0, (int)(-strokeWidth * 2), 0);
        // Same height rule as the left-hand rule: top offset plus content height plus 1.5 stroke
        // widths.
        params.height = (int) topOffset + height + (int)(strokeWidth * 1.5f);
        setLayoutParams(params);
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The vertical stroke is one stroke width in from the right edge and stops cornerSize
        // above the bottom.
        float x1 = measuredWidth - strokeWidth, y1 = topOffset, x2 = measuredWidth - strokeWidth, y2 = measuredHeight - cornerSize, leftLine = lineEnd;

        path.moveTo(x1, y1);
        path.lineTo(x2, y2);

        RectF rect = new RectF();
        // The arc square is two corner radii wide. Its right and bottom edges sit one stroke width
        // inside the view.
        rect.set(measuredWidth - cornerSize * 2, measuredHeight - cornerSize * 2, measuredWidth - strokeWidth, measuredHeight - strokeWidth);
        // Sweeping from 0 to 90 degrees draws the lower-right quarter of the oval.
        path.addArc(rect, 0f, 90f);

        // Starts a separate contour one radius in from the right, on the bottom line, and draws
        // left to the x computed in updateLayout.
        path.moveTo(measuredWidth - cornerSize, measuredHeight - strokeWidth);
        path.lineTo(leftLine, measuredHeight - strokeWidth);

        canvas.drawPath(path, paint);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
        measuredWidth = getMeasuredWidth();
        measuredHeight = getMeasuredHeight();
        // Re-running initPaint resets the path and corner size before the next draw.
        initPaint();
    }
}
