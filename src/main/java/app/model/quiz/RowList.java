/*
 * Serializable holder for a raw list; the reference is final, but the contents are mutable.
 */
package app.model.quiz;

import java.io.Serializable;
import java.util.ArrayList;

public class RowList implements Serializable {
    public final ArrayList items;

    public RowList(ArrayList items) {
        this.items = items;
    }

    public ArrayList getItems() {
        return items;
    }
}
