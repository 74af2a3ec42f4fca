/*
 * Serializable holder for one untyped list of keys, returned as the stored reference.
 */
package model2;

import java.io.Serializable;
import java.util.ArrayList;

public class KeyList implements Serializable {
    public ArrayList keys;

    public KeyList(ArrayList keys) {
        this.keys = keys;
    }

    public ArrayList getKeys() {
        return keys;
    }
}
