/*
 * Pairs a group id with a raw list of items; the constructor keeps the caller's list reference as
 * given.
 */
package app.search.model;

import java.util.ArrayList;

public class TopicEntries {
    public int groupId;
    /**
     * Raw list type, so elements are unchecked and must be cast by readers.
     */
    public ArrayList items;

    public TopicEntries(int groupId,ArrayList items){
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
