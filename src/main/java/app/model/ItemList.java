package app.model;

import java.util.ArrayList;

/** The steps shown by a progress card. */
public class ItemList {
    public final ArrayList items;

    public ItemList(ArrayList items) {
        this.items = items;
    }

    public ArrayList getItems() {
        return items;
    }
}
