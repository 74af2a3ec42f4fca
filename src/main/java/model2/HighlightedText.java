/*
 * Holds a text with an inclusive highlight range and a list of HighlightSpan objects, and turns
 * them into HTML-like markup. buildMarkup walks the spans and picks one of three caller-given
 * opening tags for each span, based on the style code from resolveStyle. buildColoredMarkup builds
 * those openers from colour values. The has methods scan style codes at fixed positions, and
 * buildBoldText marks the highlighted characters.
 */
package model2;

import java.util.ArrayList;
import java.util.Iterator;

public class HighlightedText {
    public final String text;
    public final String prefix;
    public final String suffix;
    public final int[] highlightRange;
    public final ArrayList spans;

    public HighlightedText(String text, String prefix, String suffix, int[] highlightRange, ArrayList spans) {
        this.text = text;
        this.prefix = prefix;
        this.suffix = suffix;
        this.highlightRange = highlightRange;
        this.spans = spans;
    }

    public final String buildMarkup(String boldColor, String colorSpan, String superColor) {
        String markup = "";
        if (spans != null && !spans.isEmpty()) {
            Iterator iterator = spans.iterator();

            while (iterator.hasNext()) {
                HighlightSpan span = (HighlightSpan) iterator.next();
                // Codes 2 to 9, 13 and 14 fall through to the second opener. Code 10 uses the
                // third opener and closes with only a font tag. Any other code, such as 0, 11 or
                // 12, adds nothing. A span coded {10, 0, 14} resolves to 14 and gets the second
                // opener. Null or empty spans yield an empty string.
                switch (resolveStyle(span.getStyleCodes())) {
                    case 1:
                        markup = markup + boldColor + span.getText() + "</b></font>";
                        break;
                    case 2:

                    case 3:

                    case 4:

                    case 5:

                    case 6:

                    case 7:

                    case 8:

                    case 9:

                    case 13:

                    case 14:

                        markup = markup + colorSpan + span.getText() + "</b></font>";
                        break;
                    case 10:
                        markup = markup + superColor + span.getText() + "</font>";
                }
            }
        }

        return markup;
    }

    public boolean hasBold() {
        if (spans != null && !spans.isEmpty()) {
            Iterator iterator = spans.iterator();

            while (iterator.hasNext()) {
                HighlightSpan span = (HighlightSpan) iterator.next();
                // Every span's style code array needs at least three entries. The scan returns
                // true at the first match.
                if (span.getStyleCodes()[2] == 13) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean hasSuperscript() {
        if (spans != null && !spans.isEmpty()) {
            Iterator iterator = spans.iterator();

            while (iterator.hasNext()) {
                HighlightSpan span = (HighlightSpan) iterator.next();
                if (span.getStyleCodes()[2] == 14) {
                    return true;
                }
            }
        }

        return false;
    }

    public int[] getHighlightRange() {
        return highlightRange;
    }

    public String getSuffix() {
        return suffix;
    }

    public String buildColoredMarkup(String colorValue, String boldColor, String colorSpan) {
        // The first two openers end in <b> to match the </b></font> that buildMarkup appends for
        // codes 1 to 9, 13 and 14. The third opens only a font tag, matching its lone </font>.
        return this.buildMarkup("<font color=" + colorValue + "><b>", "<font color=" + boldColor + "><b>", "<font color=" + colorSpan + ">");
    }

    public int[] getSpanRange() {
        // Stays {0, 0} when no span has first code 1; otherwise the range of the first such span
        // is returned.
        int[] result = new int[2];

        if (spans != null && !spans.isEmpty()) {
            Iterator iterator = spans.iterator();

            while (iterator.hasNext()) {
                HighlightSpan span = (HighlightSpan) iterator.next();
                if (span.getStyleCodes()[0] == 1) {
                    result = span.getRange();
                    break;
                }
            }
        }

        return result;
    }

    // a primary code of 10 defers to the third code when that one is set
    public final int resolveStyle(int[] bounds) {
        int style;
        // For {10, 0, 14} this returns 14, for {10, 0, 0} it returns 10, and for {3, 5, 14} it
        // returns 3.
        if (bounds[0] == 10) {
            style = bounds[2];
            return style != 0 ? style : bounds[0];
        } else {
            return bounds[0];
        }
    }

    public String getText() {
        return text;
    }

    public String buildBoldText() {
        String result = "";

        for (int i = 0; i < text.length(); ++i) {
            // Both ends are inclusive and each character gets its own tag pair, so text abcd with
            // range {1, 2} gives a<b>b</b><b>c</b>d. Empty text returns an empty string.
            if (i >= highlightRange[0] && i <= highlightRange[1]) {
                result = result + "<b>" + text.charAt(i) + "</b>";
            } else {
                result = result + text.charAt(i);
            }
        }

        return result;
    }

    public boolean hasItalic() {
        if (spans != null && !spans.isEmpty()) {
            Iterator iterator = spans.iterator();

            while (iterator.hasNext()) {
                HighlightSpan span = (HighlightSpan) iterator.next();
                if (span.getStyleCodes()[1] == 11) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean hasUnderline() {
        if (spans != null && !spans.isEmpty()) {
            Iterator iterator = spans.iterator();

            while (iterator.hasNext()) {
                HighlightSpan span = (HighlightSpan) iterator.next();
                if (span.getStyleCodes()[1] == 12) {
                    return true;
                }
            }
        }

        return false;
    }
}
