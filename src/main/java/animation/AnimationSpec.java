/*
 * Adds a target view to the options. The overrides return AnimationSpec, so setTarget can follow
 * setDuration or setDirection in one chain.
 */
package animation;

import android.view.View;

/**
 * Animation options for a view other than the builder's own.
 */
public class AnimationSpec extends AnimationOptions {
    public View target;

    @Override
    public AnimationSpec setDuration(long duration) {
        super.setDuration(duration);
        return this;
    }

    @Override
    public AnimationSpec setDirection(AnimDirection direction) {
        super.setDirection(direction);
        return this;
    }

    public AnimationSpec setTarget(View target) {
        this.target = target;
        return this;
    }
}
