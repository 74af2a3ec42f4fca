package app.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.widget.ViewAnimator;

/**
 * Flips a ViewAnimator (a card's two faces) to its next child around the vertical axis.
 */
public final class AnimationUtil {

    public enum SlideDirection { LEFT_RIGHT, RIGHT_LEFT }

    private AnimationUtil() {
    }

    /**
     * The shown child turns away during the first half of the duration, then the next child turns
     * in from the other side; the direction sets which way the card turns.
     */
    public static void animateSwitch(final ViewAnimator animator, SlideDirection direction, long duration) {
        final View out = animator.getCurrentView();
        final float angle = direction == SlideDirection.LEFT_RIGHT ? 90f : -90f;
        final long half = duration / 2;
        if (out == null) {
            animator.showNext();
            return;
        }
        out.animate().rotationY(angle).setDuration(half).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                out.animate().setListener(null);
                out.setRotationY(0f);
                animator.showNext();
                View in = animator.getCurrentView();
                in.setRotationY(-angle);
                in.animate().rotationY(0f).setDuration(half).start();
            }
        }).start();
    }
}
