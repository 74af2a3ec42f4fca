package model;

/**
 * One game slot of an alphabet lesson: the game id and how many questions it takes.
 */
public class TaskSlot {
    public int gameId, count;

    public TaskSlot(int gameId, int count) {
        this.gameId = gameId;
        this.count = count;
    }

    public int getGameId() {
        return gameId;
    }

    public int getCount() {
        return count;
    }
}
