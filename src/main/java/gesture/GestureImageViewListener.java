package gesture;

/** Callbacks of {@link GestureImageView}: a single tap, a fling, the zoom scale and the pan offset. */
public interface GestureImageViewListener {
    void onTap();

    void onFling(float distanceX, float distanceY);

    void onZoom(float scale);

    void onDrag(float x, float y);
}
