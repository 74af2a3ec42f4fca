/*
 * Re-exposes four string resource ids as static fields, copied from R when the class loads.
 */
package res;

/** String resource ids, from the generated R. */
public abstract class StringRes {
    public static int primaryLabelOther = R.string.primaryLabelOther;
    public static int primaryLabelTypeTwo = R.string.primaryLabelTypeTwo;
    public static int secondaryLabelOther = R.string.secondaryLabelOther;
    public static int secondaryLabelTypeTwo = R.string.secondaryLabelTypeTwo;
}
