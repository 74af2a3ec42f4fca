/*
 * Serializable holder for one list of shapes, set once through a final field.
 */
package model2;

import java.io.Serializable;
import java.util.ArrayList;

public class ShapeList implements Serializable {
    public final ArrayList shapes;

    public ShapeList(ArrayList shapes) {
        this.shapes = shapes;
    }

    public ArrayList getShapes() {
        return shapes;
    }
}
