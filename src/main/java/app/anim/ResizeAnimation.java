/*
 * Animates a view's layout height between 0 and size: mode 1 grows it and any other mode shrinks
 * it. On each frame the new height is written into the layout params only when it differs from the
 * last height written.
 */
package app.anim;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ResizeAnimation extends Animation {
    public View view;
    public int size;
    public int mode;
    /**
     * Starts at -1 so that, for a non-negative size, the first frame's height is always applied.
     */
    public int lastValue;

    public ResizeAnimation(View view, int size, int mode) {
        this.view = view;
        this.size = size;
        this.mode = mode;
        this.lastValue = -1;
    }

    @Override
    public void applyTransformation(float interpolatedTime, Transformation t) {
        if (mode == 1) {//OPEN
            int newHeight = Math.round(size * interpolatedTime);
            if (lastValue != newHeight) {
                lastValue = newHeight;

                ViewGroup.LayoutParams params = view.getLayoutParams();
                params.height = newHeight;
                view.setLayoutParams(params);
            }
        } else {//CLOSE
            int remainingHeight = Math.round(size * interpolatedTime);
            // Closing mirrors opening: with size 200 at time 0.25 the open branch gives 50 and
            // this branch gives 150.
            int newHeight = size - remainingHeight;
            if (lastValue != newHeight) {
                lastValue = newHeight;

                ViewGroup.LayoutParams params = view.getLayoutParams();
                params.height = newHeight;
                view.setLayoutParams(params);
            }
        }
    }
}
