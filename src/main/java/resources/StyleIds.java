package resources;

/** Style resource ids, from the generated R. */
public abstract class StyleIds {
    public static int dialogTheme = R.style.dialogTheme;
}
