package app.data;

/**
 * A topic of rules to review: its id, the number of letters in it, its title and count text, and
 * whether the user picked it.
 */
public class RuleItem {
    public int id, count;
    public String title, content;
    public boolean selected;

    public RuleItem(int id, int count, String title, String content, boolean selected) {
        this.id = id;
        this.count = count;
        this.title = title;
        this.content = content;
        this.selected = selected;
    }

    public int getId() { return id; }
    public int getCount() { return count; }
    public String getTitle() { return title; }
    public String getContent() { return content; }
    public boolean isSelected() { return selected; }
    public void setSelected(boolean selected) { this.selected = selected; }
}
