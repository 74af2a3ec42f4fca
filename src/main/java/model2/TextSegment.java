/*
 * Serializable text segment with an int style, a PhonemeInfo, an ItemDetails and a span list.
 * Every field except text is final, so text is the only value that can change after construction.
 */
package model2;

import java.io.Serializable;
import java.util.ArrayList;

public class TextSegment implements Serializable {
    public String text;
    public final int style;
    public final PhonemeInfo colorSpan;
    public final ItemDetails sizeSpan;
    public final ArrayList spans;

    public TextSegment(String text, int style, PhonemeInfo colorSpan, ItemDetails sizeSpan, ArrayList spans) {

        this.text = text;
        this.style = style;
        this.colorSpan = colorSpan;
        this.sizeSpan = sizeSpan;
        this.spans = spans;
    }

    public ArrayList getSpans() {
        return spans;
    }

    public String getText() {
        return text;
    }

    public int getStyle() {
        return style;
    }

    public PhonemeInfo getColorSpan() {
        return colorSpan;
    }

    public ItemDetails getSizeSpan() {
        return sizeSpan;
    }
}
