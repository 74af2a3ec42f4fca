/*
 * A mutable row model whose checked state has two names: isChecked and isSelected read the same
 * field, and setChecked and setSelected both write it, so either pair can be used.
 */
package app.data;

/**
 * A checkable list row: its id, icon, label, detail text and whether it is checked.
 */
public class SelectableItem {
    public int id, iconRes;
    public String label, detail;
    public boolean checked;

    public SelectableItem(int id, int iconRes, String label, String detail, boolean checked) {
        this.id = id;
        this.iconRes = iconRes;
        this.label = label;
        this.detail = detail;
        this.checked = checked;
    }

    public int getId() { return id; }
    public int getIconRes() { return iconRes; }
    public String getLabel() { return label; }
    public String getDetail() { return detail; }
    public boolean isChecked() { return checked; }
    /**
     * Same value as isChecked, for code that asks for a selection state.
     */
    public boolean isSelected() { return checked; }
    public void setChecked(boolean checked) { this.checked = checked; }
    /**
     * Writes the same field as setChecked.
     */
    public void setSelected(boolean selected) { checked = selected; }
}
