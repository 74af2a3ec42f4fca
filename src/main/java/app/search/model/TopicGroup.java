package app.search.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Pairs a group id with a raw item list and is Serializable; it serializes only if every element
 * in the list is serializable.
 */
public class TopicGroup implements Serializable {
    public int groupId;
    /**
     * Holds the list reference passed to the constructor, so changes made by the caller remain
     * visible.
     */
    public ArrayList items;

    public TopicGroup(int groupId, ArrayList items){
        this.groupId = groupId;
        this.items = items;
    }

    public int getGroupId()
    {
        return this.groupId;
    }

    public ArrayList getItems()
    {
        return this.items;
    }
}
