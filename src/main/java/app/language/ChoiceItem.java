/*
 * Holds one icon-and-label entry with an integer code and a mutable selected flag; IconAdapter
 * reads the flag to choose a row layout and changes it on taps.
 */
package app.language;

public class ChoiceItem {
    public final int code;
    public final String label;
    public final int icon;
    public boolean selected = false;

    public ChoiceItem(int code, int icon, String label) {
        this.code = code;
        this.icon = icon;
        this.label = label;
    }

    public int getIcon() {
        return icon;
    }

    public int getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
