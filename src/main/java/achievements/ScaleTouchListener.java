/*
 * Scales a pressed view to 90% and back over 80 ms each way. It reports a tap only when the finger
 * lifts inside the view's bounds while the view is enabled. Building the object is enough to
 * attach it, because the constructor installs it as the view's touch listener, and the callback
 * can be set afterwards through setListener.
 */
package achievements;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shrinks a view slightly while it is pressed and calls back when the press is released over it.
 * It becomes the view's touch listener.
 */
public class ScaleTouchListener implements View.OnTouchListener {
    public static final float PRESSED_SCALE = 0.9f;

    public final Context context;
    public final View view;
    public ScaleClickCallback listener;

    public ScaleTouchListener(Context context, View view) {
        this.context = context;
        this.view = view;
        // Android keeps one touch listener per view, so a listener set on this view later replaces
        // this one.
        view.setOnTouchListener(this);
    }

    public ScaleTouchListener setListener(ScaleClickCallback listener) {
        this.listener = listener;
        return this;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                v.animate().scaleX(PRESSED_SCALE).scaleY(PRESSED_SCALE).setDuration(80).start();
                return true;
            case MotionEvent.ACTION_UP:
                v.animate().scaleX(1f).scaleY(1f).setDuration(80).start();
                // Bounds are in the view's own coordinates: on a view 100 pixels wide, a release
                // at x = 120 restores the scale but fires no click.
                if (event.getX() >= 0 && event.getY() >= 0 && event.getX() <= v.getWidth() && event.getY() <= v.getHeight()
                        && v.isEnabled() && listener != null) listener.onClicked(v);
                return true;
            case MotionEvent.ACTION_CANCEL:
                v.animate().scaleX(1f).scaleY(1f).setDuration(80).start();
                return true;
        }
        return false;
    }

    public interface ScaleClickCallback {
        void onClicked(View v);
    }
}
