/*
 * Serializable holder for one untyped list of stops, returned as the stored reference.
 */
package model2;

import java.io.Serializable;
import java.util.ArrayList;

public class StopList implements Serializable {
    public ArrayList stops;

    public StopList(ArrayList stops) {
        this.stops = stops;
    }

    public ArrayList getStops() {
        return stops;
    }
}
