package res;

/** Styleable attribute ids, from the generated R. */
public abstract class Styleable {
    public static int[] CircleProgressView = R.styleable.CircleProgressView;
    public static int CircleProgressView_displayMode = R.styleable.CircleProgressView_displayMode;
}
