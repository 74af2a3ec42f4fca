/*
 * Re-exposes six animation resource ids as static fields, copied from R when the class loads, so
 * other packages can name them.
 */
package resources;

/** Animation resource ids, from the generated R. */
public abstract class AnimIds {
    public static int revers_slide_in_left = R.anim.revers_slide_in_left;
    public static int revers_slide_out_right = R.anim.revers_slide_out_right;
    public static int slide_in_left = R.anim.slide_in_left;
    public static int slide_in_right = R.anim.slide_in_right;
    public static int slide_out_left = R.anim.slide_out_left;
    public static int slide_out_right = R.anim.slide_out_right;
}
