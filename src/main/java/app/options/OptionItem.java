/*
 * Holds one option row's icon resource, label and selection flag. The two-argument constructor
 * leaves the row unselected, and OptionAdapter reads and flips the flag as rows are tapped.
 */
package app.options;

public class OptionItem {

    public int iconRes;
    public String label;
    public boolean selected = false;

    public OptionItem(int iconRes, String label) {
        this.iconRes = iconRes;
        this.label = label;
    }

    public OptionItem(int iconRes, String label, boolean selected) {
        this.iconRes = iconRes;
        this.label = label;
        this.selected = selected;
    }

    public int getIconRes() {
        return iconRes;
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
