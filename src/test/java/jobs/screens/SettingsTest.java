/*
 * Robolectric tests that drive the main screen's more tab by taps and check the results in stored
 * preferences, started intents, dialogs and rebuilt activities. Each menu page is looked up as a
 * child fragment of the more tab under the tag "tag_menu_" plus its menu id, so a test can tap a
 * row, fetch the page by id, act on its views and tap its header back button to return to page 0,
 * the SettingsFragment. Setup signs out through a ScreensTest instance and then creates a new
 * account. Teardown ends the screens and resets the process-wide night mode that some tests
 * change.
 */
package jobs.screens;

import static jobs.screens.ScreensTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import app.notifications.AlarmScheduler;
import app.screens.AboutFragment;
import app.screens.AppearanceFragment;
import app.screens.CoursesSettingsFragment;
import app.screens.DeleteAccountFragment;
import app.screens.GoalSettingsFragment;
import app.screens.LanguageSelectFragment;
import app.screens.ReferralFragment;
import app.screens.ReminderFragment;
import app.screens.SettingsFragment;
import app.screens.SettingsFragment2;
import app.screens.StatsFragment;
import app.screens.SubtopicListFragment;
import com.google.firebase.auth.FirebaseAuth;
import com.norvotix.R;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import jobs.shell.Ui;
import start.StartApp;

