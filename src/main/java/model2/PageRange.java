/*
 * Serializable record of start, end, position and size values, plus item and extra lists and an
 * owning MediaEntry. Position is the only field with a setter.
 */
package model2;

import java.io.Serializable;
import java.util.ArrayList;

public class PageRange implements Serializable {

    public MediaEntry owner;
    public ArrayList items;
    public ArrayList extras;
    public int start, end, position, size;

    public PageRange(int start, int end, int position, int size, ArrayList items, MediaEntry owner, ArrayList extras) {
        this.start = start;
        this.end = end;
        this.position = position;
        this.size = size;
        this.items = items;
        this.owner = owner;
        this.extras = extras;
    }

    /**
     * Leaves start, end and size at 0 and the owner and both lists null, so callers must check
     * before using them.
     */
    public PageRange(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    public int getSize() {
        return size;
    }

    public int getEnd() {
        return end;
    }

    public int getStart() {
        return start;
    }



    public MediaEntry getOwner() {
        return owner;
    }



    public ArrayList getItems() {
        return items;
    }

    public ArrayList getExtras() {
        return extras;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
