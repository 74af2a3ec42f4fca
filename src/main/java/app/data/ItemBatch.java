/*
 * Wraps one list of items in a serializable holder; the reference is final, the list contents are
 * not.
 */
package app.data;

import java.io.Serializable;
import java.util.ArrayList;

public class ItemBatch implements Serializable {
    public final ArrayList items;

    public ItemBatch(ArrayList items) {
        this.items = items;
    }

    public ArrayList getItems() {
        return items;
    }
}
