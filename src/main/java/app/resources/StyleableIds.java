/*
 * Mirrors the expandableLayout styleable: the attribute id array for reading styled attributes,
 * plus the indexes of its duration, expanded and interpolator entries in it.
 */
package app.resources;

/** Styleable attribute ids, from the generated R. */
public abstract class StyleableIds {
    public static int[] expandableLayout = R.styleable.expandableLayout;
    public static int expandableLayoutDuration = R.styleable.expandableLayout_duration;
    public static int expandableLayoutExpanded = R.styleable.expandableLayout_expanded;
    public static int expandableLayoutInterpolator = R.styleable.expandableLayout_interpolator;
}
