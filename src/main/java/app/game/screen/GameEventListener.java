package app.game.screen;

public interface GameEventListener {


    /** The kind of word the practice card shows for the app (3: a word with a phoneme panel). */
    Integer getDescriptorType(int appId);

    void onStopPlayback();

    /** A spoken answer that matched the word: scored like a game answer. */
    void onBonusAnswer(int appId, int gameId, int testWord, String testSupplement, int direction);
}
