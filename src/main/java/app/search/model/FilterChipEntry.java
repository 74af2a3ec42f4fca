package app.search.model;

import java.io.Serializable;

/** A filter chip: its filter type, the value it selects and its title (with the result count). */
public class FilterChipEntry implements Serializable {
    public final int type, value;
    public final String title;

    public FilterChipEntry(int type, int value, String title) {
        this.type = type;
        this.value = value;
        this.title = title;
    }

    public int getType() { return type; }
    public int getValue() { return value; }
    public String getTitle() { return title; }
}
