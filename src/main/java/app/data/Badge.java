package app.data;

import java.util.ArrayList;

/**
 * A review group of one knowledge level (1 to 4): its title, the ids of the words in it and
 * whether the user picked it.
 */
public class Badge {
    public int id;
    public String title;
    public ArrayList<String> items;
    public boolean selected;

    public Badge(int id, String title, ArrayList<String> items, boolean selected) {
        this.id = id;
        this.title = title;
        this.items = items;
        this.selected = selected;
    }

    public int getId() { return id; }
    public int getType() { return id; }
    public int getLevel() { return id; }
    public int getState() { return id; }
    public String getTitle() { return title; }
    public ArrayList<String> getItems() { return items; }
    public ArrayList<String> getEntries() { return items; }
    public ArrayList<String> getWordIds() { return items; }
    public ArrayList<String> getWords() { return items; }
    public boolean isSelected() { return selected; }
    public boolean isEnabled() { return selected; }
    public void setSelected(boolean selected) { this.selected = selected; }
}
