/*
 * Turns an integer id into a new TimeInterpolator. Ids 0 to 7, 9 and 10 select the platform and
 * AndroidX easing curves. Any other id, 8 included, falls through to a linear interpolator. Each
 * call builds a new object, and the private constructor leaves create as the class's only use.
 */
package app.expand;

import android.animation.TimeInterpolator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

import androidx.interpolator.view.animation.FastOutLinearInInterpolator;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

/** Maps the interpolator id of the expandableLayout attribute to an interpolator; 8 and unknown ids are linear. */
public final class InterpolatorFactory {
    private InterpolatorFactory() {
    }

    /**
     * Each interpolator is made with its no-argument constructor, so its default factor or tension
     * applies.
     */
    public static TimeInterpolator create(int id) {
        switch (id) {
            case 0: return new AccelerateDecelerateInterpolator();
            case 1: return new AccelerateInterpolator();
            case 2: return new AnticipateInterpolator();
            case 3: return new AnticipateOvershootInterpolator();
            case 4: return new BounceInterpolator();
            case 5: return new DecelerateInterpolator();
            case 6: return new FastOutLinearInInterpolator();
            case 7: return new FastOutSlowInInterpolator();
            case 9: return new LinearOutSlowInInterpolator();
            case 10: return new OvershootInterpolator();
            // The default branch catches 8 and every out-of-range or negative id, so create never
            // returns null. For example, create(8) and create(42) both give a LinearInterpolator.
            default: return new LinearInterpolator();
        }
    }
}
