package resources;

/** Boolean resource ids, from the generated R. */
public abstract class BoolRes {
    public static int fullScreenTheme = R.bool.fullScreenTheme;
}
