package app.search.model;

/** The number of results a search screen (by its filter id) now shows. */
public class ResultCountEvent {
    public final int mode, count;

    public ResultCountEvent(int mode, int count) {
        this.mode = mode;
        this.count = count;
    }

    public int getMode() { return mode; }
    public int getCount() { return count; }
}