/** Job 13 (and the goal of job 10): the pages of the more menu, each opened from its row, and the settings they store. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SettingsTest {
    /**
     * Kept only for its setup and teardown; the other ScreensTest helpers used here are static.
     */
    private final ScreensTest base = new ScreensTest();

    @Before
    public void signedIn() {
        // Signing out first means the account created next becomes the signed-in user, not an
        // earlier test's user.
        base.signedOut();
        // System.nanoTime() makes the address differ on each run, so account creation does not
        // collide with an address used by an earlier test.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("eva" + System.nanoTime() + "@example.org", "secret1");
    }

    @After
    public void cleanUp() {
        base.cleanUp();
        StartApp.endScreens();
        // AppCompatDelegate's default night mode is static and outlives the activities, so a test
        // that switches to dark would otherwise leave later tests starting dark.
        androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    /**
     * Gets the more tab's fragment, then its child tagged with the id, e.g. id 9 gives
     * "tag_menu_9". findFragmentByTag yields null when no page has that tag, so callers'
     * instanceof checks fail as assertions rather than throwing.
     */
    static Fragment page(Activity screen, int id) {
        Fragment menu = ScreensTest.tabFragment(screen, R.id.dash_menu_more);
        return menu.getChildFragmentManager().findFragmentByTag("tag_menu_" + id);
    }

    /**
     * Walks the view tree depth first and joins the text of every TextView, each followed by a
     * newline. Views that are neither text nor groups add nothing, so callers test the result with
     * contains.
     */
    static String texts(android.view.View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder out = new StringBuilder();
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) out.append(texts(((android.view.ViewGroup) v).getChildAt(i)));
        return out.toString();
    }

    /**
     * Searches the whole window, not only the menu page, for views whose text matches the
     * resource's string.
     */
    static boolean listed(Activity screen, int title) {
        java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, screen.getString(title), android.view.View.FIND_VIEWS_WITH_TEXT);
        // On a miss the screen is recorded under a name holding the resource id before false is
        // returned. The checked IOException is rethrown unchecked so the test fails with its
        // cause.
        if (found.isEmpty()) try { StartApp.show(screen, "settings-missing-" + title); } catch (java.io.IOException e) { throw new IllegalStateException(e); }
        return !found.isEmpty();
    }

    /** Each row of the more menu opens the page the menu routes its id to, and the page's back button returns to the menu. */
    @Test
    public void moreMenuRowsOpenTheirPagesAndBackReturns() {
        Activity screen = ScreensTest.tab(R.id.dash_menu_more);
        assertTrue(page(screen, 0) instanceof SettingsFragment);
        android.view.View more = ScreensTest.tabFragment(screen, R.id.dash_menu_more).getView();
        // Equal heights mean the page container fills the more tab's view.
        assertEquals(more.getHeight(), more.findViewById(R.id.fragmentContainer).getHeight()); // its pages take the tab's whole area: no other page's controls at its foot
        // Each entry holds the row's title resource, the menu id the page is tagged with, and the
        // fragment class expected under that tag.
        Object[][] rows = {
            {R.string.labelItem8, 8, LanguageSelectFragment.class}, {R.string.labelItem9, 9, GoalSettingsFragment.class},
            {R.string.labelLogout, 16, ReferralFragment.class}, {R.string.labelItem18, 18, CoursesSettingsFragment.class},
            {R.string.labelItem27, 27, AppearanceFragment.class}, {R.string.labelItem4, 4, SettingsFragment2.class},
            {R.string.labelItem40, 40, ReminderFragment.class}, {R.string.labelItem21, 21, DeleteAccountFragment.class},
            {R.string.labelItem34, 34, SubtopicListFragment.class}, {R.string.labelItem7, 7, AboutFragment.class},
            {R.string.labelItem36, 36, StatsFragment.class}};
        for (Object[] r : rows) {
            assertTrue(r[1] + " listed", listed(screen, (Integer) r[0]));
            // Revealing first brings the row on screen so the tap lands on it.
            Ui.reveal(row(screen, (Integer) r[0]));
            Ui.tap(row(screen, (Integer) r[0]));
            Fragment shown = page(screen, (Integer) r[1]);
            assertTrue(r[1] + " opens " + shown, ((Class<?>) r[2]).isInstance(shown));
            Ui.tap(shown.getView().findViewById(R.id.header_back_button));
            // Returning to page 0 each time means the next row is tapped from the menu itself, not
            // from inside the previous page.
            assertTrue(r[1] + " goes back", page(screen, 0) instanceof SettingsFragment);
        }
    }

    /** The goal page stores the chosen daily goal and its reminder switch; the you tab's week card then shows that goal. */
    @Test
    public void goalChosenIsStoredAndShownOnYouTab() {
        Activity screen = ScreensTest.tab(R.id.dash_menu_more);
        Ui.reveal(row(screen, R.string.labelItem9));
        Ui.tap(row(screen, R.string.labelItem9));
        Fragment goal = page(screen, 9);
        RecyclerView modes = goal.getView().findViewById(R.id.goalModeList);
        assertEquals(4, modes.getAdapter().getItemCount());
        int lang = AppUtils.getStoredLanguageId(screen);
        // The mode to tap always differs from the stored one: 3 if anything other than 3 is
        // stored, otherwise 4. The stored value is therefore proven to change.
        int chosen = AppPreferences.loadSettings(screen, lang).getGameMode() == 3 ? 4 : 3;
        // Modes are stored counting from 1 and list positions from 0, so mode 4 is the item at
        // position 3.
        Ui.reveal(modes.findViewHolderForAdapterPosition(chosen - 1).itemView);
        Ui.tap(modes.findViewHolderForAdapterPosition(chosen - 1).itemView);
        assertEquals(chosen, AppPreferences.loadSettings(screen, lang).getGameMode());

        int style = AppPreferences.loadSettings(screen, lang).getResultStyle();
        Ui.reveal(goal.getView().findViewById(R.id.reminderToggle));
        Ui.tap(goal.getView().findViewById(R.id.reminderToggle));
        // The style is taken to be 0 or 1. Subtracting from 1 flips it, so 0 must become 1 and 1
        // must become 0.
        assertEquals(1 - style, AppPreferences.loadSettings(screen, lang).getResultStyle());
        // Leaves the goal page before switching tabs.
        Ui.tap(goal.getView().findViewById(R.id.header_back_button));

        Ui.tap(screen.findViewById(R.id.dash_menu_you));
        // Brings the you tab's block and week card into view so tv_goal can be found.
        ScreensTest.youTab(screen, R.id.thirdTabBlock);
        ScreensTest.weekCard(screen);
        // Turns the chosen mode into minutes through the stored settings. The card must show
        // exactly that number through the goal_daily_minutes format.
        int minutes = AppPreferences.loadSettings(screen, lang).buildLabel(screen, chosen);
        assertEquals(screen.getString(R.string.goal_daily_minutes, String.valueOf(minutes)), ((TextView) screen.findViewById(R.id.tv_goal)).getText().toString());
    }

    /** Reminders: a channel row switches the stored channel off and on again; reset restores the default appearance and night mode. */
    @Test
    public void reminderChannelTogglesAndResetRestoresDefaults() {
        Activity screen = ScreensTest.tab(R.id.dash_menu_more);
        Ui.reveal(row(screen, R.string.labelItem40));
        Ui.tap(row(screen, R.string.labelItem40));
        AlarmScheduler alarms = new AlarmScheduler();
        // Reads the channel's state before any tap, so the test holds whichever way the channel
        // starts.
        boolean before = alarms.isChannelEnabled(screen, "StreakGoal");
        Ui.reveal(row(screen, R.string.streakGoalChannelTitle));
        Ui.tap(row(screen, R.string.streakGoalChannelTitle));
        assertEquals(!before, alarms.isChannelEnabled(screen, "StreakGoal"));
        // A second tap restores the first state, proving both directions and leaving the channel
        // as it was.
        Ui.tap(row(screen, R.string.streakGoalChannelTitle));
        assertEquals(before, alarms.isChannelEnabled(screen, "StreakGoal"));
        Ui.tap(page(screen, 40).getView().findViewById(R.id.header_back_button));

        // Non-default values are set directly so the reset has something to undo.
        AppPreferences.setHandsFreeViewed(screen, true);
        AppPreferences.setHandsFreeSettingStart(screen, true);
        AppPreferences.setAppearanceState(screen, 2); // dark, as the appearance page stores it
        Ui.reveal(row(screen, R.string.labelItem14));
        Ui.tap(row(screen, R.string.labelItem14));
        // The reset row opens a confirmation dialog, and its left button confirms.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertNotNull(confirm);
        Ui.tap(confirm.findViewById(R.id.confirm_left_button));
        assertFalse(AppPreferences.isHandsFreeViewed(screen));
        assertFalse(AppPreferences.isHandsFreeSettingStart(screen));
        // -1 is the appearance state the reset leaves behind.
        assertEquals(-1, AppPreferences.getAppearanceState(screen));
        assertEquals(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, androidx.appcompat.app.AppCompatDelegate.getDefaultNightMode());
        // After confirming, the newest dialog is a further one that must carry the reset-done
        // title.
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(screen.getString(R.string.titleResetDone)));
    }

    /** Referral: the share-and-earn page (row 16) shares the app's store link in its message. */
    @Test
    public void referralShareSendsTheStoreLink() {
        Activity screen = ScreensTest.tab(R.id.dash_menu_more);
        Ui.reveal(row(screen, R.string.labelLogout));
        Ui.tap(row(screen, R.string.labelLogout));
        Ui.tap(page(screen, 16).getView().findViewById(R.id.shareButton));
        // The share button starts a chooser. Its EXTRA_INTENT holds the ACTION_SEND intent that
        // carries the message.
        android.content.Intent send = org.robolectric.Shadows.shadowOf(screen).getNextStartedActivity().getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        assertEquals(android.content.Intent.ACTION_SEND, send.getAction());
        // The expected link is built from the running package name.
        assertTrue(send.getStringExtra(android.content.Intent.EXTRA_TEXT).contains("https://play.google.com/store/apps/details?id=" + screen.getPackageName()));
    }

    /** Referral: the reward for being invited (remote config's referrer reward) is credited once; a second referrer, and the first one again, add no flowers. */
    @Test
    public void referralRewardIsCreditedOnce() {
        Activity screen = ScreensTest.tab(R.id.dash_menu_more);
        achievements.LegacyMigrator referral = new achievements.LegacyMigrator();
        // The reward is a string from remote config and is parsed as an int for the sums below.
        String reward = new achievements.RemoteConfigReader().getReferrerReward(screen);
        int before = AppPreferences.getFlowers(screen);
        referral.recordReferral(screen, "inviterA", reward);
        // settle runs the queued work before the flower count is read.
        StartApp.settle();
        assertEquals(before + Integer.parseInt(reward), AppPreferences.getFlowers(screen));
        // One more inviter and a repeat of the first one are both recorded before a single settle.
        // The count must still equal the first sum.
        referral.recordReferral(screen, "inviterB", reward);
        referral.recordReferral(screen, "inviterA", reward);
        StartApp.settle();
        assertEquals(before + Integer.parseInt(reward), AppPreferences.getFlowers(screen));
    }

    /** Language: choosing the other app language on the language page downloads its databases from the content server (through the download service) and makes it the app language. */
    @Test
    public void languageChangeDownloadsTheNewLanguage() throws Exception {
        AppPreferences.setNativeLanguage(org.robolectric.RuntimeEnvironment.getApplication(), 53); // Spanish app language: the course is then English (80), so the start fetches 80's databases beside 53's
        Activity screen = ScreensTest.tab(R.id.dash_menu_more);
        // Confirms the start took the Spanish app language before anything is changed.
        assertEquals("es", screen.getResources().getConfiguration().getLocales().get(0).getLanguage());
        Ui.reveal(row(screen, R.string.labelItem8));
        Ui.tap(row(screen, R.string.labelItem8));
        LanguageSelectFragment languages = (LanguageSelectFragment) page(screen, 8);
        // Finds the list row whose score is 80. The index runs past the list's end if no row has
        // that score.
        int row = 0;
        while (((model3.LessonItem) languages.languageItems.get(row)).getScore() != 80) row++;
        RecyclerView list = languages.getView().findViewById(R.id.languageList);
        Ui.tap(list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.settingsContainer));
        // The tap on a language opens a confirmation dialog, and its left button accepts the
        // change.
        Ui.tap(ShadowDialog.getLatestDialog().findViewById(R.id.confirm_left_button));
        // both databases of 80 on the device and both their levels stored
        assertTrue(new jobs.content.CourseContentTest().await(() -> screen.getDatabasePath("Words_80.db").exists() && screen.getDatabasePath("Phrases_80.db").exists() && AppUtils.getTranslationLevel(screen, 2, 80) > 0 && AppUtils.getTranslationLevel(screen, 3, 80) > 0));
        assertEquals(80, AppUtils.getLanguageId(screen));
        Activity main = jobs.shell.Ui.shown(); // the main screen is rebuilt in the new language
        assertTrue(main instanceof com.norvotix.activities.MainActivity && main != screen);
        assertEquals("en", main.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // The rebuilt screen opens again on the language page.
        assertTrue(page(main, 8) instanceof LanguageSelectFragment);
    }

    /** Dark mode from the appearance page rebuilds the main screen dark; reset progress rebuilds it in the default mode. */
    @Test
    public void darkModeAndResetRebuildTheMainScreen() {
        Activity screen = ScreensTest.tab(R.id.dash_menu_more);
        Ui.reveal(row(screen, R.string.labelItem27));
        Ui.tap(row(screen, R.string.labelItem27));
        Ui.reveal(row(screen, R.string.appearance_extra_title));
        // This row opens a sub-page tagged 37, which holds the dark checkbox.
        Ui.tap(row(screen, R.string.appearance_extra_title));
        Ui.tap(screen.findViewById(R.id.appearanceDarkCheckbox));
        Activity dark = jobs.shell.Ui.shown();
        // The dark checkbox replaces the activity, and the new one must report night mode.
        assertTrue(dark != screen && night(dark));
        assertFalse(dark.findViewById(R.id.dash_small_info_block).isShown()); // no offer: the rebuilt screen holds no empty offer card
        // Back from 37 and then from 27 returns to the menu so the reset row can be tapped.
        Ui.tap(page(dark, 37).getView().findViewById(R.id.header_back_button));
        Ui.tap(page(dark, 27).getView().findViewById(R.id.header_back_button));
        Ui.reveal(row(dark, R.string.labelItem14));
        Ui.tap(row(dark, R.string.labelItem14));
        Ui.tap(ShadowDialog.getLatestDialog().findViewById(R.id.confirm_left_button));
        Activity reset = jobs.shell.Ui.shown();
        // Reset rebuilds the activity once more, this time out of night mode.
        assertTrue(reset != dark && !night(reset));
        assertFalse(reset.findViewById(R.id.dash_small_info_block).isShown());
        assertTrue(page(reset, 0) instanceof SettingsFragment);
    }

    static boolean night(Activity screen) {
        // Masks uiMode down to its night bits and compares them with the night value.
        return (screen.getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES;
    }

    /** The more tab's rows say what they open or do. */
    @Test
    public void moreTabRowsShowTheirWords() {
        Activity screen = ScreensTest.tab(R.id.dash_menu_more);
        String shown = texts(page(screen, 0).getView());
        // Fails if any row still shows text containing "Label item".
        assertFalse(shown, shown.contains("Label item"));
        // Each phrase must appear somewhere in the menu page's joined text.
        for (String words : new String[]{"App language", "Daily goal", "Appearance", "Lesson settings", "Reminders", "Help and support", "Video tutorials", "Reset progress", "Report a bug", "Promo code", "About"})
            assertTrue(words, shown.contains(words));
    }

    /** Row 4's general and advanced lists show their rows, and a row of each toggles its setting. */
    @Test
    public void row4ListsShowRowsThatCanBeTapped() {
        Activity screen = ScreensTest.tab(R.id.dash_menu_more);
        Ui.reveal(row(screen, R.string.labelItem4));
        Ui.tap(row(screen, R.string.labelItem4));
        for (int id : new int[]{R.id.generalSettingsList, R.id.advancedSettingsList}) {
            RecyclerView list = page(screen, 4).getView().findViewById(id);
            // Equal counts mean every item is bound as a child, with none left off screen.
            assertEquals(list.getAdapter().getItemCount(), list.getChildCount());
            // The list must reach at least to the bottom of its last child, so no row is clipped.
            assertTrue(list.getHeight() >= list.getChildAt(list.getChildCount() - 1).getBottom());
        }
        int chapter = AppPreferences.getSettingsForCurrentCourse(screen).getChapter();
        Ui.reveal(row(screen, R.string.chaptersTitle));
        Ui.tap(row(screen, R.string.chaptersTitle));
        // The chapter flips between two values: 1 becomes 0, and any other value becomes 1.
        assertEquals(chapter == 1 ? 0 : 1, AppPreferences.getSettingsForCurrentCourse(screen).getChapter());
        int display = AppPreferences.getSettingsForCurrentCourse(screen).getDisplayMode();
        Ui.reveal(row(screen, R.string.displayModeTitle));
        Ui.tap(row(screen, R.string.displayModeTitle));
        // Display mode follows the same rule: 1 becomes 0, and any other value becomes 1.
        assertEquals(display == 1 ? 0 : 1, AppPreferences.getSettingsForCurrentCourse(screen).getDisplayMode());
    }

    /** The language and reset dialogs, by their words: "cancel" keeps the app language and the settings; "reset" resets them. */
    @Test
    public void languageAndResetDialogsRunTheTappedWord() {
        Activity screen = ScreensTest.tab(R.id.dash_menu_more);
        int language = AppUtils.getLanguageId(screen);
        jobs.shell.Ui.reveal(row(screen, R.string.labelItem8));
        jobs.shell.Ui.tap(row(screen, R.string.labelItem8));
        LanguageSelectFragment languages = (LanguageSelectFragment) page(screen, 8);
        int other = 0;
        while (((model3.LessonItem) languages.languageItems.get(other)).isActive()) other++;
        RecyclerView list = languages.getView().findViewById(R.id.languageList);
        jobs.shell.Ui.tap(list.findViewHolderForAdapterPosition(other).itemView.findViewById(R.id.settingsContainer));
        jobs.shell.Ui.tap(jobs.shell.Ui.dialogView(screen.getString(R.string.cancelButton)));
        // Cancel keeps the language id and leaves the same activity on screen, so no rebuild
        // happened.
        assertEquals(language, AppUtils.getLanguageId(screen));
        assertTrue(jobs.shell.Ui.shown() == screen);
        jobs.shell.Ui.tap(languages.getView().findViewById(R.id.header_back_button));

        // Set so the two reset dialogs have a value to keep or clear.
        AppPreferences.setHandsFreeViewed(screen, true);
        jobs.shell.Ui.reveal(row(screen, R.string.labelItem14));
        jobs.shell.Ui.tap(row(screen, R.string.labelItem14));
        jobs.shell.Ui.tap(jobs.shell.Ui.dialogView(screen.getString(R.string.buttonResetCancel)));
        assertTrue(AppPreferences.isHandsFreeViewed(screen));
        // The row is still on screen from the cancelled attempt, so it is tapped without revealing
        // it again.
        jobs.shell.Ui.tap(row(screen, R.string.labelItem14));
        jobs.shell.Ui.tap(jobs.shell.Ui.dialogView(screen.getString(R.string.buttonReset)));
        // Only the reset button clears the flag that cancel kept.
        assertFalse(AppPreferences.isHandsFreeViewed(screen));
    }

    /** Row 4's general item opens the lesson settings' summary and its "More settings" page; that page's close leaves the learner on the summary, and back from there on the more tab's rows with the bottom bar, whose tabs take a finger. */
    @Test
    public void moreSettingsClosesBackToTheSummaryAndTheBar() {
        Activity screen = ScreensTest.tab(R.id.dash_menu_more);
        Ui.reveal(row(screen, R.string.labelItem4));
        Ui.tap(row(screen, R.string.labelItem4));
        Ui.tap(row(screen, R.string.generalItemTitle));
        // The general item opens the summary, tagged 35.
        Fragment summary = page(screen, 35);
        Ui.tap(summary.getView().findViewById(R.id.moreSettingsContainer));
        // The close button is looked up on the activity because the more-settings page is not
        // reached through a menu tag.
        Ui.tap(screen.findViewById(R.id.closeSettingsButton));
        Ui.tap(summary.getView().findViewById(R.id.backButton));
        // Each back step retraces one level: summary, then page 4, then the menu root.
        Ui.tap(page(screen, 4).getView().findViewById(R.id.header_back_button));
        assertTrue(page(screen, 0) instanceof SettingsFragment);
        Ui.tap(screen.findViewById(R.id.dash_menu_dashboard));
        // The dashboard tab's fragment becoming shown proves the bottom bar takes the tap after
        // this route.
        assertTrue(ScreensTest.tabFragment(screen, R.id.dash_menu_dashboard).getView().isShown());
    }
}
