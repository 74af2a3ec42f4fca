/*
 * Draws a rule shaped like an L: a vertical stroke down the left side, a quarter-circle corner at
 * the bottom left, and a horizontal stroke running right along the bottom. updateLayout stores the
 * top offset and the length of the bottom line, then resizes the view through its RelativeLayout
 * params and asks for a redraw. onMeasure caches the measured size and calls initPaint, which also
 * gives the path a fresh, empty Path. onDraw adds the segments to that shared path, so the path is
 * emptied only when initPaint runs.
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

public class BeginRule extends View {

    public Paint paint;
    /**
     * Comes from an integer resource. Every inset below is a multiple of this width, so the stroke
     * is drawn inside the view edges.
     */
    public final float strokeWidth = getResources().getInteger(LayoutResourceIds.firstLayoutId);
    public float measuredWidth = 0;
    public float measuredHeight = 0;
    public float lineLength = 100;
    public float topOffset = 10;
    public float cornerSize;
    public Path path;

    public BeginRule(Context context, AttributeSet attrs) {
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
        // For example, a stroke width of 3 gives a corner radius of 12, so the arc's bounding
        // square is 24 on a side.
        cornerSize = strokeWidth * 4f;
    }

    /**
     * The cast requires the parent to be a RelativeLayout. Any other kind of params throws a
     * ClassCastException.
     */
    public void updateLayout(float topOffset, float length, int height) {

        this.topOffset = topOffset;
        lineLength = length;

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
        params.setMargins((int)(-strokeWidth * 2), 0, 0, 0);
        // Height is the top offset plus the content height plus 1.5 stroke widths. For example,
        // offset 10, height 200 and stroke 4 give 10 + 200 + 6 = 216.
        params.height = (int) topOffset + height + (int)(strokeWidth * 1.5f);
        setLayoutParams(params);
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The vertical stroke stops cornerSize plus one stroke width above the bottom, where the
        // arc begins. The bottom line ends at lineLength, shifted right by one stroke width.
        float x1 = strokeWidth, y1 = topOffset, x2 = strokeWidth, y2 = measuredHeight - (cornerSize + strokeWidth),

                leftLine = lineLength + strokeWidth;

        path.moveTo(x1, y1);
        path.lineTo(x2, y2);

        RectF rect = new RectF();
        // The arc square is two corner radii wide, starting at x = strokeWidth. Its bottom edge
        // sits one stroke width above the view bottom, so the bottom half of the stroke is not
        // clipped.
        rect.set(strokeWidth, measuredHeight - cornerSize * 2, strokeWidth + cornerSize * 2, measuredHeight - strokeWidth);
        // Sweeping from 90 to 180 degrees draws the lower-left quarter of the oval.
        path.addArc(rect, 90f, 90f);

        // moveTo starts a new contour on the bottom line, one radius in from the left, so the
        // horizontal stroke is not joined to the start of the arc.
        path.moveTo(strokeWidth + cornerSize, measuredHeight - strokeWidth);
        path.lineTo(leftLine, measuredHeight - strokeWidth);

        canvas.drawPath(path, paint);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Confirms the size super.onMeasure already chose, then stores it as floats for onDraw.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
        measuredWidth = getMeasuredWidth();
        measuredHeight = getMeasuredHeight();
        // Re-running initPaint here resets the path before the next draw.
        initPaint();
    }
}
