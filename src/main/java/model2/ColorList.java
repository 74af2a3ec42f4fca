/*
 * Serializable holder for one untyped list of colors, returned as the stored reference.
 */
package model2;

import java.io.Serializable;
import java.util.ArrayList;

public class ColorList implements Serializable {
    public ArrayList colors;

    public ColorList(ArrayList colors) {
        this.colors = colors;
    }

    public ArrayList getColors() {
        return colors;
    }
}
