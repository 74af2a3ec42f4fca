package app.lesson.settings;

/**
 * Event from the hands-free settings screens: 1 settings changed, 2 the summary was closed.
 */
public class Progress {
    public final int value;

    public Progress(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
