/*
 * Serializable wrapper whose list reference cannot be reassigned, though the list itself stays
 * mutable.
 */
package app.model3;

import java.io.Serializable;
import java.util.ArrayList;

public class FinalItemList implements Serializable {
    public final ArrayList items;

    public FinalItemList(ArrayList items){
        this.items=items;
    }

    public ArrayList getItems(){
        return items;
    }
}
