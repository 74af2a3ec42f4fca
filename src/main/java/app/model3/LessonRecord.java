/*
 * Serializable record of one lesson session's counts, label, status and completion flag. The two
 * constructors fill different fields. The full one leaves timestamp at 0. The short one sets
 * maxCount equal to totalCount, sets status to 1 and sets the timestamp, while wordIndex and
 * correctCount stay at 0, label stays null and completed stays false.
 */
package app.model3;

import java.io.Serializable;

public class LessonRecord implements Serializable {
    public int sessionId;
    public int totalCount;
    public int maxCount;
    public int correctCount;
    public long timestamp;
    public int wordIndex;
    public int wrongCount;
    public String label;
    public int status;
    public boolean completed;

    public LessonRecord(int sessionId, int wordIndex, int correctCount, int totalCount, int maxCount, int wrongCount, String label, int progress, boolean controlGame) {
        this.sessionId = sessionId;
        this.wordIndex = wordIndex;
        this.correctCount = correctCount;
        this.totalCount = totalCount;
        this.maxCount = maxCount;
        this.wrongCount = wrongCount;
        this.label = label;
        // The progress argument is stored as status, and controlGame is stored as completed.
        this.status = progress;
        this.completed = controlGame;
    }

    public LessonRecord(int sessionId, int wrongCount, int totalCount, long timestampLong) {
        this.sessionId = sessionId;
        this.wrongCount = wrongCount;
        this.totalCount = totalCount;
        // With only a total given, the maximum is taken to be that total; for example, a
        // totalCount of 12 gives a maxCount of 12.
        this.maxCount = totalCount;
        this.status = 1;
        this.timestamp = timestampLong;
    }

    public int getStatus() {
        return status;
    }

    public int getSessionId() {
        return sessionId;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public int getMaxCount() {
        return maxCount;
    }

    public int getCorrectCount() {
        return correctCount;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getWordIndex() {
        return wordIndex;
    }

    public String getLabel() {
        return label;
    }

    public int getWrongCount() {
        return wrongCount;
    }

    public boolean isCompleted() {
        return completed;
    }
}
