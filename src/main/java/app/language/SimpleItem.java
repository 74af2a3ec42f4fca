/*
 * Immutable text with an enabled flag that ItemAdapter uses to choose the row's colours.
 */
package app.language;

public class SimpleItem {
    public final String text;
    public final boolean enabled;

    public SimpleItem(String text, boolean enabled) {
        this.text = text;
        this.enabled = enabled;
    }

    public String getText() {
        return text;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
