package app.game.screen;

public interface GameEventListener {


    /**
     * Maps a game index to another index, possibly null.
     */
    Integer resolveIndex(int gameIndex);

    void onGameFinished();


    void onGameResult(int wrongIndex, int id, int someFlag, String gameFlag, int remaining);
}
