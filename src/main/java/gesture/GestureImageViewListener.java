package gesture;

/**
 * What the full-screen image reports: a tap, a fling, the zoom scale and the pan offset from the
 * centred position.
 */
public interface GestureImageViewListener {
    void onTap();

    void onFling(float distanceX, float distanceY);

    void onZoom(float scale);

    void onDrag(float x, float y);
}
