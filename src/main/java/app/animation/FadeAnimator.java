package app.animation;

import android.view.View;

/**
 * Shows a view by fading it in from transparent after a delay.
 */
public class FadeAnimator {

    public void fadeIn(View view, int duration, int delay) {
        animate(view, duration, delay);
    }

    public void animate(View view, long duration, long delay) {
        if (view == null) return;
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1f).setDuration(duration).setStartDelay(delay).start();
    }
}
