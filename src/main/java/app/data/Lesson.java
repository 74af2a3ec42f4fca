/*
 * Models a lesson with id, level, title, optional subtitle, body text and a completion flag;
 * completion is the only value with a setter, though every field is public and mutable.
 */
package app.data;

public class Lesson {
    public int id;
    public int level;
    public String title;
    public String subtitle;
    public String text;
    public boolean completed;

    /**
     * Delegates with an empty subtitle, so getSubtitle returns "" rather than null for lessons
     * built this way.
     */
    public Lesson(int id, int level, String title, String text, boolean completed) {
        this(id, level, title, "", text, completed);
    }

    public Lesson(int id, int level, String title, String subtitle, String text, boolean completed) {
        this.id = id;
        this.level = level;
        this.title = title;
        this.subtitle = subtitle;
        this.text = text;
        this.completed = completed;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getText() {
        return text;
    }

    public int getId() {
        return id;
    }

    public int getLevel() {
        return level;
    }

    public String getTitle() {
        return title;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }
}
