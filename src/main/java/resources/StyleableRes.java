/*
 * Copies the TextViewCustom styleable array and six of its attribute indexes from R into static
 * fields.
 */
package resources;

/** Styleable attribute ids, from the generated R. */
public abstract class StyleableRes {
    /**
     * The array is what obtainStyledAttributes takes. The index fields below pick entries out of
     * the resulting TypedArray.
     */
    public static int[] TextViewCustom = R.styleable.TextViewCustom;
    public static int TextViewCustom_fontStyle = R.styleable.TextViewCustom_fontStyle;
    public static int TextViewCustom_fontWeight = R.styleable.TextViewCustom_fontWeight;
    public static int TextViewCustom_scaleMode = R.styleable.TextViewCustom_scaleMode;
    public static int TextViewCustom_secondarySizeIndex = R.styleable.TextViewCustom_secondarySizeIndex;
    public static int TextViewCustom_sizeIndex = R.styleable.TextViewCustom_sizeIndex;
    public static int TextViewCustom_text = R.styleable.TextViewCustom_text;
}
