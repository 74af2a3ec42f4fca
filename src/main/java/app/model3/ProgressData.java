/*
 * Serializable holder for an item's id, title, count, level and score, plus a starting value that
 * is copied into a second field at construction. The two-argument constructor fills only the
 * starting value and the score, leaving the id, count and level at 0 and the title null.
 */
package app.model3;

import java.io.Serializable;

public class ProgressData implements Serializable {
    public int itemId;
    public String title;
    public int count;
    public int level;
    public int startValue;
    public int initialValue;
    public int score;

    public ProgressData(int startValue, int score) {
        this.startValue = startValue;
        this.initialValue = startValue;
        this.score = score;
    }

    public ProgressData(int itemId, String title, int count, int level, int startValue, int score) {
        this.itemId = itemId;
        this.title = title;
        this.count = count;
        this.level = level;
        this.startValue = startValue;
        this.initialValue = startValue;
        this.score = score;
    }

    public int getItemId() {
        return itemId;
    }

    public int getLevel() {
        return level;
    }

    public String getTitle() {
        return title;
    }

    public int getCount() {
        return count;
    }

    public int getScore() {
        return score;
    }

    public int getStartValue() {
        // Returns initialValue; both constructors set it equal to startValue, so until either
        // public field is reassigned it matches what getInitialValue returns.
        return initialValue;
    }

    public int getInitialValue() {
        return startValue;
    }
}
