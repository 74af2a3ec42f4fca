/*
 * Holds a topic's id, title, image resource id, expanded flag and list of subtopics. The expanded
 * flag is the only field with a setter, so it can be flipped after construction.
 */
package app.data;

import java.util.ArrayList;

public class Topic {
    public int id, imageRes;
    public String title;
    public boolean expanded;
    /**
     * The list is untyped, so callers cast its elements when they read them.
     */
    public ArrayList subtopics;

    public Topic(int id, String title, int imageRes, boolean expanded, ArrayList subtopics) {
        this.id = id;
        this.title = title;
        this.imageRes = imageRes;
        this.expanded = expanded;
        this.subtopics = subtopics;
    }

    public int getId() { return id; }
    public String getTitle() { return title; }
    public int getImageRes() { return imageRes; }
    public ArrayList getSubtopics() { return subtopics; }
    public boolean isExpanded() { return expanded; }
    public void setExpanded(boolean expanded) { this.expanded = expanded; }
}
