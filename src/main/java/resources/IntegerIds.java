/*
 * Copies six integer resource ids from R into static fields. They are ids, so the values must
 * still be read through the app's resources.
 */
package resources;

/** Integer resource ids, from the generated R. */
public abstract class IntegerIds {
    public static int expandDuration = R.integer.expandDuration;
    public static int fadeDuration = R.integer.fadeDuration;
    public static int fadeStartDelay = R.integer.fadeStartDelay;
    public static int folds = R.integer.folds;
    public static int screenType = R.integer.screenType;
    public static int third = R.integer.third;
}
