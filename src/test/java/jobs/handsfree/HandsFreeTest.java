package jobs.handsfree;

import static org.junit.Assert.assertEquals;
import static jobs.content.ForgettingCurveTest.answerAll;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.media.MediaBrowserServiceCompat;
import app.download.DownloadFragment;
import app.endgame2.VocabularyFragmentBase;
import app.lesson.settings.DetailFragment;
import app.lesson.settings.HandsFreeMainFragment;
import app.lesson.settings.MenuFragment;
import app.lesson.settings.ModeOptionsFragment;
import app.lesson.settings.PlaybackModeFragment;
import app.lesson.settings.SettingsSummaryFragment;
import app.lesson.settings.SpeedSettingsFragment;
import app.model3.GameItem;
import app.model3.GameItemsContainer;
import app.tutorial.TutorialOverlay;
import com.google.firebase.auth.FirebaseAuth;
import com.norvotix.R;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.MediaPlayerService;
import dashboard.tools.ToolsPagerFragment;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import jobs.content.CourseContentTest;
import jobs.games.Learner;
import jobs.lessons.SubscriberEndOfGameTest;
import jobs.shell.Ui;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import start.StartApp;

/**
 * Job 9 (hands-free lessons) and job 8's review page, for a subscriber: both are pages of the tools tab, which an
 * unpaid learner sees as the premium screen. A class of its own, since the app keeps subscription state in statics.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class HandsFreeTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Learner learner = new Learner();

    @After
    public void signOut() {
        FirebaseAuth.getInstance().signOut();
    }

    /** A finger tap on the view, then the lists load. */
    static void touch(View v) {
        Ui.tap(v);
        settle();
    }

    /** Settles the looper while lists inflate and load in the background. */
    static void settle() {
        for (int i = 0; i < 5; i++) { StartApp.settle(); LockSupport.parkNanos(100_000_000L); } // real time: the loads run on their own threads
    }

    static <T extends Fragment> T find(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** A subscriber, once the app has fetched course 53's content, who has had the lesson Food / Fruit and learnt words 3 (Fruit) and 5 (Drinks, of the same level 1), now opens the tools tab from the bottom navigation. */
    private FragmentActivity toolsTab() throws Exception {
        // The hand hint was seen before (its endless pulse would never let the looper settle here).
        AppPreferences.incrementTutorialCount(context, TutorialOverlay.STAGE_HAND, 2);
        SubscriberEndOfGameTest.subscribe(context);
        FragmentActivity screen = (FragmentActivity) StartApp.launch();
        Ui.tap(org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.resetSkillsButton)); // the level warning of the first start
        learner.wifi();
        learner.content(); // the main screen fetches the course's databases
        assertTrue(AppUtils.isSubscribed(screen));
        // The learner has had the lesson Food / Fruit, whose level (1) the lesson downloads. Words count as learnt ("mastered")
        // only once answered right in each words game, which the test puts in place rather than play up to eight games by taps.
        learner.tab(screen, 2);
        learner.open(screen, "Food");
        learner.lesson(screen, "Fruit").onBackPressed();
        answerAll(3, AppUtils.getTrueTimeMillis());
        answerAll(5, AppUtils.getTrueTimeMillis());
        Ui.scrollBackUp(screen.getWindow().getDecorView()); // the bottom tabs hide while the dashboard is scrolled down
        touch(screen.findViewById(R.id.dash_menu_tools));
        assertTrue(screen.getSupportFragmentManager().findFragmentByTag("dash_bottom_fragment_" + R.id.dash_menu_tools) instanceof ToolsPagerFragment);
        return screen;
    }

    /** The hands-free page of words (R.id.handsFreeWords) or phrases that the tools tab's menu opens, once its list has loaded. */
    private HandsFreeMainFragment handsFree(FragmentActivity screen, int row) {
        ToolsPagerFragment tools = (ToolsPagerFragment) screen.getSupportFragmentManager().findFragmentByTag("dash_bottom_fragment_" + R.id.dash_menu_tools);
        touch(tools.getView().findViewById(R.id.secondTabBlock));
        MenuFragment menu = find(tools.getChildFragmentManager(), MenuFragment.class);
        touch(menu.getView().findViewById(row));
        HandsFreeMainFragment handsFree = find(screen.getSupportFragmentManager(), HandsFreeMainFragment.class);
        for (int i = 0; i < 20 && handsFree.displayItems == null; i++) settle();
        return handsFree;
    }

    /** The words' hands-free settings page that a finger opens by the summary's container and sets by the row, once the screen is built again from its saved state (the phone turned, or the app came back after the system ended it). */
    private <T extends Fragment> T pageAfterRebuild(int container, Class<T> page, int row) throws Exception {
        FragmentActivity screen = toolsTab();
        touch(handsFree(screen, R.id.handsFreeWords).getView().findViewById(R.id.settingsButton));
        touch(find(screen.getSupportFragmentManager(), SettingsSummaryFragment.class).getView().findViewById(container));
        touch(find(screen.getSupportFragmentManager(), page).getView().findViewById(row));
        return find(((FragmentActivity) StartApp.rebuild(screen)).getSupportFragmentManager(), page);
    }

    /** The start button plays the chosen items: the first start shows the settings summary, whose start button starts the player, which first downloads what it lacks. */
    private wpActivity play(FragmentActivity screen, HandsFreeMainFragment handsFree) throws Exception {
        touch(handsFree.getView().findViewById(R.id.startButton));
        Object before = shadowOf(screen).peekNextStartedActivity();
        touch(find(screen.getSupportFragmentManager(), DetailFragment.class).getView().findViewById(R.id.startButton));
        learner.await(() -> shadowOf(screen).peekNextStartedActivity() != before, 150); // the words are fetched by a task before the player starts
        Intent lesson = shadowOf(screen).getNextStartedActivity();
        assertEquals(111, lesson.getIntExtra("reviewType", 0));
        // The system binds the media browser to the app's service: Robolectric binds only the service it is given.
        MediaPlayerService service = Robolectric.buildService(MediaPlayerService.class).create().get();
        shadowOf(screen.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(screen, MediaPlayerService.class),
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        wpActivity player = Robolectric.buildActivity(wpActivity.class, lesson).setup().get();
        assertTrue(learner.await(() -> !(Learner.shown(player) instanceof DownloadFragment), 150));
        return player;
    }

    /** Unattended, the player moves on to the page; its steps are posted on the main looper but checked against the wall clock, so the looper is moved no faster than real time. The looper time it took, in ms. */
    private static long untilPage(VocabularyFragmentBase played, int page) {
        long start = SystemClock.uptimeMillis();
        for (int i = 0; i < 400 && played.pageIndex < page; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            LockSupport.parkNanos(50_000_000L);
        }
        assertEquals(page, played.pageIndex);
        return SystemClock.uptimeMillis() - start;
    }

    /** A finger tap on the card of the row (topic or subtopic) with the title. */
    private static void pick(HandsFreeMainFragment handsFree, String title) {
        pick(handsFree, title, R.id.cardView);
    }

    /** A finger tap on the view (id) of the row with the title, once a finger has dragged the list to show it. */
    private static void pick(HandsFreeMainFragment handsFree, String title, int id) {
        View row = Learner.find(handsFree.getView(), title);
        while (row.findViewById(id) == null) row = (View) row.getParent();
        Ui.reveal(row.findViewById(id));
        touch(row.findViewById(id));
    }

    /** Job 9: hands-free from the tools tab's menu lists the words; the filter chosen in its settings is stored and narrows the list to the learnt words, which the player then plays one after the other, with its playback notification. */
    @Test
    public void handsFreeLessonPlaysTheFilteredWords() throws Exception {
        FragmentActivity screen = toolsTab();
        FragmentManager fm = screen.getSupportFragmentManager();
        View nav = screen.findViewById(R.id.dash_bottom_navigation);
        HandsFreeMainFragment handsFree = handsFree(screen, R.id.handsFreeWords);
        assertEquals(2, handsFree.appId);
        assertEquals(nav.getHeight(), nav.getTranslationY(), 0.5f);
        assertEquals(View.VISIBLE, handsFree.getView().findViewById(R.id.contentLayout).getVisibility());
        assertTrue(words(handsFree) > 2); // the level's words

        // Settings: the filter "mastered" (the learnt words).
        touch(handsFree.getView().findViewById(R.id.settingsButton));
        SettingsSummaryFragment settings = find(fm, SettingsSummaryFragment.class);
        touch(settings.getView().findViewById(R.id.filterContainer));
        ModeOptionsFragment modes = find(fm, ModeOptionsFragment.class);
        touch(modes.getView().findViewById(R.id.thirdFilterRow));
        assertEquals(3, AppPreferences.getHandsFreeFilter(screen, AppUtils.getStoredLanguageId(screen), 2));
        assertTrue(((CheckBox) modes.getView().findViewById(R.id.thirdFilterCheck)).isChecked());
        // Back from the filters: the list is rebuilt with the stored filter.
        touch(modes.getView().findViewById(R.id.backButton));
        assertEquals(2, words(handsFree));
        touch(settings.getView().findViewById(R.id.closeButton)); // the settings, redrawn on top, close
        touch(handsFree.selectAllCheckBox);
        assertEquals("[3, 5]", sorted(Arrays.asList(handsFree.getSelectedWords())));

        wpActivity player = play(screen, handsFree);
        ArrayList<GameItem> words = ((GameItemsContainer) player.getIntent().getParcelableExtra("listWordsID")).getItems();
        assertEquals(2, words.size());
        // It first downloaded the words' sounds in the app language, which it speaks as the translations.
        assertTrue(new File(context.getFilesDir(), "SoundsDirectory/w_80/5.zip").exists());
        VocabularyFragmentBase played = (VocabularyFragmentBase) player.getSupportFragmentManager().findFragmentById(R.id.holderWp);
        assertTrue(played.handsFree);
        // Unattended, the player moves on to the next word, and each word played counts as seen.
        untilPage(played, 1);
        // Its playback notification, with the course's image and its buttons: the second and last word has no next.
        Notification shown = shadowOf(player.getSystemService(NotificationManager.class)).getNotification(576);
        assertTrue(shown.extras.containsKey(Notification.EXTRA_LARGE_ICON));
        StringBuilder buttons = new StringBuilder();
        for (Notification.Action a : shown.actions) buttons.append(a.title).append(a.actionIntent != null ? " " : "(off) ");
        assertEquals("Previous Pause Stop Next(off) ", buttons.toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        ArrayList<Integer> seen = new ArrayList<>();
        for (Object r : player.gameResultSession) seen.add(((app.model3.LessonRecord) r).getWrongCount());
        assertEquals("[3, 5]", sorted(seen));
    }

    /** Job 9: the hands-free list of words shows on the screen, where the learner opens the topic Food and picks its subtopics one by one, Fruit by its card and Drinks by its tick box; the player plays their words. */
    @Test
    public void handsFreeWordsOfTopicsPickedOneByOne() throws Exception {
        FragmentActivity screen = toolsTab();
        HandsFreeMainFragment handsFree = handsFree(screen, R.id.handsFreeWords);
        Rect shown = new Rect();
        assertTrue(handsFree.recyclerView.getGlobalVisibleRect(shown));
        assertEquals(screen.getWindow().getDecorView().getWidth(), shown.width());
        pick(handsFree, "Food"); // opens its subtopics
        pick(handsFree, "Fruit");
        assertEquals("[1, 2, 3, 4]", sorted(Arrays.asList(handsFree.getSelectedWords())));
        pick(handsFree, "Drinks", R.id.subtopicCheckBox); // its tick box picks it as its card does
        assertEquals("[1, 2, 3, 4, 5, 6, 7, 8]", sorted(Arrays.asList(handsFree.getSelectedWords())));

        wpActivity player = play(screen, handsFree);
        VocabularyFragmentBase played = (VocabularyFragmentBase) player.getSupportFragmentManager().findFragmentById(R.id.holderWp);
        assertEquals(8, played.vocabularyItems.size());
        untilPage(played, 1);
    }

    /** Job 9: phrases hands-free: the player downloads the phrases' sounds in the app language and in the course language itself, then plays them. */
    @Test
    public void handsFreePhrasesPlayAfterTheirDownload() throws Exception {
        FragmentActivity screen = toolsTab();
        HandsFreeMainFragment handsFree = handsFree(screen, R.id.handsFreePhrases);
        assertEquals(3, handsFree.appId);
        touch(handsFree.selectAllCheckBox);
        assertTrue(handsFree.getSelectedWords().length > 1);

        wpActivity player = play(screen, handsFree);
        assertTrue(new File(context.getFilesDir(), "SoundsDirectory/p_80/1.zip").exists());
        // and those of the course language, which no phrases lesson fetched before; the player finds each phrase's sound
        for (Object phrase : ((GameItemsContainer) player.getIntent().getParcelableExtra("listWordsID")).getItems()) {
            android.net.Uri sound = achievements.MediaFiles.getAudioUri(context, 53, 3, null, ((GameItem) phrase).getSoundId());
            assertTrue(phrase + "", sound != null && new File(sound.getPath()).exists());
        }
        VocabularyFragmentBase played = (VocabularyFragmentBase) player.getSupportFragmentManager().findFragmentById(R.id.holderWp);
        assertTrue(played.handsFree);
        untilPage(played, 1);
    }

    /** Job 9: the screen is built again from its saved state (the phone turned, or the app came back after the system ended it) while the settings' filter page is open: the page is still on it, for the words' filters, with the filter a finger chose ticked. */
    @Test
    public void theFilterPageStaysWhenTheScreenIsBuiltAgain() throws Exception {
        ModeOptionsFragment modes = pageAfterRebuild(R.id.filterContainer, ModeOptionsFragment.class, R.id.thirdFilterRow);
        assertEquals(2, modes.mode);
        assertTrue(((CheckBox) modes.getView().findViewById(R.id.thirdFilterCheck)).isChecked());
        StartApp.endScreens(); // the rebuilt screen ends with the test
    }

    /** Job 9: the settings' pause page, its bar taken to the end (10.5 s), makes the player's pages come slower than at the 2 s the pause starts at. */
    @Test
    public void aLongerPauseSlowsThePages() throws Exception {
        FragmentActivity screen = toolsTab();
        FragmentManager fm = screen.getSupportFragmentManager();
        HandsFreeMainFragment handsFree = handsFree(screen, R.id.handsFreeWords);
        touch(handsFree.getView().findViewById(R.id.settingsButton));
        touch(find(fm, SettingsSummaryFragment.class).getView().findViewById(R.id.pauseContainer));
        SpeedSettingsFragment pause = find(fm, SpeedSettingsFragment.class);
        SeekBar bar = pause.getView().findViewById(R.id.pauseSeekBar);
        assertTrue(bar.getHeight() > 0);
        Ui.tapAt(bar, bar.getWidth() - 1, bar.getHeight() / 2f); // its right end
        settle();
        assertEquals("10.5", ((TextView) pause.getView().findViewById(R.id.pauseLabel)).getText().toString().replaceAll("[^0-9.]", ""));
        touch(pause.getView().findViewById(R.id.backButton));
        touch(find(fm, SettingsSummaryFragment.class).getView().findViewById(R.id.closeButton)); // the settings, redrawn on top, close
        touch(handsFree.selectAllCheckBox);

        VocabularyFragmentBase played = (VocabularyFragmentBase) play(screen, handsFree).getSupportFragmentManager().findFragmentById(R.id.holderWp);
        untilPage(played, 1);
        assertTrue(untilPage(played, 2) > 10_500); // about 3.1 s at 2 s
    }

    /** Job 9: the settings' more settings page (the lesson's settings): a finger on the seventh of its bar's ten steps stores 7. */
    @Test
    public void moreSettingsStoreTheTappedStep() throws Exception {
        FragmentActivity screen = toolsTab();
        FragmentManager fm = screen.getSupportFragmentManager();
        HandsFreeMainFragment handsFree = handsFree(screen, R.id.handsFreeWords);
        touch(handsFree.getView().findViewById(R.id.settingsButton));
        touch(find(fm, SettingsSummaryFragment.class).getView().findViewById(R.id.moreSettingsContainer));
        SeekBar bar = find(fm, app.lesson.settings.SettingsFragment.class).getView().findViewById(R.id.twinnedSeekBar);
        Ui.reveal(bar);
        float track = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        Ui.tapAt(bar, bar.getPaddingLeft() + track * 6 / 9, bar.getHeight() / 2f);
        assertEquals(7, AppPreferences.getGameSetting(screen, 2));
    }

    /** Job 8: the review page of the tools tab lists the words learnt today under the main vocabulary's times; they are reviewed in a words game. */
    @Test
    public void reviewOfTheWordsLearntToday() throws Exception {
        FragmentActivity screen = toolsTab();
        ToolsPagerFragment tools = (ToolsPagerFragment) screen.getSupportFragmentManager().findFragmentByTag("dash_bottom_fragment_" + R.id.dash_menu_tools);
        // The review page inflates its topic rows on a thread of its own, counts their words with a loader task and loads the list of times with one.
        learner.await(() -> tools.getView().findViewWithTag("review_topic_" + screen.getString(R.string.review_main_vocabulary)) != null, 150);
        View review = tools.getView().findViewWithTag("review_topic_" + screen.getString(R.string.review_main_vocabulary));
        View topic = (View) review.getParent();
        while (topic.findViewById(R.id.touch_area) == null) topic = (View) topic.getParent();
        Ui.reveal(topic.findViewById(R.id.touch_area));
        touch(topic.findViewById(R.id.touch_area));
        View times = topic.findViewWithTag("subtopic_3");
        learner.await(() -> screen.getString(R.string.review_main_vocabulary_count, "2").equals(((TextView) times.findViewById(R.id.subtopic_count)).getText().toString()), 150);
        assertEquals(screen.getString(R.string.review_main_vocabulary_count, "2"), ((TextView) times.findViewById(R.id.subtopic_count)).getText().toString());
        Ui.reveal(times.findViewById(R.id.touch_area));
        touch(times.findViewById(R.id.touch_area));
        app.fragment.TimeFragment list = find(screen.getSupportFragmentManager(), app.fragment.TimeFragment.class);
        learner.await(() -> !list.sections.isEmpty() && list.buttonLayout.getAlpha() == 1f, 150); // then its start button fades in
        app.data.Notice today = (app.data.Notice) list.sections.get(0);
        assertEquals(screen.getString(R.string.reviewDay), today.getTitle());
        assertEquals("[3, 5]", sorted(today.getTags()));
        Object before = shadowOf(screen).peekNextStartedActivity();
        touch(list.getView().findViewById(R.id.startButton)); // the review's words are fetched by a task before it starts
        learner.await(() -> shadowOf(screen).peekNextStartedActivity() != before, 150);
        Intent game, next = null;
        while ((game = shadowOf(screen).getNextStartedActivity()) != null) if (game.getComponent().getClassName().endsWith(".wpActivity")) next = game;
        game = next;
        assertEquals(2, game.getIntExtra("reviewAppID", 0));
        // One word a review by default, one of today's.
        ArrayList<?> words = ((GameItemsContainer) game.getParcelableExtra("listWordsID")).getItems();
        assertEquals(1, words.size());
        assertTrue(today.getTags().contains(String.valueOf(((GameItem) words.get(0)).getProgressId())));
    }

    private static int words(HandsFreeMainFragment handsFree) {
        int n = 0;
        for (app.data.Quiz topic : handsFree.displayItems) n += topic.getTotal();
        return n;
    }

    private static String sorted(List<?> ids) {
        Object[] a = ids.toArray();
        Arrays.sort(a, (x, y) -> Integer.parseInt(String.valueOf(x)) - Integer.parseInt(String.valueOf(y)));
        return Arrays.toString(a);
    }

    /** Job 9: the screen is built again from its saved state while the settings' playback order page is open: the page is still on it, for the words, with the order a finger chose ticked. */
    @Test
    public void theOrderPageStaysWhenTheScreenIsBuiltAgain() throws Exception {
        PlaybackModeFragment order = pageAfterRebuild(R.id.orderContainer, PlaybackModeFragment.class, R.id.secondOptionRow);
        assertEquals(2, order.mode);
        assertTrue(((CheckBox) order.getView().findViewById(R.id.secondOptionCheck)).isChecked());
        StartApp.endScreens(); // the rebuilt screen ends with the test
    }
}
