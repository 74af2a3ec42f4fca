/*
 * An image view whose pinch and drag gestures move the view itself through its scale and
 * translation properties instead of an image matrix. Every touch goes to a scale detector and a
 * gesture detector. Their callbacks update scale or offset, pass through applyTransform to clamp
 * the offset, and then report the clamped values to the listener. The bitmap is loaded for the
 * stored app id, so setAppID must come before setImageAndBackground.
 */
package gesture;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

import achievements.MediaFiles;

/**
 * A full-screen item image that zooms with a pinch (1x to getMaxScale), pans within the zoomed
 * area with a drag, and reports taps, flings, zoom and pan to its listener.
 */
public class GestureImageView extends AppCompatImageView {
    public static final float MAX_SCALE = 4f;

    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private GestureImageViewListener listener;
    private int appId;
    /**
     * Offsets are in pixels from the centred position and are kept inside the bounds
     * applyTransform computes.
     */
    private float scale = 1f, offsetX, offsetY;

    public GestureImageView(Context context) {
        super(context);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor is applied to the current scale and clamped. For example, 3.5 × 1.5 =
                // 5.25 becomes 4, and 1.2 × 0.5 = 0.6 becomes 1.
                scale = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
                // Re-clamps the pan as well, so zooming out pulls an offset that was valid at the
                // larger scale back inside the smaller bounds.
                applyTransform();
                if (listener != null) listener.onZoom(scale);
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (listener != null) listener.onTap();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // The detector reports the distance as previous minus current position, so
                // subtracting it makes the image follow the finger.
                offsetX -= distanceX;
                offsetY -= distanceY;
                applyTransform();
                if (listener != null) listener.onDrag(offsetX, offsetY);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (listener != null) listener.onFling(velocityX, velocityY);
                return true;
            }
        });
    }

    public void setAppID(int appId) {
        this.appId = appId;
    }

    public void setImageAndBackground(int imageId, int backgroundColor) {
        setBackgroundColor(backgroundColor);
        // Uses appId as it stands at this call, which is 0 if setAppID has not been called.
        setImageBitmap(MediaFiles.loadBitmap(getContext(), appId, imageId));
    }

    public void setGestureImageViewListener(GestureImageViewListener listener) {
        this.listener = listener;
    }

    public float getMaxScale() {
        return MAX_SCALE;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Always consumes the event so the view keeps receiving the rest of the gesture stream.
        return true;
    }

    /**
     * The pan is kept inside the zoomed image, so at 1x the image cannot move at all.
     */
    private void applyTransform() {
        // The view scales about its pivot, which defaults to its centre, so the zoomed image
        // overhangs each side by half the extra size. For example, a width of 1000 at scale 2
        // gives maxX 500. Before layout the width is 0, so no pan is possible.
        float maxX = getWidth() * (scale - 1f) / 2f, maxY = getHeight() * (scale - 1f) / 2f;
        offsetX = Math.max(-maxX, Math.min(maxX, offsetX));
        offsetY = Math.max(-maxY, Math.min(maxY, offsetY));
        setScaleX(scale);
        setScaleY(scale);
        setTranslationX(offsetX);
        setTranslationY(offsetY);
    }
}
