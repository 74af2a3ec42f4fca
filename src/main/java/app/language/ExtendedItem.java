package app.language;

/**
 * A row of a toggle list: the code it reports, its title, subtitle and extra text, and whether it
 * is checked.
 */
public class ExtendedItem {
    public int code;
    public String title, subtitle, extra;
    public boolean checked;

    public ExtendedItem(int code, String title, String subtitle, String extra) {
        this.code = code;
        this.title = title;
        this.subtitle = subtitle;
        this.extra = extra;
    }

    public int getCode() { return code; }
    public String getTitle() { return title; }
    public String getSubtitle() { return subtitle; }
    public String getExtra() { return extra; }
    public boolean isChecked() { return checked; }
    public void setChecked(boolean checked) { this.checked = checked; }
}
