/*
 * Holds one exercise result: id, level, accuracy, time and score, plus a duration that only the
 * longer constructor sets, all readable through getters.
 */
package stats;

public class ExerciseResult {

    public int id, level, score;
    public float accuracy;
    public long time, duration;

    /**
     * Leaves duration at its default of 0.
     */
    public ExerciseResult(int id, int level, float accuracy, long time, int score) {
        this.id = id;
        this.level = level;
        this.accuracy = accuracy;
        this.time = time;
        this.score = score;
    }

    /**
     * Same as the other constructor but also sets duration, which comes before score in the
     * argument order.
     */
    public ExerciseResult(int id, int level, float accuracy, long time, long duration, int score) {
        this.id = id;
        this.level = level;
        this.accuracy = accuracy;
        this.time = time;
        this.duration = duration;
        this.score = score;
    }

    public int getScore() {
        return score;
    }

    public long getTime() {
        return time;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public int getLevel() {
        return level;
    }

    public long getDuration() {
        return duration;
    }

    public int getId() {
        return id;
    }
}
