/*
 * Serializable holder for one untyped list of changes; the getter returns the stored list itself.
 */
package model2;

import java.io.Serializable;
import java.util.ArrayList;

public class ChangeList implements Serializable {
    public ArrayList changes;

    public ChangeList(ArrayList changes) {
        this.changes = changes;
    }

    public ArrayList getChanges() {
        return changes;
    }
}
