/*
 * Describes one filter entry: a code reported on tap, an icon resource, a title and subtitle, a
 * fixed flag for whether its extra layout is shown, and a mutable selected flag that FilterAdapter
 * uses as the view type.
 */
package app.language;

public class FilterItem {
    public final int code;
    public final String title;
    public final String subtitle;
    public final int icon;
    public final boolean visible;
    /**
     * Starts false; only setSelected changes it.
     */
    public boolean selected = false;

    public FilterItem(int code, int icon, String title, String subtitle, boolean visible) {
        this.code = code;
        this.icon = icon;
        this.title = title;
        this.subtitle = subtitle;
        this.visible = visible;
    }

    public int getIcon() {
        return icon;
    }

    public int getCode() {
        return code;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
