/*
 * Builds the image matrix from a base transform that scales the image to cover the view and
 * centres it, then the user zoom about the view origin, then a translation. Pinch, double tap and
 * single-finger drags feed zoomTo and panBy, and both end in apply, which clamps the translation
 * so the scaled image still covers the view. Subclasses can override the empty hooks for taps,
 * flings and scale or translation changes.
 */
package com.norvotix.widgets.linearLayout.imageView;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view that fills itself with the image (centre crop) and lets the user zoom it by pinch or
 * double tap (1x to the maximum scale) and pan it while zoomed; the edges never come inside the
 * view, so what it draws is always a full frame of the image.
 */
public class TouchImageView extends AppCompatImageView {
    /**
     * scale is the zoom on top of the base transform (1 means cover), and transX, transY are view
     * pixels added after that zoom.
     */
    public float maxScale = 3f, scale = 1f, transX, transY;
    private final Matrix base = new Matrix(), drawMatrix = new Matrix();
    private final RectF baseRect = new RectF();
    private float lastX, lastY;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomTo(scale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                onSingleTap();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                zoomTo(scale > 1f ? 1f : maxScale, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // e1 can be null; the hook gets the distance from the gesture's first event to its
                // last, not the velocity.
                if (e1 != null) onFlingBy(e2.getX() - e1.getX(), e2.getY() - e1.getY());
                return true;
            }
        });
    }

    public float getMaxScale() {
        return maxScale;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Called from the super constructor too, before this class's fields exist.
        if (base != null) resetZoom();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetZoom();
    }

    /** Back to 1x: the image scaled to cover the view and centred. */
    public void resetZoom() {
        Drawable d = getDrawable();
        scale = 1f;
        transX = transY = 0;
        if (d == null || getWidth() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) return;
        // The larger ratio covers both axes: a 500x500 image in a 1000x500 view gets s = 2 and
        // becomes 1000x1000, shifted up 250, so baseRect is (0, -250, 1000, 750).
        float s = Math.max(getWidth() / (float) d.getIntrinsicWidth(), getHeight() / (float) d.getIntrinsicHeight());
        base.setScale(s, s);
        base.postTranslate((getWidth() - d.getIntrinsicWidth() * s) / 2f, (getHeight() - d.getIntrinsicHeight() * s) / 2f);
        baseRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        base.mapRect(baseRect);
        setScaleType(ScaleType.MATRIX);
        apply();
    }

    /** Zooms about the focus point, which stays where it is on screen. */
    public void zoomTo(float newScale, float focusX, float focusY) {
        newScale = Math.max(1f, Math.min(maxScale, newScale));
        // The image point under the focus sits at (focus - trans) / scale; choosing trans so that
        // point maps back onto the focus keeps it still. Focus 100, trans 0, scale 1 to 2 gives
        // trans -100.
        transX = focusX - (focusX - transX) * newScale / scale;
        transY = focusY - (focusY - transY) * newScale / scale;
        scale = newScale;
        apply();
        onScaleChanged(scale);
    }

    public void panBy(float dx, float dy) {
        transX += dx;
        transY += dy;
        apply();
        onTranslated(transX, transY);
    }

    private void apply() {
        // postScale works about the origin, so the base rectangle's edges scale too; the left edge
        // must stay at or left of 0 and the right edge at or right of the width. For baseRect
        // 0..1000 in a 1000 px view at scale 2, transX stays within -1000..0.
        transX = Math.max(getWidth() - baseRect.right * scale, Math.min(-baseRect.left * scale, transX));
        transY = Math.max(getHeight() - baseRect.bottom * scale, Math.min(-baseRect.top * scale, transY));
        drawMatrix.set(base);
        drawMatrix.postScale(scale, scale);
        drawMatrix.postTranslate(transX, transY);
        setImageMatrix(drawMatrix);
    }

    protected void onSingleTap() {
    }

    protected void onFlingBy(float distanceX, float distanceY) {
    }

    protected void onScaleChanged(float scale) {
    }

    protected void onTranslated(float x, float y) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1 && !scaleDetector.isInProgress() && scale > 1f) {
            panBy(event.getX() - lastX, event.getY() - lastY);
        }
        // When the first pointer lifts, the other one becomes index 0 in later events, so its
        // position is stored now to keep the next move delta from jumping.
        int i = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0 ? 1 : 0;
        lastX = event.getX(i);
        lastY = event.getY(i);
        // Consuming every event keeps the rest of the gesture coming to this view.
        return true;
    }
}
