package app.resources;

/** Boolean resource ids, from the generated R. */
public abstract class BoolIds {
    public static int fullWidthBottomItems = R.bool.fullWidthBottomItems;
    public static int isTablet = R.bool.isTablet;
}
