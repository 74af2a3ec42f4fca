/*
 * Animates a ProgressBar from one value to another by setting the interpolated progress on each
 * frame; animateTo restarts the animation from the bar's current progress.
 */
package app.anim;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ProgressBar;

public class ProgressBarAnimation extends Animation {
    public final ProgressBar progressBar;
    public float from;
    public float to;

    public ProgressBarAnimation(ProgressBar progressBar, float from, float to) {
        super();
        this.progressBar = progressBar;
        this.from = from;
        this.to = to;
    }

    public void animateTo(int newValue) {
        cancel();
        if (progressBar != null) {
            from = this.progressBar.getProgress();
            to = newValue;
            progressBar.startAnimation(this);
        }
    }

    @Override
    public void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        // This is a linear blend: from 20 to 80 at interpolatedTime 0.5 gives 50. The int cast
        // truncates, and false stops the bar from animating each step on its own.
        float value = from + (to - from) * interpolatedTime;
        progressBar.setProgress((int) value, false);
    }
}
