package model2;

/**
 * A filter of the rules vocabulary search: an SQL condition on the media rows (or a marker that
 * the caller matches itself) and the priority of the words it finds.
 */
public class SearchCondition {
    public String condition;
    public int priority;

    public SearchCondition(String condition, int priority) {
        this.condition = condition;
        this.priority = priority;
    }

    public String getCondition() { return condition; }
    public int getPriority() { return priority; }
}
