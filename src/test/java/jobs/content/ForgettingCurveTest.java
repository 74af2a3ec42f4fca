package jobs.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import android.database.Cursor;
import app.database.UserDataDbHelper;
import app.model3.LessonRecord;
import app.progress.ProgressSyncTask;
import com.norvotix.R;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import dashboard.tools.ToolsPagerFragment;
import java.util.Arrays;
import jobs.games.CourseContent;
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

    /** Saves a correct answer of the word in every words game at the given time. */
    private void answerAll(int word, long time) {
        ArrayList<LessonRecord> records = new ArrayList<>();
        for (int game = 201; game <= 208; game++) records.add(new LessonRecord(2, word, game, time));
        ProgressSyncTask task = new ProgressSyncTask(app, 53, records, 0);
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

    private static void touch(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 0, 0, 0));
        settle();
    }

    /** Settles the looper while the review's rows inflate and load in the background. */
    private static void settle() {
        for (int i = 0; i < 5; i++) { StartApp.settle(); SystemClock.sleep(100); }
    }

    /** Job 8: the review page of the tools pager lists the words learnt today under the main vocabulary's times; they are reviewed in a words game. */
    @Test
    public void reviewOfTheWordsLearntToday() throws Exception {
        AppPreferences.disableFirstApplicationStartUp(app);
        CourseContent.install(app);
        FragmentActivity screen = (FragmentActivity) StartApp.launch();
        long now = AppUtils.getTrueTimeMillis();
        answerAll(3, now);
        answerAll(5, now);
        // The tools pager that the tools tab opens for a subscriber; its first page is the review.
        ToolsPagerFragment tools = new ToolsPagerFragment();
        Bundle args = new Bundle();
        args.putInt("action", 0);
        tools.setArguments(args);
        screen.getSupportFragmentManager().beginTransaction().add(R.id.dashboard_singless_layout, tools, "dash_bottom_fragment_" + R.id.dash_menu_tools).commitAllowingStateLoss();
        settle();
        View review = tools.getView().findViewWithTag("review_topic_" + screen.getString(R.string.review_main_vocabulary));
        View topic = (View) review.getParent();
        while (topic.findViewById(R.id.touch_area) == null) topic = (View) topic.getParent();
        touch(topic.findViewById(R.id.touch_area));
        View times = topic.findViewWithTag("subtopic_3");
        assertEquals(screen.getString(R.string.review_main_vocabulary_count, "2"), ((TextView) times.findViewById(R.id.subtopic_count)).getText().toString());
        touch(times.findViewById(R.id.touch_area));
        app.fragment.TimeFragment list = null;
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) if (f instanceof app.fragment.TimeFragment) list = (app.fragment.TimeFragment) f;
        app.data.Notice today = (app.data.Notice) list.sections.get(0);
        assertEquals(screen.getString(R.string.reviewDay), today.getTitle());
        assertEquals("[3, 5]", sorted(today.getTags()));
        touch(list.getView().findViewById(R.id.startButton));
        Intent game, next = null;
        while ((game = shadowOf(screen).getNextStartedActivity()) != null) if (game.getComponent().getClassName().endsWith(".wpActivity")) next = game;
        game = next;
        assertEquals(2, game.getIntExtra("reviewAppID", 0));
        // One word a review by default, one of today's.
        java.util.ArrayList<?> words = ((app.model3.GameItemsContainer) game.getParcelableExtra("listWordsID")).getItems();
        assertEquals(1, words.size());
        assertTrue(today.getTags().contains(String.valueOf(((app.model3.GameItem) words.get(0)).getProgressId())));
    }

    private static String sorted(java.util.List<?> ids) {
        Object[] a = ids.toArray();
        Arrays.sort(a, (x, y) -> Integer.parseInt(String.valueOf(x)) - Integer.parseInt(String.valueOf(y)));
        return Arrays.toString(a);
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
}
