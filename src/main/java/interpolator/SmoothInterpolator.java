package interpolator;

import android.view.animation.Interpolator;

/**
 * Eases in and out: slow at both ends, fastest in the middle (smoothstep).
 */
public class SmoothInterpolator implements Interpolator {
    @Override
    public float getInterpolation(float t) {
        return t * t * (3f - 2f * t);
    }
}
