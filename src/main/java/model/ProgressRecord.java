/*
 * Holds one game's counters in public, mutable fields behind plain getters, so callers may read
 * either. Each constructor leaves one record; the shorter one delegates to the full one with appId
 * set to 0.
 */
package model;

import java.io.Serializable;

/**
 * Counters of one game in one subtopic: flowers (stars) and bees won, percent, right and wrong
 * answers and time played; appId is the dashboard topic the game belongs to.
 */
public class ProgressRecord implements Serializable {
    /**
     * The fields are public and unchecked, so code may change any counter directly and every
     * getter then reports the new value.
     */
    public int topicId, subtopicId, gameId, gameType, flowers, bees, trueAnswers, wrongAnswers, appId;
    /**
     * The percent is kept as given, with no range check or rounding.
     */
    public float percent;
    public long timeInGame;

    public ProgressRecord(int topicId, int subtopicId, int gameId, int gameType, int flowers, int bees, float percent,
                          int trueAnswers, int wrongAnswers, long timeInGame) {
        // A record built without a topic id gets appId 0.
        this(topicId, subtopicId, gameId, gameType, flowers, bees, percent, trueAnswers, wrongAnswers, timeInGame, 0);
    }

    public ProgressRecord(int topicId, int subtopicId, int gameId, int gameType, int flowers, int bees, float percent,
                          int trueAnswers, int wrongAnswers, long timeInGame, int appId) {
        this.topicId = topicId;
        this.subtopicId = subtopicId;
        this.gameId = gameId;
        this.gameType = gameType;
        this.flowers = flowers;
        this.bees = bees;
        this.percent = percent;
        this.trueAnswers = trueAnswers;
        this.wrongAnswers = wrongAnswers;
        this.timeInGame = timeInGame;
        this.appId = appId;
    }

    public int getTopicId() { return topicId; }
    public int getSubtopicId() { return subtopicId; }
    public int getGameId() { return gameId; }
    public int getGameType() { return gameType; }
    public int getFlowers() { return flowers; }
    /**
     * The flowers count is exposed under this second name too, so both getters always agree.
     */
    public int getProgress() { return flowers; }
    public int getBees() { return bees; }
    public float getPercent() { return percent; }
    public int getTrueAnswers() { return trueAnswers; }
    public int getWrongAnswers() { return wrongAnswers; }
    public long getTimeInGame() { return timeInGame; }
    public int getAppId() { return appId; }
}
