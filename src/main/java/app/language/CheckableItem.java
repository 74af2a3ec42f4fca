package app.language;

/**
 * A row of a single-choice list: the code it reports, its title and subtitle, and whether it is
 * the chosen one.
 */
public class CheckableItem {
    public int code;
    public String title, subtitle;
    public boolean selected;

    public CheckableItem(int code, String title, String subtitle) {
        this.code = code;
        this.title = title;
        this.subtitle = subtitle;
    }

    public int getCode() { return code; }
    public String getTitle() { return title; }
    public String getSubtitle() { return subtitle; }
    public boolean isSelected() { return selected; }
    public void setSelected(boolean selected) { this.selected = selected; }
}
