package jobs.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
import app.progress.StudyTimeTracker;
import com.google.firebase.auth.FirebaseAuth;
import com.norvotix.R;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.graphGoal.GoalGraphView;
import jobs.lessons.SubscriberEndOfGameTest;
import jobs.shell.Ui;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import start.StartApp;

/**
 * Job 10 for a subscriber, in a class of its own: the app's subscription and study state are static and outlive a
 * test, and screens left open by other tests would take in this sign-in too (ScreensTest's tests expect an unpaid user).
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SubscriberStatsTest {
    @After
    public void signOut() {
        FirebaseAuth.getInstance().signOut();
    }

    /** Job 10: a learner on the you tab subscribes; the study the end of a game records then shows in the week graph (today's bar, today's minutes, week average) and the streak card. */
    @Test
    @Config(qualifiers = "h1600dp")
    public void subscriberSeesRecordedStudyInWeekGraphAndStreak() throws Exception {
        AppPreferences.disableFirstApplicationStartUp(RuntimeEnvironment.getApplication());
        Ui.online();
        ScreensTest.tab(R.id.dash_menu_you); // signing in recreates the you tab's screen
        SubscriberEndOfGameTest.subscribe(RuntimeEnvironment.getApplication());
        new StudyTimeTracker().recordDuration(RuntimeEnvironment.getApplication(), AppUtils.getStoredLanguageId(RuntimeEnvironment.getApplication()), 21 * 60_000L); // as the end of a game records its time
        Activity screen = ScreensTest.tab(R.id.dash_menu_you);
        assertTrue(AppUtils.isSubscribed(screen));
        ((ViewPager2) screen.findViewById(R.id.view_pager)).setCurrentItem(2, false);
        StartApp.settle();
        GoalGraphView week = screen.findViewById(R.id.goal_graph_view);
        assertEquals(21, week.items.stream().filter(d -> d.highlighted).findFirst().get().index); // today's bar
        assertEquals(screen.getString(R.string.goal_today_minutes, "21"), ((TextView) screen.findViewById(R.id.tv_week_range)).getText().toString());
        assertEquals(screen.getString(R.string.goal_average_minutes, "3"), ((TextView) screen.findViewById(R.id.tv_goal_average)).getText().toString());
        View streak = ((RecyclerView) screen.findViewById(R.id.statsList)).findViewHolderForAdapterPosition(3).itemView;
        assertEquals("1", ((TextView) streak.findViewById(R.id.expandedTitle)).getText().toString()); // a one-day streak
    }
}
