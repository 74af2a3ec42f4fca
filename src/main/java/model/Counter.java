/*
 * Mutable value holder of a fixed id, a value and a flag; getType, getItemId and isPhraseShown
 * return those same three fields.
 */
package model;

public class Counter {
    public final int id;

    public int value;

    public boolean enabled;

    /**
     * With this constructor, enabled keeps its default of false.
     */
    public Counter(int id, int value) {
        this.id = id;
        this.value = value;
    }

    public Counter(int id, int value, boolean enabled) {
        this.id = id;
        this.value = value;
        this.enabled = enabled;
    }

    public int getId() {
        return id;
    }

    public int getValue() {
        return value;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getType() { return id; }

    public int getItemId() { return value; }

    public boolean isPhraseShown() { return enabled; }
}
