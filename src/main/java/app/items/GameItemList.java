/*
 * Wraps a list of game answer options so the whole list travels as one Serializable value.
 */
package app.items;

import java.io.Serializable;
import java.util.ArrayList;

public class GameItemList implements Serializable {
    public ArrayList<GameItem> items;

    public GameItemList(ArrayList<GameItem> items) {
        this.items = items;
    }

    public ArrayList<GameItem> getItems() {
        return items;
    }
}
