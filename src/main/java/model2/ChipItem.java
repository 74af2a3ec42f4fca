package model2;

import java.io.Serializable;

/**
 * One chip of a letter or word grid: its sound/word id, its text and whether it can still be tapped.
 * start and end mark the replaced part of the word for fill-in chips.
 */
public class ChipItem implements Serializable {
    public int id;
    public String text;
    public boolean enabled;
    public int start = -1, end = -1;

    public ChipItem(int id, String text, boolean enabled) {
        this.id = id;
        this.text = text;
        this.enabled = enabled;
    }

    public ChipItem(int id, String text, boolean enabled, int start, int end) {
        this(id, text, enabled);
        this.start = start;
        this.end = end;
    }

    public int getId() { return id; }
    public int getSoundId() { return id; }
    public String getText() { return text; }
    public String getLetter() { return text; }
    public boolean isEnabled() { return enabled; }
    public boolean isActive() { return enabled; }
    public boolean isAvailable() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public void setActive(boolean active) { enabled = active; }
    public void setAvailable(boolean available) { enabled = available; }
    public int getStart() { return start; }
    public int getEnd() { return end; }
}
