/*
 * Holds the progress of one lesson: its id, level, star count, time, score, start and end times,
 * and the list of given answers, read through getters.
 */
package stats;

import java.util.ArrayList;

public class LessonProgress {

    public int id, level, stars;
    public long time;
    /**
     * The constructor keeps the caller's list itself, not a copy, so later changes by either side
     * are seen by both.
     */
    public ArrayList answers;
    public int score;
    public long startTime;
    public long endTime;

    /**
     * lessonId is stored as id, starsCount as stars and statTime as startTime.
     */
    public LessonProgress(int lessonId, int level, int starsCount, long time, ArrayList answers, int score, long statTime, long endTime) {
        this.id = lessonId;
        this.level = level;
        stars = starsCount;
        this.time = time;
        this.answers = answers;
        this.score = score;
        this.startTime = statTime;
        this.endTime = endTime;
    }

    public long getTime() {
        return time;
    }

    public int getStars() {
        return stars;
    }

    public int getLevel() {
        return level;
    }

    /**
     * Unchecked conversion from the raw list: the elements are not checked here, so a non-Integer
     * element only fails when a caller reads it as an Integer.
     */
    public ArrayList<Integer> getAnswers() {
        return answers;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getScore() {
        return score;
    }

    public long getEndTime() {
        return endTime;
    }

    public int getId() {
        return id;
    }
}
