package app.search.model;

/** One option of a search filter: its label and id, with optional icons (normal and selected). */
public class FilterOption {
    public final int iconId, selectedIconId, id;
    public final String label;

    public FilterOption(int iconId, int selectedIconId, String label, int id) {
        this.iconId = iconId;
        this.selectedIconId = selectedIconId;
        this.label = label;
        this.id = id;
    }

    public FilterOption(String label, int id) {
        this(0, 0, label, id);
    }

    public int getIconId() { return iconId; }
    public int getSelectedIconId() { return selectedIconId; }
    public String getLabel() { return label; }
    public int getId() { return id; }
}
