/*
 * Holds a subtopic's id, title and count as public fields, with getters for the id and title.
 */
package app.data;

public class Subtopic {
    public int id, count;
    public String title;

    public Subtopic(int id, String title, int count) {
        this.id = id;
        this.title = title;
        this.count = count;
    }

    public int getId() { return id; }
    public String getTitle() { return title; }
}
