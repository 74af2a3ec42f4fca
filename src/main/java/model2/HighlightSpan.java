package model2;

import java.io.Serializable;

/**
 * One run of a transcription with its style codes (symbol, stress, marker) and its start and end
 * offsets in the whole text.
 */
public class HighlightSpan implements Serializable {
    public final String text;
    public final int[] styleCodes;
    public final int[] range;

    public HighlightSpan(String text, int[] styleCodes, int[] range) {
        this.text = text;
        this.styleCodes = styleCodes;
        this.range = range;
    }

    public String getText() {
        return text;
    }

    public int[] getStyleCodes() {
        return styleCodes;
    }

    public int[] getRange() {
        return range;
    }
}
