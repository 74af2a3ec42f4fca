package app.model;

/**
 * A row of the expandable list: id, title, subtitle, its four values, icon and colour, and its
 * status (1 collapsed, 3 locked, otherwise open).
 */
public class ExpandableItem {
    public int id, iconRes, colorRes, status;
    public String title, subtitle;
    public int[] values;

    public ExpandableItem(int id, String title, String subtitle, int[] values, int iconRes, int colorRes, int status) {
        this.id = id;
        this.title = title;
        this.subtitle = subtitle;
        this.values = values;
        this.iconRes = iconRes;
        this.colorRes = colorRes;
        this.status = status;
    }
}
