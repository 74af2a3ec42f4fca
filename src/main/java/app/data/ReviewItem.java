package app.data;

/**
 * A subtopic to review: its topic (category) and subtopic ids, title and subtitle, and whether the
 * user picked it.
 */
public class ReviewItem {
    public int categoryId, id;
    public String title, subtitle;
    public boolean selected;

    public ReviewItem(int categoryId, int id, String title, String subtitle, boolean selected) {
        this.categoryId = categoryId;
        this.id = id;
        this.title = title;
        this.subtitle = subtitle;
        this.selected = selected;
    }

    public int getCategoryId() { return categoryId; }
    public int getId() { return id; }
    public int getTopicId() { return id; }
    public String getTitle() { return title; }
    public String getSubtitle() { return subtitle; }
    public boolean isSelected() { return selected; }
    public void setSelected(boolean selected) { this.selected = selected; }
}
