package app.model;

/**
 * A weekday of the study streak: its icon, short name, whether it is today and whether the user
 * studied on it.
 */
public class DayItem {
    public int iconRes;
    public String label;
    public boolean today, studied;

    public DayItem(int iconRes, String label, boolean today, boolean studied) {
        this.iconRes = iconRes;
        this.label = label;
        this.today = today;
        this.studied = studied;
    }

    public int getIconRes() { return iconRes; }
    public String getLabel() { return label; }
    public boolean isSelected() { return today; }
    public boolean isHighlighted() { return today; }
    public boolean isMarked() { return studied; }
}
