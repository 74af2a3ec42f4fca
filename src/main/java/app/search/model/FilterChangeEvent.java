package app.search.model;

import java.util.ArrayList;

/**
 * A filter change of one search screen (filter type = the screen's filter id): action 1 selects the
 * ids for the value, 2 removes the value, 3 clears, 4 sets "include known" to the value, 5 sets the
 * sort order to the value.
 */
public class FilterChangeEvent {
    public final int action, filterType, value;
    public final ArrayList items;

    public FilterChangeEvent(int action, int filterType, int value, ArrayList items) {
        this.action = action;
        this.filterType = filterType;
        this.value = value;
        this.items = items;
    }

    public int getAction() { return action; }
    public int getFilterType() { return filterType; }
    public int getValue() { return value; }
    public ArrayList getItems() { return items; }
}
