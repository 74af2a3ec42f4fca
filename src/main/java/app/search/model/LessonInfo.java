/*
 * Holds the mutable record of one lesson: its key, title, timing, attempts, stars, bonus points,
 * selection and completion state. The constructor fills defaults, so a new record has an empty key
 * and a selection of -1. offerType and familyPlan are not set there and start as null and false.
 * setContentKey derives familyPlan from the key, and setFamilyPlan can later override it directly.
 */
package app.search.model;

public class LessonInfo {

    public int lessonId;
    public String contentKey;
    public String title;
    public long startTime;
    public long endTime;
    public int attempts;
    public long duration;
    public int starCount;
    public int bonusPoints;
    public int selectedIndex;
    public boolean completed;
    /**
     * Set by setContentKey when the key contains "family_plan_", or explicitly through
     * setFamilyPlan.
     */
    public boolean familyPlan;
    public String offerType;

    public LessonInfo(int lessonId) {
        this.lessonId = lessonId;
        contentKey = "";
        title = null;
        startTime = 0;
        endTime = 0;
        attempts = 0;
        duration = 0;
        starCount = 0;
        bonusPoints = 0;
        // Starts at -1, outside any zero-based position, until setSelectedIndex is called.
        selectedIndex = -1;
        completed = false;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public long getDuration() {
        return duration;
    }

    public int getLessonId() {
        return lessonId;
    }

    public int getStarCount() {
        return starCount;
    }

    public int getBonusPoints() {
        return bonusPoints;
    }

    public String getContentKey() {
        return contentKey;
    }

    public long getEndTime() {
        return endTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getAttempts() {
        return attempts;
    }

    /**
     * The parameter name suggests a summed value, but the setter simply replaces the stored
     * duration.
     */
    public void setDuration(long sumDuration) {
        this.duration = sumDuration;
    }

    public void setLessonId(int lessonId) {
        this.lessonId = lessonId;
    }

    public void setStarCount(int starCount) {
        this.starCount = starCount;
    }

    public void setBonusPoints(int bonusPoints) {
        this.bonusPoints = bonusPoints;
    }

    /**
     * Recomputes familyPlan from the new key, so a null key throws on contains.
     */
    public void setContentKey(String contentKey) {
        this.contentKey = contentKey;
        this.familyPlan = contentKey.contains("family_plan_");
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setAttempts(int attempts) {
        this.attempts = attempts;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public boolean isFamilyPlan() {
        return familyPlan;
    }

    public void setOfferType(String offerType) {
        this.offerType = offerType;
    }

    /**
     * Overrides the derived flag until the next setContentKey recomputes it.
     */
    public void setFamilyPlan(boolean familyPlan) {
        this.familyPlan = familyPlan;
    }
}
