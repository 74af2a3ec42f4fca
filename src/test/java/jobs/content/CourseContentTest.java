package jobs.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import app.courses.ui2.CoursesAdapter;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.FileDownloaderUtil;
import java.io.File;
import jobs.shell.Ui;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.LooperMode;
import start.StartApp;

/** Jobs 4 and 5: the course's content is fetched and unpacked, and the dashboard lists its topics, subtopics and progress. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class CourseContentTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    /** Idles the main looper (FileDownloader reports through delayed messages) and runs the services the app starts, as the system would. */
    public boolean await(BooleanSupplier done) throws Exception {
        return await(done, 150);
    }

    public boolean await(BooleanSupplier done, int steps) throws Exception {
        for (int i = 0; i < steps && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Intent started;
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                String name = started.getComponent().getClassName();
                ServiceController<? extends Service> service = services.get(name);
                if (service == null) {
                    services.put(name, service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), started).create());
                }
                service.withIntent(started).startCommand(0, 1);
            }
            Thread.sleep(50);
        }
        return done.getAsBoolean();
    }

    private Activity startWithCourse() throws Exception {
        AppPreferences.disableFirstApplicationStartUp(app);
        Activity screen = StartApp.launch();
        // The main screen fetches the databases of the course (53) and of the app language (80) a few seconds after it starts.
        assertTrue(await(() -> app.getDatabasePath("Words_53.db").exists() && app.getDatabasePath("Words_80.db").exists()
                && app.getDatabasePath("Phrases_53.db").exists() && app.getDatabasePath("Phrases_80.db").exists()));
        return screen;
    }

    @Test
    public void mainScreenFetchesCourseDatabasesAndUnpacksLevelSounds() throws Exception {
        Activity screen = startWithCourse();
        File level = new File(app.getFilesDir(), "SoundsDirectory/w_53");
        FileDownloaderUtil.getInstance(screen, false).startLevelDownload(2, 53, 1, 1);
        // Level 1 of the words holds the sounds 1..8; each lands as its own archive, the level archive is gone.
        assertTrue(await(() -> new File(level, "8.zip").exists()));
        for (int audio = 1; audio <= 8; audio++) assertTrue(new File(level, audio + ".zip").length() > 0);
        assertFalse(new File(level, "1.zip.zip").exists());
        assertFalse(new File(app.getFilesDir(), "SoundsDirectory/w_53.zip").exists());
        // Level 2 needs a subscribed user: nothing is fetched for a free one.
        FileDownloaderUtil.getInstance(screen, false).startLevelDownload(2, 53, 1, 2);
        await(() -> false, 20);
        assertFalse(new File(level, "9.zip").exists());
    }

    @Test
    public void dashboardListsTopicsWithSubtopicsAndWordCounts() throws Exception {
        startWithCourse();
        // A later start reads the content that the first one fetched.
        Activity screen = StartApp.launch();
        // The topics are read on the dashboard's own thread and their cards inflated on another; the list shows once they are in.
        await(() -> words(screen) != null && !words(screen).topicItems.isEmpty() && words(screen).contentLayout.getVisibility() == View.VISIBLE);
        dashboard.DashboardFragment words = null;
        for (Fragment f : all(((FragmentActivity) screen).getSupportFragmentManager().getFragments()))
            if (f instanceof dashboard.DashboardFragment && ((dashboard.DashboardFragment) f).appId == 2) words = (dashboard.DashboardFragment) f;
        assertEquals(1, words.topicItems.size());
        View topic = words.contentLayout.getChildAt(0);
        assertEquals(View.VISIBLE, words.contentLayout.getVisibility());
        assertEquals("Food", text(topic, com.norvotix.R.id.topicTitle));
        assertEquals("/8", text(topic, com.norvotix.R.id.rangeText));
        assertEquals("0", text(topic, com.norvotix.R.id.passedText));
        Ui.tap(screen.findViewById(com.norvotix.R.id.secondTabBlock)); // the words tab
        await(() -> false, 4);
        tapCard(topic);
        await(() -> false, 20);
        List<String> texts = new ArrayList<>();
        collect(topic, texts);
        assertTrue(texts.toString(), texts.contains("Fruit") && texts.contains("Drinks"));
        // The page chosen stays when the main screen comes back: the tab bar is rebuilt from the stored tab.
        androidx.viewpager2.widget.ViewPager2 pager = screen.findViewById(com.norvotix.R.id.dashboardPager);
        assertEquals(3, pager.getAdapter().getItemCount());
        pager.setCurrentItem(1, false);
        await(() -> false, 2);
        // The dashboard resumes, as when the learner comes back from a lesson.
        for (Fragment f : all(((FragmentActivity) screen).getSupportFragmentManager().getFragments()))
            if (f instanceof app.dashboard.DashboardFragment) f.onResume();
        await(() -> false, 4);
        assertEquals(1, pager.getCurrentItem());
    }

    /** Job 4 from the main screen: the first start's dashboard shows the word counts once the course databases arrive; the course menu's words block opens the level picker, which lists the course's levels, those not on the device locked. */
    @Test
    public void firstStartDashboardFillsAndLevelsArePickedFromTheCourseMenu() throws Exception {
        Activity screen = startWithCourse();
        await(() -> words(screen) != null && words(screen).contentLayout.getChildCount() > 0 && "/8".equals(text(words(screen).contentLayout.getChildAt(0), com.norvotix.R.id.rangeText)));
        assertEquals("/8", text(words(screen).contentLayout.getChildAt(0), com.norvotix.R.id.rangeText));
        Ui.tap(screen.findViewById(com.norvotix.R.id.dash_menu_change_language_layout));
        await(() -> false, 4);
        Fragment courses = ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("courses_main_fragment");
        Ui.tap(courses.getView().findViewById(com.norvotix.R.id.wordsBlock));
        await(() -> false, 4);
        // The words block opens the level picker on its words page.
        app.courses.ui.LevelsFragment2 levels = (app.courses.ui.LevelsFragment2) ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("courses_all_list_fragment");
        assertEquals(0, levels.viewPager.getCurrentItem());
        assertTrue(levels.viewPager.getHeight() > 0);
        // The download recorded the levels the device holds (LanguageDescriptors: 2 words levels in both languages), so the picker lists the course's levels.
        assertEquals(2, com.norvotix.utils.AppUtils.getLevel(app, 2, 53));
        assertEquals(2, com.norvotix.utils.AppUtils.getTranslationLevel(app, 2, 80));
        app.courses.ui.LevelsFragment page = null;
        for (Fragment f : levels.getChildFragmentManager().getFragments())
            if (f instanceof app.courses.ui.LevelsFragment && ((app.courses.ui.LevelsFragment) f).groupId == 2) page = (app.courses.ui.LevelsFragment) f;
        List<Integer> listed = new ArrayList<>();
        for (events2.LessonResult.LessonEntry e : page.adapter.groups.get(0).getEntries()) listed.add(e.getId());
        assertEquals("[1, 2]", listed.toString());
        androidx.recyclerview.widget.RecyclerView rows = (androidx.recyclerview.widget.RecyclerView) ((ViewGroup) page.getView().findViewById(com.norvotix.R.id.levels_list)).getChildAt(0);
        android.widget.CheckBox first = rows.getChildAt(0).findViewById(com.norvotix.R.id.levelCheckBox), second = rows.getChildAt(1).findViewById(com.norvotix.R.id.levelCheckBox);
        // Level 1 is the default level and shows checked; level 2 is not on the device, which a free learner sees locked, with no checkbox.
        assertTrue(first.isChecked());
        assertEquals(View.GONE, second.getVisibility());
        assertEquals(4, new app.progress.LevelStateStore(app).getLevelState(53, 2, 1, 2, false));
        // Its bar asks about the locked level: the decline leaves the picker; the accept closes the course pages onto the topics, which a finger reaches.
        Ui.tap(rows.getChildAt(1).findViewById(com.norvotix.R.id.levelBar));
        Ui.tap(Ui.dialogView(app.getString(com.norvotix.R.string.lockedLevelDecline)));
        assertTrue(levels.isVisible());
        Ui.tap(rows.getChildAt(1).findViewById(com.norvotix.R.id.levelBar));
        Ui.tap(Ui.dialogView(app.getString(com.norvotix.R.string.lockedLevelAccept)));
        assertFalse(levels.isAdded() || courses.isAdded());
        Ui.tap(screen.findViewById(com.norvotix.R.id.secondTabBlock));
        Ui.tap(words(screen).contentLayout.getChildAt(0).findViewById(com.norvotix.R.id.cardView));
    }

    /** Jobs 4 and 5 from the start, by taps: after onboarding, the phrases block opens the level picker on its phrases page with the levels' names; the learner keeps words level 1, plays a words lesson to its end, and the dashboard's progress moves; the next words lesson ends on the levels screen, which counts words; on mobile data a phrases lesson asks once, and downloads its level and opens once the learner says yes. */
    @Test
    public void levelsPickedLessonMovesDashboardAndDownloadsOverMobileData() throws Exception {
        org.robolectric.shadows.ShadowChoreographer.setPaused(true); // the games' hand hint pulses until tapped
        Activity screen = jobs.onboarding.OnboardingTest.onboarded();
        assertTrue(await(() -> words(screen) != null && words(screen).contentLayout.getChildCount() > 0
                && "/8".equals(text(words(screen).contentLayout.getChildAt(0), com.norvotix.R.id.rangeText))));
        Ui.tap(screen.findViewById(com.norvotix.R.id.dash_menu_change_language_layout));
        Fragment courses = ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("courses_main_fragment");
        Ui.tap(courses.getView().findViewById(com.norvotix.R.id.phrasesBlock));
        app.courses.ui.LevelsFragment2 levels = (app.courses.ui.LevelsFragment2) ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("courses_all_list_fragment");
        assertEquals(1, levels.viewPager.getCurrentItem());
        assertEquals("Words", text(levels.getView(), com.norvotix.R.id.left_tab_text));
        assertEquals("Phrases", text(levels.getView(), com.norvotix.R.id.right_tab_text));
        assertEquals("[Level 1, Level 2]", levelTitles(levels, 3).toString());
        Ui.tap(levels.getView().findViewById(com.norvotix.R.id.left_tab));
        assertEquals(0, levels.viewPager.getCurrentItem());
        assertEquals("[Level 1, Level 2]", levelTitles(levels, 2).toString());
        // Unticking the only level asks to keep one; closing the note ticks it again and stores it as chosen.
        Ui.tap(levelRows(levels, 2).getChildAt(0).findViewById(com.norvotix.R.id.levelCheckBox));
        Ui.tap(Ui.dialogView(app.getString(com.norvotix.R.string.minimumLevelsButton)));
        assertEquals("1", com.norvotix.utils.AppUtils.getLevelSelection(app, 2));
        Ui.tap(levels.getView().findViewById(com.norvotix.R.id.levels_close_button));
        Ui.tap(courses.getView().findViewById(com.norvotix.R.id.back_button));

        // Words tab, Food / Fruit: the presentation pages through the lesson's four words to the end screens; back leaves the game.
        Ui.tap(screen.findViewById(com.norvotix.R.id.secondTabBlock));
        Activity game = openLesson(screen, words(screen));
        assertTrue(shown(game) instanceof app.endgame2.VocabularyFragmentBase);
        for (int i = 0; i < 8 && shown(game) instanceof app.endgame2.VocabularyFragmentBase; i++) Ui.tap(game.findViewById(com.norvotix.R.id.next_page_button));
        assertFalse(shown(game) instanceof app.endgame2.VocabularyFragmentBase);
        // The lesson's end saves its answers on a task thread; the dashboard reads them as it comes back (a save that ends later shows only on its next return).
        com.norvotix.activities.baseGames.wpActivity lesson = (com.norvotix.activities.baseGames.wpActivity) game;
        await(() -> lesson.progressSaveState == 2);
        game.onBackPressed();
        start.StartApp.backTo(screen, game);
        // The bar animates from its old value, so the test waits for the animation's frames too.
        await(() -> "4".equals(text(words(screen).contentLayout.getChildAt(0), com.norvotix.R.id.passedText))
                && ((android.widget.ProgressBar) words(screen).contentLayout.getChildAt(0).findViewById(com.norvotix.R.id.progressIn)).getProgress() > 0);
        View topic = words(screen).contentLayout.getChildAt(0);
        assertEquals("4/8", text(topic, com.norvotix.R.id.passedText) + text(topic, com.norvotix.R.id.rangeText));
        assertTrue(((android.widget.ProgressBar) topic.findViewById(com.norvotix.R.id.progressIn)).getProgress() > 0);
        // Food / Drinks, the second words lesson, ends on the levels screen, which counts words; its close goes on to the results.
        openTopic(topic);
        tapCard(((ViewGroup) topic.findViewById(com.norvotix.R.id.subtopicsContainer)).getChildAt(1));
        game = start.StartApp.openStarted(screen);
        for (int i = 0; i < 8 && shown(game) instanceof app.endgame2.VocabularyFragmentBase; i++) Ui.tap(game.findViewById(com.norvotix.R.id.next_page_button));
        assertTrue(shown(game) instanceof app.endgame.EndGameLevelsFragment);
        assertEquals(app.getString(com.norvotix.R.string.endGameWordsTitle, String.valueOf(AppPreferences.getAvailableResource(app, "words"))), text(shown(game).getView(), com.norvotix.R.id.titleText));
        Ui.tap(shown(game).getView().findViewById(com.norvotix.R.id.closeLayout));
        assertTrue(shown(game) instanceof app.endgame2.EndGameFragment);
        game.onBackPressed();
        start.StartApp.backTo(screen, game);

        // On mobile data a phrases lesson asks once before it downloads its level; "yes", the left button, downloads it and opens the lesson.
        Ui.mobileData();
        Ui.tap(screen.findViewById(com.norvotix.R.id.thirdTabBlock));
        Activity phrases = openLesson(screen, page(screen, 3));
        assertEquals(1, asks());
        View yes = Ui.dialogView(app.getString(com.norvotix.R.string.mobileDownloadYes));
        assertEquals(com.norvotix.R.id.confirm_left_text, yes.getId());
        Ui.tap((View) yes.getParent());
        // The level archive lands unpacked: one archive a phrase.
        assertTrue(await(() -> new File(app.getFilesDir(), "SoundsDirectory/p_53/8.zip").length() > 0));
        assertTrue(await(() -> shown(phrases) instanceof app.endgame2.VocabularyFragmentBase, 10));
        assertEquals(0, asks());
    }

    /** Job 4 on mobile data, from the start by taps: a new learner's first words lesson asks once before it downloads its level; "yes" downloads the level's sounds and opens the lesson. */
    @Test
    public void wordsLessonOnMobileDataAsksOnceThenOpensWithItsSounds() throws Exception {
        org.robolectric.shadows.ShadowChoreographer.setPaused(true); // the games' hand hint pulses until tapped
        Activity screen = jobs.onboarding.OnboardingTest.onboarded();
        assertTrue(await(() -> words(screen) != null && words(screen).contentLayout.getChildCount() > 0));
        Ui.mobileData();
        Ui.tap(screen.findViewById(com.norvotix.R.id.secondTabBlock));
        Activity lesson = openLesson(screen, words(screen));
        assertEquals(1, asks());
        Ui.tap((View) Ui.dialogView(app.getString(com.norvotix.R.string.mobileDownloadYes)).getParent());
        assertTrue(await(() -> shown(lesson) instanceof app.endgame2.VocabularyFragmentBase));
        assertEquals(0, asks());
        assertTrue(new File(app.getFilesDir(), "SoundsDirectory/w_53/1.zip").exists());
    }

    /** The mobile-data questions that show. */
    private int asks() {
        int shown = 0;
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            View yes = dialog.isShowing() ? dialog.findViewById(com.norvotix.R.id.confirm_left_text) : null;
            if (yes instanceof TextView && app.getString(com.norvotix.R.string.mobileDownloadYes).equals(((TextView) yes).getText().toString())) shown++;
        }
        return shown;
    }

    /** Opens the first subtopic of the page's first topic; the lesson's activity comes to the front. */
    private Activity openLesson(Activity screen, dashboard.DashboardFragment page) throws Exception {
        await(() -> false, 4); // the pager scrolls to the page that its tab opened
        View topic = page.contentLayout.getChildAt(0);
        openTopic(topic);
        tapCard(((ViewGroup) topic.findViewById(com.norvotix.R.id.subtopicsHolder)).getChildAt(0));
        return start.StartApp.openStarted(screen);
    }

    private static Fragment shown(Activity game) {
        return ((FragmentActivity) game).getSupportFragmentManager().findFragmentById(com.norvotix.R.id.holderWp);
    }

    /** A finger opens the topic's subtopics unless they are opening or open (the dashboard opens the first topic itself on its first build, and a tap would close it); they open in an animation. */
    private void openTopic(View topic) throws Exception {
        View opening = topic.findViewById(com.norvotix.R.id.expandableView);
        if (!(opening instanceof app.expand.ExpandableView && ((app.expand.ExpandableView) opening).isExpanded())) tapCard(topic);
        await(() -> {
            View rows = topic.findViewById(com.norvotix.R.id.subtopicsContainer);
            return rows != null && rows.getHeight() > 0 && topic.findViewById(com.norvotix.R.id.subtopicsHolder).getHeight() >= rows.getHeight();
        }, 20);
    }

    /** A finger tap on the row's card, once the dashboard shows it. */
    private static void tapCard(View row) {
        Ui.reveal(row.findViewById(com.norvotix.R.id.cardView));
        Ui.tap(row.findViewById(com.norvotix.R.id.cardView));
    }

    /** The rows of the level picker's page of the type (2 words, 3 phrases). */
    private static ViewGroup levelRows(app.courses.ui.LevelsFragment2 levels, int type) {
        for (Fragment f : levels.getChildFragmentManager().getFragments())
            if (f instanceof app.courses.ui.LevelsFragment && ((app.courses.ui.LevelsFragment) f).groupId == type)
                return (ViewGroup) ((ViewGroup) f.getView().findViewById(com.norvotix.R.id.levels_list)).getChildAt(0);
        return null;
    }

    private static List<String> levelTitles(app.courses.ui.LevelsFragment2 levels, int type) {
        List<String> titles = new ArrayList<>();
        ViewGroup rows = levelRows(levels, type);
        for (int i = 0; i < rows.getChildCount(); i++) titles.add(text(rows.getChildAt(i), com.norvotix.R.id.levelTitle));
        return titles;
    }

    private static dashboard.DashboardFragment words(Activity screen) {
        return page(screen, 2);
    }

    private static dashboard.DashboardFragment page(Activity screen, int type) {
        for (Fragment f : all(((FragmentActivity) screen).getSupportFragmentManager().getFragments()))
            if (f instanceof dashboard.DashboardFragment && ((dashboard.DashboardFragment) f).appId == type) return (dashboard.DashboardFragment) f;
        return null;
    }

    private static List<Fragment> all(List<Fragment> fragments) {
        List<Fragment> out = new ArrayList<>();
        for (Fragment f : fragments) {
            out.add(f);
            out.addAll(all(f.getChildFragmentManager().getFragments()));
        }
        return out;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void collect(View view, List<String> texts) {
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
    }

    /** Job 4 from the main screen by taps, once the you tab was shown (its page holds a fragment_container too): the course menu's banner lists the courses to add over the menu, and a tap on one makes it the current course. */
    @Test
    public void aCourseIsAddedFromTheCourseMenu() throws Exception {
        Activity screen = startWithCourse();
        Ui.tap(screen.findViewById(com.norvotix.R.id.dash_menu_you));
        Ui.tap(screen.findViewById(com.norvotix.R.id.dash_menu_change_language_layout));
        Ui.tap(((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("courses_main_fragment").getView().findViewById(com.norvotix.R.id.add_course_layout));
        Fragment list = ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("courses_all_list_fragment");
        View first = ((ViewGroup) list.getView().findViewById(com.norvotix.R.id.courses_list_view)).getChildAt(0);
        assertEquals("Afrikaans (South Africa)", text(first, com.norvotix.R.id.course_name));
        Ui.tap(first);
        assertEquals(1, new app.progress.CourseRepository(app).getCurrentCourseId());
        assertFalse(list.isAdded());
    }

    /** A deleted course's reset wipes its own alphabet only: deleting course 5 leaves course 53's alphabet database on the device. */
    @Test
    public void aDeletedCoursesResetKeepsAnotherCoursesAlphabet() throws Exception {
        AppPreferences.disableFirstApplicationStartUp(app);
        Activity screen = StartApp.launch();
        File own = app.getDatabasePath("FEL_Alphabet_Android_5.db"), other = app.getDatabasePath("FEL_Alphabet_Android_53.db");
        own.getParentFile().mkdirs();
        own.createNewFile();
        other.createNewFile();
        new CoursesAdapter(screen, AppPreferences.getSettingsForCurrentCourse(screen)).resetLanguageProgress(screen, 5);
        assertFalse(own.exists());
        assertTrue(other.exists());
        StartApp.endScreens(); // the start's fetches stop: else they arrive in the next test's app
    }
}
