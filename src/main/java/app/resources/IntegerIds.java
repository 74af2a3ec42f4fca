/*
 * Static copies of integer resource ids from R, so code can refer to them through this class; each
 * is set when the class loads.
 */
package app.resources;

/** Integer resource ids, from the generated R. */
public abstract class IntegerIds {
    public static int animation_time = R.integer.animation_time;
    public static int screen_orientation = R.integer.screen_orientation;
    public static int text_fade_delay = R.integer.text_fade_delay;
    public static int text_fade_duration = R.integer.text_fade_duration;
    public static int transitionDuration = R.integer.transitionDuration;
}
