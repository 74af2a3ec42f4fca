package jobs.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
import app.dailygoal.DailyGoalGraphFragment;
import com.google.firebase.auth.FirebaseAuth;
import com.norvotix.R;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.graphGoal.GoalGraphView;
import jobs.lessons.ChallengeTest;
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
    private final jobs.games.Learner learner = new jobs.games.Learner();

    @After
    public void signOut() {
        StartApp.endScreens(); // else the next test's subscription rebuilds this test's screens too
        FirebaseAuth.getInstance().signOut();
        AppUtils.timeOffset = 0;
    }

    /** Job 10: a subscriber plays the daily challenge from the you tab, thinking 21 minutes; the tab's statistics page then shows them in the week graph (today's bar, today's minutes, week average) and a one-day streak, its achievements place the learner on the tiers reached; its challenge card shows the game played, and its middle tab opens the profile page. */
    @Test
    @Config(qualifiers = "h1600dp")
    public void subscriberSeesPlayedStudyOnYouTabPages() throws Exception {
        ChallengeTest.wordOfTheDay();
        SubscriberEndOfGameTest.subscribe(RuntimeEnvironment.getApplication());
        Activity screen = StartApp.launch();
        Ui.tap(org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.resetSkillsButton)); // the level warning of the first start
        learner.wifi();
        learner.content(); // the main screen fetches the course's databases
        learner.alphabet(screen); // and the alphabet tab the challenge's keyboard
        assertTrue(AppUtils.isSubscribed(screen));
        Fragment result = ChallengeTest.play(screen, 21 * 60_000L).getSupportFragmentManager().findFragmentById(R.id.holderWp);
        Ui.tap(ChallengeTest.line(result, screen.getString(R.string.continueButton)));

        ScreensTest.youTab(screen, R.id.thirdTabBlock);
        GoalGraphView week = screen.findViewById(R.id.goal_graph_view);
        assertEquals(21, week.items.stream().filter(d -> d.highlighted).findFirst().get().index); // today's bar
        assertEquals(screen.getString(R.string.goal_today_minutes, "21"), ((TextView) screen.findViewById(R.id.tv_week_range)).getText().toString());
        assertEquals(screen.getString(R.string.goal_average_minutes, "3"), ((TextView) screen.findViewById(R.id.tv_goal_average)).getText().toString());
        Ui.tap(screen.findViewById(R.id.ll_left_nav)); // the week before: its dates, no study
        assertTrue(((TextView) screen.findViewById(R.id.tv_week_range)).getText().toString().contains(" - "));
        Ui.tap(screen.findViewById(R.id.ll_right_nav));
        assertEquals(screen.getString(R.string.goal_today_minutes, "21"), ((TextView) screen.findViewById(R.id.tv_week_range)).getText().toString());
        // the streak card's days come from the week loader's background task (an AsyncTask), after the page binds
        SearchTest.await(() -> "1".equals(((TextView) ((RecyclerView) screen.findViewById(R.id.statsList)).findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.expandedTitle)).getText().toString()));
        View streak = ((RecyclerView) screen.findViewById(R.id.statsList)).findViewHolderForAdapterPosition(3).itemView;
        assertEquals("1", ((TextView) streak.findViewById(R.id.expandedTitle)).getText().toString()); // a one-day streak

        ScreensTest.youTab(screen, R.id.firstTabBlock);
        View card = ((RecyclerView) screen.findViewById(R.id.upsellList)).findViewHolderForAdapterPosition(0).itemView;
        assertEquals(R.drawable.status_icon_expandable, shadowOf(((ImageView) card.findViewById(R.id.statusIcon)).getDrawable()).getCreatedFromResId()); // played today: the card folds open

        ScreensTest.youTab(screen, R.id.secondTabBlock);
        assertEquals(1, ((ViewPager2) screen.findViewById(R.id.view_pager)).getCurrentItem()); // the profile page

        ScreensTest.youTab(screen, R.id.thirdTabBlock);
        Ui.tap(screen.findViewById(R.id.VIEW_ACHIEVEMENTS_COPY));
        DailyGoalGraphFragment stats = (DailyGoalGraphFragment) ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("AchievementsInfoFragment");
        SearchTest.await(() -> stats.selectedWeeklyId != -1 && stats.selectedMonthlyId != -1);
        assertEquals(1, stats.weeklyGoals.stream().filter(a -> a.id == stats.selectedWeeklyId).findFirst().get().value); // a one-day streak
        assertEquals(20, stats.monthlyGoals.stream().filter(a -> a.id == stats.selectedMonthlyId).findFirst().get().value); // 21 minutes reach the 20-minute tier
    }
    /** A subscriber's start with no progress shows the level warning, and the next start (a new session) again while its "don't show again" is left unticked; its row keeps "don't show again", "choose my level" opens the course's levels, and the next start shows no warning. */
    @Test
    @Config(qualifiers = "h1600dp")
    public void levelWarningButtonsAnswerAFinger() throws Exception {
        SubscriberEndOfGameTest.subscribe(RuntimeEnvironment.getApplication());
        StartApp.launch(); // the next start, subscribed
        Ui.tap(levelWarning().findViewById(R.id.resetSkillsButton)); // unticked
        Activity screen = StartApp.launch();
        android.app.Dialog warning = levelWarning();
        assertNotNull(warning);
        Ui.tap(warning.findViewById(R.id.dontShowAgainLayout));
        assertFalse(com.norvotix.utils.AppPreferences.isLevelWarningShow(screen));
        Ui.tap(warning.findViewById(R.id.dismissButton));
        assertFalse(warning.isShowing());
        assertTrue(((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("courses_all_list_fragment") instanceof app.courses.ui.LevelsFragment2);
        StartApp.launch();
        assertNull(levelWarning());
    }

    /** The level warning on screen, or null. */
    private static android.app.Dialog levelWarning() {
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs())
            if (d.isShowing() && d.findViewById(R.id.resetSkillsButton) != null) return d;
        return null;
    }

    /** The tools tab's tab bar takes a subscriber by taps to its pages: the review, the lesson menu and the favourites. */
    @Test
    @Config(qualifiers = "h1600dp")
    public void toolsTabBarOpensItsPagesByTaps() throws Exception {
        SubscriberEndOfGameTest.subscribe(RuntimeEnvironment.getApplication());
        Activity screen = StartApp.launch(); // the next start, subscribed
        Ui.tap(org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.resetSkillsButton)); // the level warning of the first start
        Ui.tap(screen.findViewById(R.id.dash_menu_tools));
        ViewPager2 pager = screen.findViewById(R.id.tools_pager);
        View bar = screen.findViewById(R.id.tabBarLayout);
        Ui.tap(bar.findViewById(R.id.thirdTabBlock));
        assertEquals(2, pager.getCurrentItem());
        assertTrue(shownPage(screen, pager) instanceof app.favorite.FavoriteTabFragment);
        Ui.tap(bar.findViewById(R.id.firstTabBlock));
        assertEquals(0, pager.getCurrentItem());
        assertTrue(shownPage(screen, pager) instanceof ui.review.ReviewFragment);
    }

    /** The tools pager's page on screen (a FragmentStateAdapter tags its pages "f" and their item id). */
    private static Fragment shownPage(Activity screen, ViewPager2 pager) {
        return ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("dash_bottom_fragment_" + R.id.dash_menu_tools)
                .getChildFragmentManager().findFragmentByTag("f" + pager.getAdapter().getItemId(pager.getCurrentItem()));
    }
}
