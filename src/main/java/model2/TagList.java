/*
 * Serializable holder for one untyped list of tags, returned as the stored reference.
 */
package model2;

import java.io.Serializable;
import java.util.ArrayList;

public class TagList implements Serializable {
    public ArrayList tags;

    public TagList(ArrayList tags) {
        this.tags = tags;
    }

    public ArrayList getTags() {
        return tags;
    }
}
