package app.courses.model;

import java.util.ArrayList;

/**
 * A section of the hint shop: its row type (2 the plans, 4 and 5 the hint kinds), icon,
 * background, title, description and the offers it lists.
 */
public class HintSection {
    public int viewType, iconRes, background;
    public String title, subtitle;
    public ArrayList<CourseEntry> items;

    public HintSection(int viewType, ArrayList<CourseEntry> items) {
        this(viewType, 0, 0, null, null, items);
    }

    public HintSection(int viewType, int iconRes, int background, String title, String subtitle, ArrayList<CourseEntry> items) {
        this.viewType = viewType;
        this.iconRes = iconRes;
        this.background = background;
        this.title = title;
        this.subtitle = subtitle;
        this.items = items;
    }

    public int getViewType() { return viewType; }
    public int getIconRes() { return iconRes; }
    public int getBackground() { return background; }
    public String getTitle() { return title; }
    public String getSubtitle() { return subtitle; }
    public ArrayList<CourseEntry> getItems() { return items; }
    public ArrayList<CourseEntry> getEntries() { return items; }
}
