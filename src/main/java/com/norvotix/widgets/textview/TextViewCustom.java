/*
 * Text view that takes its size from a numeric size code rather than a raw dimension.
 * readAttributes pulls the codes and autosize settings from XML, sets HTML-formatted text and
 * calls applyTextSize. applyTextSize turns the code into pixels through getDimensionForCode,
 * scales the result by getFontSize, and enables uniform autosizing when a secondary code is set.
 * The public fields keep the last settings so that refreshTextSize and the setters can rebuild the
 * size later.
 */
package com.norvotix.widgets.textview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import androidx.core.widget.TextViewCompat;

import app.resources.DimenRes;
import app.resources.ResourceIdsBatch;
import resources.StyleableRes;

public class TextViewCustom extends AppCompatTextView {
    public int sizeIndex;
    public int secondarySizeIndex;
    public int fontStyle;
    public int fontWeight;
    public int scaleMode;

    public final int typeNormal = 1, typeLarge = 2, sizeIndexDefault = 14, sizeIndexZero = 0;

    public TextViewCustom(Context context) {
        super(context);
        readAttributes(context, null, 0, ResourceIdsBatch.batchResB);
    }

    public TextViewCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0, ResourceIdsBatch.batchResB);
    }

    /**
     * Returns 1.2 only when scaleMode is nonzero and the stored text font type equals typeLarge
     * (2); otherwise it returns 1.
     */
    private float getFontSize() {
        if (scaleMode == 0) {
            return 1f;
        }
        int textFontType = AppPreferences.getTextFontDimension(getContext());
        if (textFontType != typeLarge) {
            return 1f;
        }
        return 1.2f;
    }

    /**
     * Codes 0 to 7, 9 to 12 and 14 each have their own dimension, 13 reuses the code 0 dimension,
     * and every other value, including 8 and negatives, gets textSizeDefault.
     */
    public final float getDimensionForCode(int dimenCode) {
        switch (dimenCode) {
            case sizeIndexZero:
                return getResources().getDimensionPixelSize(DimenRes.textSizeCode0);
            case 1:
                return getResources().getDimensionPixelSize(DimenRes.textSizeCode1);
            case 2:
                return getResources().getDimensionPixelSize(DimenRes.textSizeCode2);
            case 3:
                return getResources().getDimensionPixelSize(DimenRes.textSizeCode3);
            case 4:
                return getResources().getDimensionPixelSize(DimenRes.textSizeCode4);
            case 5:
                return getResources().getDimensionPixelSize(DimenRes.textSizeCode5);
            case 6:
                return getResources().getDimensionPixelSize(DimenRes.textSizeCode6);
            case 7:
                return getResources().getDimensionPixelSize(DimenRes.textSizeCode7);
            case 9:
                return getResources().getDimensionPixelSize(DimenRes.textSizeCode9);
            case 10:
                return getResources().getDimensionPixelSize(DimenRes.textSizeCode10);
            case 11:
                return getResources().getDimensionPixelSize(DimenRes.textSizeCode11);
            case 12:
                return getResources().getDimensionPixelSize(DimenRes.textSizeCode12);
            case sizeIndexDefault:
                return getResources().getDimensionPixelSize(DimenRes.textSizeCode14);
            case 13:
                return getResources().getDimensionPixelSize(DimenRes.textSizeCode0);
            default:
                return getResources().getDimensionPixelSize(DimenRes.textSizeDefault);
        }
    }

    public final void readAttributes(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableRes.TextViewCustom, defStyle, defStyleRes);
        String text = a.getString(StyleableRes.TextViewCustom_text);

        // The defaults are size code 8, which resolves to textSizeDefault, and no secondary code,
        // which leaves autosize off. fontStyle 2 and fontWeight 0 later serve as the autosize step
        // and unit.
        sizeIndex = a.getInt(StyleableRes.TextViewCustom_sizeIndex, 8);
        secondarySizeIndex = a.getInt(StyleableRes.TextViewCustom_secondarySizeIndex, 0);
        fontStyle = a.getInt(StyleableRes.TextViewCustom_fontStyle, 2);
        fontWeight = a.getInt(StyleableRes.TextViewCustom_fontWeight, 0);
        scaleMode = a.getInt(StyleableRes.TextViewCustom_scaleMode, 1);

        a.recycle();
        setTextHtml(text);

        applyTextSize(0, sizeIndex, secondarySizeIndex, fontStyle, fontWeight);
    }

    /**
     * Re-applies the stored codes with the current preference scale. A pixel size passed to
     * setNewTextSize(float) is not stored, so calling this reverts the view to sizeIndex.
     */
    public void refreshTextSize() {
        applyTextSize(0, sizeIndex, secondarySizeIndex, fontStyle, fontWeight);
    }

    /**
     * A positive size is used as pixels directly; otherwise sizeInd is looked up. Either value is
     * multiplied by getFontSize, so 20 px times 1.2 gives 24 px.
     */
    public final void applyTextSize(float size, int sizeInd, int secondarySizeInd, int fontStyle, int lineSize) {
        float textScale = getFontSize();

        float customSize;
        if(size > 0){
            customSize = size;
        } else {
            customSize = (getDimensionForCode(sizeInd));
        }

        float newSize = customSize * textScale;
        setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);

        // The secondary size becomes the autosize minimum and the scaled primary size the maximum.
        // The last two arguments are the step granularity and the TypedValue unit, so fontStyle
        // and fontWeight fill those roles.
        if (secondarySizeInd != 0) {
            int secondaryInPixels = (int) getDimensionForCode(secondarySizeInd);

            int primaryInPixels = (int) newSize;
            // Autosizing requires the maximum to exceed the minimum, so a primary size of 20 px
            // with a secondary of 24 px raises the maximum to 25 px.
            if (primaryInPixels <= secondaryInPixels) {
                primaryInPixels = secondaryInPixels + 1;
            }
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this, secondaryInPixels, primaryInPixels, fontStyle, lineSize);
        }
    }

    public void setNewTextSize(int sizeIndex){
        this.sizeIndex = sizeIndex;
        // A missing secondary code is replaced by 12, so a new size always turns on autosizing
        // with the code 12 size as its floor.
        if (secondarySizeIndex == 0) {
            secondarySizeIndex = 12;
        }
        applyTextSize(0, sizeIndex, secondarySizeIndex, fontStyle, fontWeight);
    }

    public void setNewTextSize(float size){
        if (secondarySizeIndex == 0) {
            secondarySizeIndex = 12;
        }
        applyTextSize(size, sizeIndex, secondarySizeIndex, fontStyle, fontWeight);
    }

    public void setSizeAndStyle(int sizeInd, int secondarySizeInd) {
        this.sizeIndex = sizeInd;
        this.secondarySizeIndex = secondarySizeInd;
        applyTextSize(0, this.sizeIndex, this.secondarySizeIndex, fontStyle, fontWeight);
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int lengthAfter) {
        super.onTextChanged(text, start, before, lengthAfter);
    }

    /**
     * Null leaves the current text unchanged; any other string is converted by AppUtils.toSpanned
     * before it is set.
     */
    public void setTextHtml(String htmlString) {
        if (htmlString != null) {
            CharSequence text = AppUtils.toSpanned(htmlString);
            setText(text);
        }
    }
}
