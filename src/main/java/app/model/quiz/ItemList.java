/*
 * Serializable holder for a raw list; the final reference still allows adding or removing items.
 */
package app.model.quiz;

import java.io.Serializable;
import java.util.ArrayList;

public class ItemList implements Serializable {
    public final ArrayList items;

    public ItemList(ArrayList items) {
        this.items = items;
    }

    public ArrayList getItems() {
        return items;
    }
}
