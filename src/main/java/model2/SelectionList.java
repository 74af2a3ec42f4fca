/*
 * Serializable holder for one untyped list of selections, returned as the stored reference.
 */
package model2;

import java.io.Serializable;
import java.util.ArrayList;

public class SelectionList implements Serializable {
    public ArrayList selections;

    public SelectionList(ArrayList selections) {
        this.selections = selections;
    }

    public ArrayList getSelections() {
        return selections;
    }
}
