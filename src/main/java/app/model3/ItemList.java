/*
 * Serializable wrapper around a raw list; unlike FinalItemList, the items field can be reassigned.
 */
package app.model3;

import java.io.Serializable;
import java.util.ArrayList;

public class ItemList implements Serializable {
    public ArrayList items;

    public ItemList(ArrayList items){
        this.items=items;
    }

    public ArrayList getItems(){
        return items;
    }
}
