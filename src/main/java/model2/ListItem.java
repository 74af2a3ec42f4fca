package model2;

import java.io.Serializable;

/**
 * A text row whose highlight lasts as long as the audio with id delay plays.
 */
public class ListItem implements Serializable {
    public String text;
    public int delay;

    public ListItem(int delay, String text) {
        this.delay = delay;
        this.text = text;
    }

    public String getText() { return text; }
    public int getDelay() { return delay; }
}
