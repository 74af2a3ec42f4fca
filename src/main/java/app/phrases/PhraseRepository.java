package app.phrases;

import android.content.Context;
import android.database.Cursor;

import app.database.LearningDatabase;
import app.database.UserDataDbHelper;

import com.norvotix.utils.AppUtils;

import java.util.ArrayList;

/**
 * The reward session (game type 14): up to ten words, or else phrases, of the current course that
 * are due for review, played through a fixed row of games. It tells the screen flow what comes
 * next (intro once, a hint before each game, the game, the end) and keeps the answers.
 */
public class PhraseRepository {
    public static final int MAX_ITEMS = 10;
    public static final int[] WORD_GAMES = {208, 214, 212}, PHRASE_GAMES = {303, 309, 302};
    public static PhraseRepository instance;

    public int appId = 2, gameIndex, answered, correct;
    public int[] games = WORD_GAMES;
    public final ArrayList<Integer> ids = new ArrayList<>();
    public final ArrayList<Integer> answeredInGame = new ArrayList<>();
    public boolean introShown, hintShown, endShown, resultsRead;

    public static synchronized PhraseRepository getInstance(Context context) {
        if (instance == null || instance.resultsRead) {
            instance = new PhraseRepository();
            instance.load(context);
        }
        return instance;
    }

    public void load(Context context) {
        int courseId = AppUtils.getStoredLanguageId(context);
        LearningDatabase db = UserDataDbHelper.getUserInstance(context);
        if (db == null) return;
        for (int type = 2; type <= 3 && ids.isEmpty(); type++) {
            appId = type;
            games = type == 2 ? WORD_GAMES : PHRASE_GAMES;
            try (Cursor c = db.getReadableDatabase().rawQuery("Select distinct p_WP_ID from " + (type == 2 ? "progressWords" : "progressPhrases")
                    + " where languageID = ? and isKnow != 1 and activityState between 1 and 4 limit ?",
                    new String[]{String.valueOf(courseId), String.valueOf(MAX_ITEMS)})) {
                while (c.moveToNext()) ids.add(c.getInt(0));
            } catch (RuntimeException ignored) {
            }
        }
    }

    public boolean hasWords() { return !ids.isEmpty() && !isDone(); }
    public boolean isDone() { return !ids.isEmpty() && gameIndex >= games.length; }

    /** True once when all games are played, for the end card; the next step shows the results. */
    public boolean isFinished() {
        if (endShown || !isDone()) return false;
        endShown = true;
        return true;
    }
    public int getAppId() { return appId; }
    public int getGameId() { return games[Math.min(gameIndex, games.length - 1)]; }
    public int getCount() { return ids.size(); }

    /** True once per session, before anything else is shown. */
    public boolean isIntroPending() {
        if (introShown) return false;
        introShown = true;
        return true;
    }

    /** True once before each game. */
    public boolean isHintPending() {
        if (hintShown) return false;
        hintShown = true;
        return true;
    }

    /** The session's items as {type, id} pairs. */
    public ArrayList getWordIds() {
        ArrayList<int[]> pairs = new ArrayList<>();
        for (int id : ids) pairs.add(new int[]{appId, id});
        return pairs;
    }

    /** The session's item ids, the pool answer options are drawn from. */
    public ArrayList<Integer> getPhraseIds() { return new ArrayList<>(ids); }
    public ArrayList<Integer> getPhrases() { return getPhraseIds(); }
    public ArrayList<Integer> getItems() { return getPhraseIds(); }

    /** Per mille of the session's answers given. */
    public int getProgress() {
        int total = ids.size() * games.length;
        return total == 0 ? 0 : Math.round(answered * 1000f / total);
    }

    /** Counts the first answer to each item in the current game; the game ends when all are answered. */
    public void saveAnswer(int appId, int wordId, int result, int[] answerIds) {
        if (isDone() || answeredInGame.contains(wordId) || !ids.contains(wordId)) return;
        answeredInGame.add(wordId);
        answered++;
        if (result == 1) correct++;
        if (answeredInGame.size() >= ids.size()) {
            answeredInGame.clear();
            gameIndex++;
            hintShown = false;
        }
    }

    /** {star bonus (right answers), percent right, growth bonus (items reviewed)}; a new session starts after. */
    public int[] getResults() {
        resultsRead = isDone();
        return new int[]{correct, answered == 0 ? 0 : Math.round(correct * 100f / answered), ids.size()};
    }
}
