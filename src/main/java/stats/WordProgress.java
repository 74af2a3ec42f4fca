/*
 * Carries one word's progress either as a full stored record or as a light pair of progress and
 * activity state. The constructors fill different subsets and leave the rest at Java defaults (0,
 * false). Getters and the two setters work on the public fields directly, and several getters are
 * aliases of the same field.
 */
package stats;

/**
 * Learning state of one word: the game answer bits, activity (review) state, cycle, dates and the
 * known flag as stored and synced, plus its computed completion (0 to 1).
 */
public class WordProgress {
    public int wordId, gamesPlayedStatus, gamesBestAnswerStatus, gamesLastAnswerStatus, activityState, activityCycle, timestamp, isKnow;
    public long editDate, activityCorrectAnswerDate, activityExpiration, knowEd, learnedDay;
    public boolean existing;
    public float progress;

    /**
     * Delegates with wordId 0, so only progress and activity state carry values.
     */
    public WordProgress(float progress, int activityState) {
        this(0, progress, activityState);
    }

    /**
     * Fills only the id, progress and activity state; the stored record fields stay 0 or false.
     */
    public WordProgress(int wordId, float progress, int activityState) {
        this.wordId = wordId;
        this.progress = progress;
        this.activityState = activityState;
    }

    /**
     * Fills every stored field but not progress, which stays 0 until setProgress is called.
     */
    public WordProgress(int wordId, int gamesPlayedStatus, int gamesBestAnswerStatus, int gamesLastAnswerStatus, long editDate,
                        int activityState, int activityCycle, int timestamp, long activityCorrectAnswerDate, long activityExpiration,
                        int isKnow, long knowEd, long learnedDay, boolean existing) {
        this.wordId = wordId;
        this.gamesPlayedStatus = gamesPlayedStatus;
        this.gamesBestAnswerStatus = gamesBestAnswerStatus;
        this.gamesLastAnswerStatus = gamesLastAnswerStatus;
        this.editDate = editDate;
        this.activityState = activityState;
        this.activityCycle = activityCycle;
        this.timestamp = timestamp;
        this.activityCorrectAnswerDate = activityCorrectAnswerDate;
        this.activityExpiration = activityExpiration;
        this.isKnow = isKnow;
        this.knowEd = knowEd;
        this.learnedDay = learnedDay;
        this.existing = existing;
    }

    public int getId() { return wordId; }
    public int getWordId() { return wordId; }
    public int getGamesPlayedStatus() { return gamesPlayedStatus; }
    public int getGamesBestAnswerStatus() { return gamesBestAnswerStatus; }
    public int getGamesLastAnswerStatus() { return gamesLastAnswerStatus; }
    public long getEditDate() { return editDate; }
    public int getActivityState() { return activityState; }
    /**
     * getLevel returns activityState, the same value as getActivityState, and setActivityState
     * changes both.
     */
    public int getLevel() { return activityState; }
    public void setActivityState(int activityState) { this.activityState = activityState; }
    public int getActivityCycle() { return activityCycle; }
    public int getTimestamp() { return timestamp; }
    public long getActivityCorrectAnswerDate() { return activityCorrectAnswerDate; }
    public long getActivityExpiration() { return activityExpiration; }
    public int getIsKnow() { return isKnow; }
    public long getKnowEd() { return knowEd; }
    public long getLearnedDay() { return learnedDay; }
    public boolean isExisting() { return existing; }
    public float getProgress() { return progress; }
    /**
     * getCompletion and getProgress both return progress, so setProgress affects both.
     */
    public float getCompletion() { return progress; }
    public void setProgress(float progress) { this.progress = progress; }
}
