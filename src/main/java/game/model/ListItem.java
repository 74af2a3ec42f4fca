package game.model;

/**
 * A menu or option row: its action id, icon, title and optional subtitle (null hides it), and the
 * kind of row it is.
 */
public class ListItem {
    public int id, iconResId, type;
    public String title, subtitle;

    public ListItem(int id, int iconResId, String title) {
        this(id, iconResId, title, null, 0);
    }

    public ListItem(int id, int iconResId, String title, String subtitle) {
        this(id, iconResId, title, subtitle, 0);
    }

    public ListItem(int id, int iconResId, String title, String subtitle, int type) {
        this.id = id;
        this.iconResId = iconResId;
        this.title = title;
        this.subtitle = subtitle;
        this.type = type;
    }

    public int getId() { return id; }
    public int getIconResId() { return iconResId; }
    public String getTitle() { return title; }
    public String getSubtitle() { return subtitle; }
    public int getType() { return type; }
}
