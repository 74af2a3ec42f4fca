package model3;

/**
 * A row of the rewards transfer list: a course (kind 1) or the flowers (kind 2) with its icon,
 * texts, whether it is ticked, its transfer state (stars) and, for flowers, the stored count.
 */
public class Exercise {
    public int lessonId, unitId, progress, stars, order;
    public String title, description;
    public boolean completed;

    public Exercise(int lessonId, int unitId, String title, String description, boolean completed, int progress, int stars) {
        this.lessonId = lessonId;
        this.unitId = unitId;
        this.title = title;
        this.description = description;
        this.completed = completed;
        this.progress = progress;
        this.stars = stars;
    }

    public Exercise(int unitId, String title, String description, boolean completed, int progress, int stars, int order) {
        this(0, unitId, title, description, completed, progress, stars);
        this.order = order;
    }

    public int getLessonId() { return lessonId; }
    public int getUnitId() { return unitId; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public boolean isCompleted() { return completed; }
    public void setCompleted(boolean completed) { this.completed = completed; }
    public int getProgress() { return progress; }
    public int getStars() { return stars; }
    public int getPerfectStars() { return stars; }
    public void setStars(int stars) { this.stars = stars; }
    public int getOrder() { return order; }
}
