/*
 * Plain counters for a topic: a total, a done count, an active flag and an untyped item list. It
 * is neither Parcelable nor Serializable, and nothing here keeps done within total.
 */
package app.model.dashboard;

import java.util.ArrayList;

public class TopicStats {
    public int total;
    public int done;
    public boolean active;
    /**
     * A raw ArrayList, so element types are not checked at compile time.
     */
    public ArrayList items;

    /**
     * Leaves done at 0, active at false and items at null.
     */
    public TopicStats(int total) {
        this.total = total;
    }

    public TopicStats(int total, int done, boolean active, ArrayList items) {
        this.total = total;
        this.done = done;
        this.active = active;
        this.items = items;
    }

    /**
     * Leaves items at null.
     */
    public TopicStats(int total, int done, boolean active) {
        this.total = total;
        this.done = done;
        this.active = active;
    }

    public int getDone() {
        return done;
    }

    public int getTotal() {
        return total;
    }

    public ArrayList getItems() {
        return items;
    }

    public boolean isActive() {
        return active;
    }
}
