/*
 * Wraps a raw list in a Serializable object; serializing it succeeds only if every element in the
 * list is serializable.
 */
package app.model3;

import java.io.Serializable;
import java.util.ArrayList;

public class SerializableList implements Serializable {
    public final ArrayList items;

    public SerializableList(ArrayList items) {
        this.items = items;
    }

    public ArrayList getItems() {
        return items;
    }
}
