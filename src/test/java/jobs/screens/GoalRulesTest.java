/*
 * Tests the study-time and streak bookkeeping and the rate prompt's reminder against a launched
 * main screen. Before each test, first start-up is turned off and the app is launched. After each
 * test, AppUtils.timeOffset goes back to zero. The streak test moves that offset forward by whole
 * days to play lessons on later days. The rate test taps the dialog's refusal button and reads the
 * scheduled row straight from the user database.
 */
package jobs.screens;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import app.database.UserDataDbHelper;
import app.dialog.RatePromptDialog;
import app.progress.StudyTimeTracker;
import com.norvotix.R;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import java.util.ArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import jobs.shell.Ui;
import start.StartApp;

/** Rules under job 10 (study time, streak) and the rate prompt's long reminder. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class GoalRulesTest {
    /**
     * One day in milliseconds. Assigning multiples of it to AppUtils.timeOffset moves the app's
     * clock forward by whole days.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private Activity screen;

    @Before
    public void start() {
        AppPreferences.disableFirstApplicationStartUp(RuntimeEnvironment.getApplication());
        screen = StartApp.launch();
    }

    @After
    public void clock() {
        // Without this reset, the day offset set by the streak test would shift the clock for
        // every later test in the same run.
        AppUtils.timeOffset = 0;
    }

    /** Lesson time counts for today (at most an hour a lesson); the streak grows on consecutive days, breaks after a missed day and keeps its best. */
    @Test
    public void studyTimeAndStreakCounts() {
        int lang = AppUtils.getStoredLanguageId(screen);
        StudyTimeTracker tracker = new StudyTimeTracker();
        tracker.recordDuration(screen, lang, 5 * 60000L);
        // Two hours are recorded, but today's total below is 65 minutes, so one lesson counts for
        // at most an hour: 5 + 60 = 65.
        tracker.recordDuration(screen, lang, 2 * 3600000L);
        long now = AppUtils.getTrueTimeMillis();
        // With from and to both now, the list holds only today's entry; element [1] of it is that
        // day's milliseconds.
        ArrayList<long[]> today = tracker.getWeekDurations(screen, now, now);
        assertEquals(65 * 60000L, today.get(0)[1]);
        int day = AppUtils.getCurrentDayNumber();
        // As the assertions read it, the streak array holds the best streak, the current streak,
        // the last study day number and the total seconds (here 65 × 60 = 3900).
        assertArrayEquals(new int[]{1, 1, day, 65 * 60}, tracker.getStreak(screen, lang));

        AppUtils.timeOffset = DAY;
        tracker.recordDuration(screen, lang, 60000L);
        // One day later, a one-minute lesson makes both the best and the current streak 2, and the
        // total becomes 66 minutes.
        assertArrayEquals(new int[]{2, 2, day + 1, 66 * 60}, tracker.getStreak(screen, lang));
        now = AppUtils.getTrueTimeMillis();
        // Today's entry holds only the new minute; the previous day's 65 minutes stay on their own
        // day.
        assertEquals(60000L, ((long[]) tracker.getWeekDurations(screen, now, now).get(0))[1]);

        // Three days after the first lesson, the day in between was missed. The current streak
        // reads 0 before any lesson, then restarts at 1 while the best stays 2.
        AppUtils.timeOffset = 3 * DAY;
        assertEquals(0, tracker.getStreak(screen, lang)[1]);
        tracker.recordDuration(screen, lang, 60000L);
        assertArrayEquals(new int[]{2, 1, day + 3, 67 * 60}, tracker.getStreak(screen, lang));
    }

    /** The rate prompt's "no thanks" schedules the long reminder (in-app notification 53) ten days from today. */
    @Test
    public void rateNoThanksSchedulesLongReminder() {
        new RatePromptDialog(screen, 100).showDialog(false);
        StartApp.settle();
        // The time is read before the tap, so the expected start of today is taken from the same
        // day on which the reminder is scheduled.
        long before = AppUtils.getTrueTimeMillis();
        Ui.tap(ShadowDialog.getLatestDialog().findViewById(R.id.noThanksButton));
        assertTrue(AppPreferences.isRateAppState(screen));
        Cursor c = UserDataDbHelper.getUserInstance(screen).query("Select whenShow from Notifications where id = 53 and language = 0");
        assertEquals(1, c.getCount());
        c.moveToFirst();
        long when = c.getLong(0);
        c.close();
        assertEquals(AppUtils.getLocalDayStartMillis(before) + 10 * DAY, when); // ten days from the start of today
    }
}
