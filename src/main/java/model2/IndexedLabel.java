/*
 * Serializable pair of an int index and a String label, held in public non-final fields with
 * getters only.
 */
package model2;

import java.io.Serializable;

public class IndexedLabel implements Serializable {
    public String label;
    public int index;

    public IndexedLabel(int index, String label) {
        this.index = index;
        this.label = label;
    }

    public String getLabel() {
        return label;
    }


    public int getIndex() {
        return index;
    }
}
