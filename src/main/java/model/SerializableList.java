/*
 * Serializable holder for a raw ArrayList; writing it out succeeds only if every element is
 * serializable.
 */
package model;

import java.io.Serializable;
import java.util.ArrayList;

public class SerializableList implements Serializable {
    public ArrayList items;

    public SerializableList(ArrayList items) {
        this.items = items;
    }

    public ArrayList getItems() {
        return items;
    }
}
