package model2;

import java.io.Serializable;

/**
 * A word to find in a rules listen-and-find round: its media id and the extra info of its row
 * (the rule it answers for).
 */
public class SoundWordRef implements Serializable {
    public int wordId, extraInfo;

    public SoundWordRef(int wordId, int extraInfo) {
        this.wordId = wordId;
        this.extraInfo = extraInfo;
    }

    public int getWordId() { return wordId; }
    public int getExtraInfo() { return extraInfo; }
}
