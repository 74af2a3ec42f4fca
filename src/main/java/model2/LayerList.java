/*
 * Serializable holder for one list of layers, set once through a final field.
 */
package model2;

import java.io.Serializable;
import java.util.ArrayList;

public class LayerList implements Serializable {
    public final ArrayList layers;

    public LayerList(ArrayList layers) {
        this.layers = layers;
    }

    public ArrayList getLayers() {
        return layers;
    }
}
