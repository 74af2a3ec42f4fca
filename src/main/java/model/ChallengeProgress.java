package model;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * A saved row of the challenge progress table: games played and guessed, the streak, the last day
 * and word, the tries of that word (comma-joined when stored) and how many games were won in 1..6 tries.
 */
public class ChallengeProgress {
    public String userId, lastTries;
    public int courseId, played, guessed, inRow, lastDay, lastWordId, try1, try2, try3, try4, try5, try6, sync;

    public ChallengeProgress(String userId, int courseId, int played, int guessed, int inRow, int lastDay, int lastWordId, String lastTries,
                             int try1, int try2, int try3, int try4, int try5, int try6, int sync) {
        this.userId = userId;
        this.courseId = courseId;
        this.played = played;
        this.guessed = guessed;
        this.inRow = inRow;
        this.lastDay = lastDay;
        this.lastWordId = lastWordId;
        this.lastTries = lastTries;
        this.try1 = try1;
        this.try2 = try2;
        this.try3 = try3;
        this.try4 = try4;
        this.try5 = try5;
        this.try6 = try6;
        this.sync = sync;
    }

    public int getPlayed() { return played; }
    public int getGuessed() { return guessed; }
    public int getInRow() { return inRow; }
    public int getLastDay() { return lastDay; }
    public int getLastWordId() { return lastWordId; }
    public int getTry1() { return try1; }
    public int getTry2() { return try2; }
    public int getTry3() { return try3; }
    public int getTry4() { return try4; }
    public int getTry5() { return try5; }
    public int getTry6() { return try6; }
    public int getSync() { return sync; }

    /** The saved tries as a list; empty when none are saved. */
    public List getLastTries() {
        List words = new ArrayList();
        if (lastTries != null && !lastTries.isEmpty()) {
            StringTokenizer tokenizer = new StringTokenizer(lastTries, ",");
            while (tokenizer.hasMoreTokens()) words.add(tokenizer.nextToken());
        }
        return words;
    }

    /** The wins by number of tries, as the six numbers of the remote stats list. */
    public List<Long> getStats() {
        List<Long> stats = new ArrayList<>();
        for (int t : new int[]{try1, try2, try3, try4, try5, try6}) stats.add((long) t);
        return stats;
    }
}
