package achievements;

import android.view.animation.Interpolator;

/** An interpolator that overshoots and settles like a spring: amplitude and frequency of the bounce. */
public class DampedBounceInterpolator implements Interpolator
{
    private final double amplitude;
    private final double frequency;

    public DampedBounceInterpolator(double amplitude, double frequency)
    {
        this.amplitude = amplitude;
        this.frequency = frequency;
    }

    @Override
    public float getInterpolation(float time)
    {
        return (float) (-1 * Math.pow(Math.E, -time / amplitude) * Math.cos(frequency * time) + 1);
    }
}
