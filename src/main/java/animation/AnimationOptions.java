/*
 * Holds the two settings AnimationKit reads for each view. Every setter returns this so calls can
 * be chained, and the short names only delegate to the set methods.
 */
package animation;

/**
 * Duration and direction of a fade-and-slide animation; 300 ms and IN unless set.
 */
public class AnimationOptions {
    public long duration = 300L;
    public AnimDirection direction = AnimDirection.IN;

    public AnimationOptions setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public AnimationOptions duration(long duration) {
        return setDuration(duration);
    }

    public AnimationOptions setDirection(AnimDirection direction) {
        this.direction = direction;
        return this;
    }

    public AnimationOptions direction(AnimDirection direction) {
        return setDirection(direction);
    }
}
