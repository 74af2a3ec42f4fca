/*
 * Holds one row of answer counts per word as a Serializable value, keyed by topic, subtopic, game
 * and word id. The fields are public and mutable, so each getter simply reads the current field.
 */
package app.model.quiz;

import java.io.Serializable;

/**
 * Answers given to one word in one game (formula) of a subtopic: wrong and right counts and
 * whether the last answer was right.
 */
public class WordRecord implements Serializable {
    public int topicId, subtopicId, gameId, gameType, wordId, wrongCount, rightCount;
    public boolean lastType;

    public WordRecord(int topicId, int subtopicId, int gameId, int gameType, int wordId, int wrongCount, int rightCount, boolean lastType) {
        this.topicId = topicId;
        this.subtopicId = subtopicId;
        this.gameId = gameId;
        this.gameType = gameType;
        this.wordId = wordId;
        this.wrongCount = wrongCount;
        this.rightCount = rightCount;
        this.lastType = lastType;
    }

    public int getTopicId() { return topicId; }
    public int getSubtopicId() { return subtopicId; }
    public int getGameId() { return gameId; }
    /**
     * Returns the same value as getGameId; the class comment calls this game id the formula.
     */
    public int getFormulaId() { return gameId; }
    public int getGameType() { return gameType; }
    public int getWordId() { return wordId; }
    public int getWrongCount() { return wrongCount; }
    public int getRightCount() { return rightCount; }
    /**
     * Returns the same value as getRightCount.
     */
    public int getCorrectCount() { return rightCount; }
    public boolean isLastType() { return lastType; }
}
