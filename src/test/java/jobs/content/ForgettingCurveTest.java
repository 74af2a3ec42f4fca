package jobs.content;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import app.database.UserDataDbHelper;
import app.model3.LessonRecord;
import app.progress.ProgressSyncTask;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import start.StartApp;

/** Job 8's rule: a word's repetitions follow the forgetting curve as its answers are saved. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ForgettingCurveTest {
    private static final long DAY = 86400000L, START = 1_700_000_000_000L;
    private final Context app = RuntimeEnvironment.getApplication();

    /** Saves a correct answer of the word in every words game at the given time, as the end of a game saves its answers. */
    public static void answerAll(int word, long time) {
        ArrayList<LessonRecord> records = new ArrayList<>();
        for (int game : AppUtils.getGameIdsForType(2)) records.add(new LessonRecord(2, word, game, time));
        ProgressSyncTask task = new ProgressSyncTask(RuntimeEnvironment.getApplication(), 53, records, 0);
        task.new ProgressCalculator().syncProgressRecords(records);
    }

    /** cycle, days from the start to the next repetition, state */
    private String schedule(int word) {
        try (Cursor c = UserDataDbHelper.getUserInstance(app).database.rawQuery(
                "Select activityCycle, activityExpiration, activityState from progressWords where languageID = 53 and p_WP_ID = ?", new String[]{String.valueOf(word)})) {
            c.moveToFirst();
            return c.getInt(0) + " " + (c.getLong(1) - START) / (double) DAY + " " + c.getInt(2);
        }
    }

    @Test
    public void repetitionsMoveOnlyOnceTheirIntervalHasPassed() {
        AppPreferences.disableFirstApplicationStartUp(app);
        StartApp.launch();
        // Learnt: the first repetition is due a day later.
        answerAll(3, START);
        assertEquals("1 1.0 1", schedule(3));
        // Answered again before the day is over: the curve does not move.
        answerAll(3, START + DAY / 2);
        assertEquals("1 1.0 1", schedule(3));
        // Then 3 and 7 days from the last repetition.
        answerAll(3, START + DAY + DAY / 2);
        assertEquals("2 4.5 1", schedule(3));
        answerAll(3, START + 5 * DAY);
        assertEquals("3 12.0 1", schedule(3));
        // After the fifth repetition the word is done and stays at the last cycle (30 days).
        for (int i = 0; i < 3; i++) answerAll(3, START + (60 + 60 * i) * DAY);
        assertEquals("5 210.0 2", schedule(3));
    }

    /** Saves a correct answer of the word in one words game at the given time. */
    private static void answer(int word, int game, long time) {
        ArrayList<LessonRecord> records = new ArrayList<>();
        records.add(new LessonRecord(2, word, game, time));
        new ProgressSyncTask(RuntimeEnvironment.getApplication(), 53, records, 0).new ProgressCalculator().syncProgressRecords(records);
    }

    @Test
    public void repetitionsStartOnlyOnceEveryRequiredGameIsAnswered() {
        AppPreferences.disableFirstApplicationStartUp(app);
        StartApp.launch();
        // Right answers in the last words game only (its bit lies above the required games' bits): the curve does not start.
        answer(4, 218, START);
        answer(4, 218, START + DAY / 2);
        assertEquals("0", schedule(4).split(" ")[0]);
        // Once every game has a right answer, the first repetition is due a day later.
        answerAll(4, START + DAY);
        assertEquals("1 2.0 1", schedule(4));
    }
}
