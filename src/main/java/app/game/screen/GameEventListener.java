package app.game.screen;

public interface GameEventListener {


    /**
     * Maps a game index to another index, possibly null.
     */
    Integer resolveIndex(int gameIndex);

    void onGameFinished();


    void onGameResult(int wrongIndex, int id, int someFlag, String gameFlag, int remaining);

    /** The kind of word the practice card shows for the app (3: a word with a phoneme panel). */
    int getWordType(int appId);

    void onSpeechStarted();

    /** A spoken answer that matched the word: scored like a game answer. */
    void onWordRecognized(int appId, int gameId, int wordId, String word, int answer);
}
