/*
 * Serializable holder of an untyped list of items together with a String label; both getters
 * return the stored references.
 */
package model2;

import java.io.Serializable;
import java.util.ArrayList;

public class LabeledList implements Serializable {
    public String label;
    public ArrayList items;

    public LabeledList(ArrayList items, String label) {
        this.items = items;
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public ArrayList getItems() {
        return items;
    }
}
