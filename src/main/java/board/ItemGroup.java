package board;

import java.util.ArrayList;

/**
 * One row of the challenge board or keyboard: an optional title and its cells.
 */
public class ItemGroup {
    public String title;
    public ArrayList<LabelItem> items;

    public ItemGroup(String title, ArrayList<LabelItem> items) {
        this.title = title;
        this.items = items;
    }

    public String getTitle() { return title; }
    public ArrayList<LabelItem> getItems() { return items; }
}
