package model4;

import java.io.Serializable;

/**
 * One spoken attempt of the word practice: the word's progress id, what was heard, the word asked
 * for and whether it counted as correct.
 */
public class SpeechResult implements Serializable {
    public int progressId;
    public String heard, word;
    public boolean correct;

    public SpeechResult(int progressId, String heard, String word, boolean correct) {
        this.progressId = progressId;
        this.heard = heard;
        this.word = word;
        this.correct = correct;
    }

    public int getProgressId() { return progressId; }
    public String getHeard() { return heard; }
    public String getWord() { return word; }
    public boolean isCorrect() { return correct; }
}
