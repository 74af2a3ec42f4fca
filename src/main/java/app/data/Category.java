/*
 * Holds one category: a fixed id and name, one list of entries that getEntries and
 * getSubcategories both hand out, and an icon id that only the four-argument constructor sets.
 */
package app.data;

import java.util.ArrayList;

public class Category {
    public final int id;

    public final String name;
    public final ArrayList entries;
    /**
     * Stays 0 when the three-argument constructor is used.
     */
    public int iconId;

    public Category(int id, String name, ArrayList entries) {
        this.id = id;
        this.name = name;
        this.entries = entries;
    }

    public Category(int id, String name, int iconId, ArrayList entries) {
        this(id, name, entries);
        this.iconId = iconId;
    }

    public ArrayList getSubcategories() {
        return entries;
    }

    public int getIconId() {
        return iconId;
    }

    public ArrayList getEntries() {
        return entries;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
