package resources;

/** Colour resource ids, from the generated R. */
public abstract class Colors {
    public static int green = R.color.green;
    public static int linkColor = R.color.linkColor;
    public static int white = R.color.white;
}
