package gesture;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.norvotix.widgets.linearLayout.imageView.TouchImageView;

import achievements.MediaFiles;

/**
 * Full-screen zoomable image of a course item that reports taps, flings, the zoom scale and the
 * pan offset to its listener.
 */
public class GestureImageView extends TouchImageView {
    private int appId = 2;
    private GestureImageViewListener listener;

    public GestureImageView(Context context) {
        this(context, null);
    }

    public GestureImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAppID(int appId) {
        this.appId = appId;
    }

    /** Shows the item's image of the current app type over the given background colour. */
    public void setImageAndBackground(int imageId, int backgroundColor) {
        setBackgroundColor(backgroundColor);
        Bitmap bitmap = MediaFiles.loadBitmap(getContext(), appId, imageId);
        if (bitmap != null) setImageBitmap(bitmap);
    }

    public void setGestureImageViewListener(GestureImageViewListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSingleTap() {
        if (listener != null) listener.onTap();
    }

    @Override
    protected void onFlingBy(float distanceX, float distanceY) {
        if (listener != null) listener.onFling(distanceX, distanceY);
    }

    @Override
    protected void onScaleChanged(float scale) {
        if (listener != null) listener.onZoom(scale);
    }

    @Override
    protected void onTranslated(float x, float y) {
        if (listener != null) listener.onDrag(x, y);
    }
}
