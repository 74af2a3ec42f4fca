package app.search.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Pairs a group id with a list of FilterChipEntry items and is Serializable. The constructor
 * accepts a raw list, so element types are not checked at assignment.
 */
public class TopicSummary implements Serializable{

    public int groupId;
    public ArrayList<FilterChipEntry> items;

    /**
     * The raw list is assigned to the typed field without a check; an element of the wrong type
     * fails only when a caller reads it as FilterChipEntry.
     */
    public TopicSummary(int groupId,ArrayList items){
        this.groupId = groupId;
        this.items = items;
    }

    public int getGroupId()
    {
        return this.groupId;
    }

    public ArrayList<FilterChipEntry> getItems()
    {
        return this.items;
    }
}
