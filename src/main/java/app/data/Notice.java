/*
 * Holds a serializable notice with a title, a list of tags, an integer priority and a visibility
 * flag; besides direct field access, the flag is the only value with a setter.
 */
package app.data;

import java.io.Serializable;
import java.util.ArrayList;

public class Notice implements Serializable {
    public String title;
    public ArrayList tags;
    public int priority;
    public boolean visible;

    public Notice(String title, ArrayList tags, int priority, boolean visible) {
        this.title = title;
        this.tags = tags;
        this.priority = priority;
        this.visible = visible;
    }

    public int getPriority() {
        return priority;
    }

    public String getTitle() {
        return title;
    }

    public ArrayList getTags() {
        return tags;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
