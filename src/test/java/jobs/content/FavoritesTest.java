package jobs.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import app.course.CourseItemRepository;
import app.database.FavoritesDatabase;
import com.google.firebase.auth.FirebaseAuth;
import com.norvotix.R;
import java.util.ArrayList;
import java.util.List;
import jobs.shell.Ui;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import start.StartApp;

/**
 * Job 8 for a subscriber, from the start by taps: a typed search lists its results on screen; found words go into
 * the favourites, one is grouped under a new name that shows, another removed. A class of its own, since the app
 * keeps subscription state in statics.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class FavoritesTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final CourseContentTest content = new CourseContentTest();

    @After
    public void signOut() {
        StartApp.endScreens(); // else the next test's subscription rebuilds this test's screens too
        FirebaseAuth.getInstance().signOut();
    }

    @Test
    public void searchedWordsAreAddedGroupedUnderANameAndRemoved() throws Exception {
        // The typed query lists the words it matches, on screen.
        Activity screen = searchAsSubscriber();
        Fragment searchScreen = ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("fav_search_frag");
        RecyclerView results = screen.findViewById(R.id.list_fragment_search_results);
        // The words load on a thread of their own and the query runs on the app's task thread: the list shows the matches once both are back.
        app.search.SearchFragment words = awaitResults(searchScreen, results);
        assertTrue(results.getHeight() > 0 && results.getChildCount() > 1);
        for (int i = 0; i < results.getChildCount(); i++) {
            View row = results.getChildAt(i);
            assertTrue((text(row, R.id.suggestion_word_top) + text(row, R.id.item_translation_bottom)).contains("a"));
        }
        assertTrue(results.getAdapter().getItemCount() < words.allWords.size());
        // A tap opens a row; its check adds the word to the favourites.
        for (int i = 0; i < 2; i++) favourite(results.getChildAt(i));
        Ui.tap(searchScreen.getView().findViewById(R.id.back_button));

        // The favourites page of the tools tab lists the learner's list with its two words; a tap opens it.
        View list = openFirstList(screen);
        assertEquals(app.getString(R.string.favoritesGroupName), text(((RecyclerView) screen.findViewById(R.id.favoritesList)).getChildAt(0), R.id.titleText));
        RecyclerView rows = list.findViewById(R.id.frameList);
        assertEquals(2, rows.getChildCount());

        // The menu's group mode: the first word, picked, goes into a new group named "Kitchen".
        option(list, R.string.closeTitle);
        Ui.tap(rows.getChildAt(0).findViewById(R.id.rootLayout));
        Ui.tap(list.findViewById(R.id.btBackText)); // the list's close, with a word picked, asks first; the left choice stays in the mode, the bottom bar hidden (the bottom buttons below take a finger)
        Ui.tap(Ui.dialogView(app.getString(R.string.leaveModeNegative)));
        groupPicked(screen, list, "Kitchen");
        assertEquals("[Kitchen, ]", titles(rows).toString());
        assertEquals(app.getString(R.string.itemCountOne, "1"), text(rows.getChildAt(0), R.id.countText));

        // The menu's delete mode: the other word, picked, is removed once confirmed.
        option(list, R.string.copyTitle);
        Ui.tap(rows.getChildAt(1).findViewById(R.id.rootLayout));
        Ui.tap(list.findViewById(R.id.actionHeader));
        Ui.tap(Ui.dialogView(app.getString(R.string.deleteSelectedNegative))); // the closing word keeps it
        assertEquals("[Kitchen, ]", titles(rows).toString());
        Ui.tap(list.findViewById(R.id.actionHeader));
        Ui.tap((View) Ui.dialogView(app.getString(R.string.deleteSelectedPositive)).getParent());
        content.await(() -> false, 2);
        assertEquals("[Kitchen]", titles(rows).toString());
    }

    /** Opens the list's menu and taps the option with the title. */
    void option(View list, int title) {
        Ui.tap(list.findViewById(R.id.actionLayout));
        Ui.tap((View) Ui.dialogView(app.getString(title)).getParent());
    }

    /** A tap opens a found word's row; its check adds the word to the favourites. */
    static void favourite(View row) {
        Ui.reveal(row.findViewById(R.id.suggestion_top_lt)); // the opened row above may push it below the screen
        Ui.tap(row.findViewById(R.id.suggestion_top_lt));
        Ui.reveal(row.findViewById(R.id.suggestion_check_bottom_icon));
        Ui.tap(row.findViewById(R.id.suggestion_check_bottom_icon));
    }

    /** The tools tab's favourites page: a tap opens the learner's first list, whose page is returned. */
    View openFirstList(Activity screen) throws Exception {
        Ui.tap(screen.findViewById(R.id.dash_menu_tools));
        Ui.tap(((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("dash_bottom_fragment_" + R.id.dash_menu_tools).getView().findViewById(R.id.thirdTabBlock));
        Ui.tap(((RecyclerView) screen.findViewById(R.id.favoritesList)).getChildAt(0).findViewById(R.id.clickArea));
        content.await(() -> false, 4);
        return ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("fav_fragment_1").getView();
    }

    /** In group mode, the header moves the picked words into a new group with the name, made on the groups page. */
    void groupPicked(Activity screen, View list, String name) {
        Ui.tap(list.findViewById(R.id.actionHeader));
        View groups = ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("fav_group_fragment_1").getView();
        Ui.tap(groups.findViewById(R.id.addGroupButton));
        ((EditText) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.nameEditText)).setText(name);
        Ui.tap((View) Ui.dialogView(app.getString(android.R.string.ok)).getParent());
        Ui.tap(((RecyclerView) groups.findViewById(R.id.groupRecyclerView)).getChildAt(0));
        Ui.tap(((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("fav_group_fragment_2").getView().findViewById(R.id.groupButton));
    }

    private static List<String> titles(ViewGroup rows) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) out.add(rows.getChildAt(i).findViewById(R.id.titleText) == null ? "" : text(rows.getChildAt(i), R.id.titleText)); // a word's row has no title
        return out;
    }

    /** A new learner, onboarded, leaves and comes back on a later start with a subscription, then types "a" into the dashboard's search; the main screen is returned. */
    Activity searchAsSubscriber() throws Exception {
        return searchAsSubscriber(R.id.dash_menu_dashboard);
    }

    /** As above, the search opened from the toolbar over the bottom tab with the id. */
    Activity searchAsSubscriber(int tab) throws Exception {
        Activity first = jobs.onboarding.OnboardingTest.onboarded();
        assertTrue(content.await(() -> app.getDatabasePath("Words_53.db").exists() && app.getDatabasePath("Words_80.db").exists()));
        first.finish(); // the learner leaves, and signs in with a subscription on a later start
        StartApp.settle();
        jobs.lessons.SubscriberEndOfGameTest.subscribe(app);
        Activity screen = StartApp.launch();
        Ui.tap(org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.resetSkillsButton)); // the level warning of the first start
        content.await(() -> false, 10);
        if (tab != R.id.dash_menu_dashboard) Ui.tap(screen.findViewById(tab));
        Ui.tap(screen.findViewById(R.id.dash_search_favorite));
        ((EditText) ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("fav_search_frag").getView().findViewById(R.id.search_field)).setText("a");
        return screen;
    }

    /** The search's words page, once the list shows the typed query's matches. */
    app.search.SearchFragment awaitResults(Fragment searchScreen, RecyclerView results) throws Exception {
        app.search.SearchFragment words = (app.search.SearchFragment) ((search.LessonPagerAdapter) ((androidx.viewpager2.widget.ViewPager2) searchScreen.getView().findViewById(R.id.search_pager)).getAdapter()).pages.get(2);
        content.await(() -> words.allWords != null && results.getAdapter() != null && results.getAdapter().getItemCount() < words.allWords.size() && results.getChildCount() > 1);
        return words;
    }

    /**
     * The phrases tab lists the typed query's phrases, several on the phone's screen; a tap opens one, whose still-learning
     * switch stores the phrase as known, and a word's and a phrase's report open the report page over the search, which a
     * finger closes.
     */
    @Test
    public void foundPhrasesOpenAndResultsReportAMistake() throws Exception {
        Activity screen = searchAsSubscriber(R.id.dash_menu_you); // the you tab's page, under the search, has a tab bar of its own
        Fragment searchScreen = ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("fav_search_frag");
        RecyclerView words = screen.findViewById(R.id.list_fragment_search_results);
        awaitResults(searchScreen, words);
        Ui.tap(words.getChildAt(0).findViewById(R.id.suggestion_top_lt));
        reportsOverTheSearch(screen, words.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.suggestion_footer_lt));

        Ui.tap(searchScreen.getView().findViewById(R.id.thirdTabBlock));
        app.search.PhraseSearchFragment phrases = (app.search.PhraseSearchFragment) ((search.LessonPagerAdapter) ((androidx.viewpager2.widget.ViewPager2) searchScreen.getView().findViewById(R.id.search_pager)).getAdapter()).pages.get(3);
        RecyclerView results = phrases.recyclerView;
        content.await(() -> results.getAdapter() != null && results.getAdapter().getItemCount() < phrases.allPhrases.size() && results.getChildCount() > 3);
        android.graphics.Rect list = new android.graphics.Rect(), row = new android.graphics.Rect();
        results.getGlobalVisibleRect(list);
        for (int i = 0; i < 4; i++) {
            View shown = results.getChildAt(i);
            assertTrue(shown.getGlobalVisibleRect(row) && list.contains(row) && row.height() == shown.getHeight());
            assertTrue((text(shown, R.id.result_name) + text(shown, R.id.result_translation)).toLowerCase().contains("a"));
        }
        words.WordItem phrase = (words.WordItem) phrases.adapter.items.get(0);
        Ui.tap(results.getChildAt(0).findViewById(R.id.result_row));
        View open = results.findViewHolderForAdapterPosition(0).itemView; // the list binds the opened row anew
        Ui.reveal(open.findViewById(R.id.result_switch_layout));
        boolean learning = ((android.widget.CompoundButton) open.findViewById(R.id.result_switch)).isChecked();
        Ui.tap(open.findViewById(R.id.result_switch_layout));
        assertEquals(learning, com.norvotix.utils.AppUtils.isWordKnown(app, phrases.adapter.languageId, 3, phrase.getId()));
        reportsOverTheSearch(screen, open.findViewById(R.id.result_report_layout));
        assertTrue(results.isShown());
    }

    /** A query replaced by a longer one that doesn't extend it ("no", then "thank") lists the phrases of the new query. */
    @Test
    public void replacedQueryListsThePhrasesItMatches() throws Exception {
        Activity screen = searchAsSubscriber();
        Fragment searchScreen = ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("fav_search_frag");
        Ui.tap(searchScreen.getView().findViewById(R.id.thirdTabBlock));
        app.search.PhraseSearchFragment phrases = (app.search.PhraseSearchFragment) ((search.LessonPagerAdapter) ((androidx.viewpager2.widget.ViewPager2) searchScreen.getView().findViewById(R.id.search_pager)).getAdapter()).pages.get(3);
        EditText field = searchScreen.getView().findViewById(R.id.search_field);
        content.await(() -> phrases.adapter.items != null && !phrases.adapter.items.isEmpty());
        field.setText("no"); // "Buenas noches", "Buenos días"
        content.await(() -> phrases.adapter.items.size() == 2, 20);
        field.setText("thank");
        List<Object> thanks = phrasesNamed(phrases, "Gracias", "Muchas gracias");
        content.await(() -> thanks.equals(phrases.adapter.items), 20);
        assertEquals(thanks, phrases.adapter.items);
    }

    /** The loaded phrases whose texts contain one of the names, in the list's order. */
    private static List<Object> phrasesNamed(app.search.PhraseSearchFragment phrases, String... names) {
        List<Object> out = new ArrayList<>();
        for (Object item : phrases.allPhrases) {
            for (String name : names) if (((words.WordItem) item).title.contains(name)) { out.add(item); break; }
        }
        return out;
    }

    /** A tap on the row's report opens the report page's cards over the whole screen; its close brings the search back. */
    void reportsOverTheSearch(Activity screen, View report) {
        Ui.reveal(report);
        Ui.tap(report);
        androidx.fragment.app.FragmentManager search = ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("fav_search_frag").getChildFragmentManager();
        Fragment page = search.findFragmentByTag("rapportFragment");
        android.graphics.Rect shown = new android.graphics.Rect();
        assertTrue(page.getView().getGlobalVisibleRect(shown));
        assertEquals(new android.graphics.Rect(0, 0, screen.getWindow().getDecorView().getWidth(), screen.getWindow().getDecorView().getHeight()), shown);
        List<String> cards = new ArrayList<>();
        CourseContentTest.collect(page.getView().findViewById(R.id.listReport), cards);
        assertEquals(1, java.util.Collections.frequency(cards, app.getString(R.string.report_full_name))); // each card shows its texts once
        Ui.tap(page.getView().findViewById(R.id.imgExit));
        assertEquals(null, search.findFragmentByTag("rapportFragment"));
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The open list's add menu adds a phrase picked in the search's compact rows, and opens the words-per-session page over the list (the favourites tab, under the list, holds an overlayContainer too): a finger resets its value and closes it. The list's bottom button then takes a finger again (the bottom bar stays hidden), and its add-words adds a word picked in the search's compact rows. */
    @Test
    public void theListsSessionSizePageShowsOverTheList() throws Exception {
        Activity screen = searchAsSubscriber();
        Fragment searchScreen = ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("fav_search_frag");
        RecyclerView results = screen.findViewById(R.id.list_fragment_search_results);
        awaitResults(searchScreen, results); // the list shows all words until the typed query's matches replace them
        favourite(results.getChildAt(0));
        Ui.tap(searchScreen.getView().findViewById(R.id.back_button));
        openFirstList(screen);

        // The menu's add-phrases opens the search's phrases over the list, a row picks one, and the search's close adds it to the list.
        Ui.tap(screen.findViewById(R.id.btGroupEdit));
        Ui.tap((View) Ui.dialogView(app.getString(R.string.sortThirdTitle)).getParent());
        content.await(() -> false, 4);
        View phrase = ((RecyclerView) screen.findViewById(R.id.favoriteContainer).findViewById(R.id.recyclerView)).getChildAt(0);
        String picked = text(phrase, R.id.result_title);
        Ui.tap(phrase.findViewById(R.id.result_select_button));
        Ui.tap(screen.findViewById(R.id.floating_button));
        content.await(() -> false, 4);
        assertEquals(picked, text(((RecyclerView) screen.findViewById(R.id.frameList)).getChildAt(1), R.id.subtitleText));

        Ui.tap(screen.findViewById(R.id.btGroupEdit));
        Ui.tap((View) Ui.dialogView(app.getString(R.string.addGroupTitle)).getParent());
        View page = (View) screen.findViewById(R.id.btReset).getParent();
        Ui.tap(page.findViewById(R.id.btReset));
        assertEquals(text(page, R.id.tvMin), text(page, R.id.tvValue));
        Ui.tap(page.findViewById(R.id.btBackText));
        assertEquals(null, screen.findViewById(R.id.btReset));

        // The list's bottom button is still the finger's: its add-words opens the search's words in compact rows, whose select button picks one.
        Ui.tap(screen.findViewById(R.id.btGroupEdit));
        Ui.tap((View) Ui.dialogView(app.getString(R.string.sortSecondTitle)).getParent());
        content.await(() -> false, 4);
        View word = ((RecyclerView) screen.findViewById(R.id.favoriteContainer).findViewById(R.id.list_fragment_search_results)).getChildAt(0);
        picked = text(word, R.id.suggestion_subtitle_top);
        assertEquals(word.getHeight(), word.findViewById(R.id.suggestion_top_lt).getHeight()); // the row's views sit in one line, not stacked
        Ui.tap(word.findViewById(R.id.more_button));
        assertTrue(word.findViewById(R.id.more_button).isSelected());
        Ui.tap(screen.findViewById(R.id.floating_button));
        content.await(() -> false, 4);
        List<String> shown = new ArrayList<>();
        CourseContentTest.collect(screen.findViewById(R.id.frameList), shown);
        assertTrue(shown.contains(picked.substring(picked.indexOf(' ') + 1))); // the list shows the word without its article

        // The header's count menu: its edit row shares the open list, the services server makes its link and the share chooser opens.
        View list = screen.findViewById(R.id.frameList);
        while (list.findViewById(R.id.actionLayout) == null) list = (View) list.getParent();
        Ui.tap(list.findViewById(R.id.actionLayout));
        Ui.tap((View) Ui.dialogView(app.getString(R.string.editTitle)).getParent());
        android.content.Intent started = null;
        for (int i = 0; i < 100 && (started == null || !android.content.Intent.ACTION_CHOOSER.equals(started.getAction())); i++) {
            Thread.sleep(100); // the server answers on Volley's thread
            StartApp.settle();
            started = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals(android.content.Intent.ACTION_CHOOSER, started.getAction());
    }

    /**
     * A favourite answered right in a review moves to its next review cycle from its own row: a copy of the word in
     * another list, at another cycle, does not count, and an answer weeks after the step is due still moves it on.
     */
    @Test
    public void aFavouriteAnsweredRightMovesToItsNextReviewCycle() {
        com.norvotix.utils.AppPreferences.disableFirstApplicationStartUp(app);
        StartApp.launch();
        String table = "f_review_53";
        FavoritesDatabase.getInstance(app).createTableIfMissing(table);
        CourseItemRepository favourites = new CourseItemRepository(app, 53);
        long now = com.norvotix.utils.AppUtils.getTrueTimeMillis(), day = 86400000L;
        favourites.upsertLeaf(table, 53, 3, 7, 2, 1, 1, 3, now, 1); // the word in list 3: cycle 3, stepped today
        favourites.upsertLeaf(table, 53, 2, 7, 2, 1, 1, 1, now - 20 * day, 1); // in list 2: cycle 1, stepped 20 days ago
        favourites.recordAnswer(table, 2, 2, 7, true);
        assertEquals("2 3", cycle(table, 2, 7) + " " + cycle(table, 3, 7));
    }

    private int cycle(String table, int list, int word) {
        try (android.database.Cursor c = FavoritesDatabase.getInstance(app).database.rawQuery(
                "Select cycle from " + table + " where courseID = 53 and parentID = ? and itemID = ? and typeID = 2", new String[]{String.valueOf(list), String.valueOf(word)})) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /** The words-per-session page, opened from the add menu of the learner's list (still empty), shows the value a finger set on it when it opens again. */
    @Test
    public void theSessionSizePageShowsTheValueSetBefore() throws Exception {
        Activity screen = searchAsSubscriber();
        Ui.tap(((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("fav_search_frag").getView().findViewById(R.id.back_button));
        openFirstList(screen);
        Ui.tap(screen.findViewById(R.id.btGroupEdit));
        Ui.tap((View) Ui.dialogView(app.getString(R.string.addGroupTitle)).getParent());
        View page = (View) screen.findViewById(R.id.btReset).getParent();
        String first = text(page, R.id.tvValue);
        View bar = page.findViewById(R.id.sbValue);
        Ui.tapAt(bar, bar.getWidth() - 1, bar.getHeight() / 2f); // the bar's right end
        String set = text(page, R.id.tvValue);
        assertTrue(!set.equals(first));
        Ui.tap(page.findViewById(R.id.btBackText));
        Ui.tap(screen.findViewById(R.id.btGroupEdit));
        Ui.tap((View) Ui.dialogView(app.getString(R.string.addGroupTitle)).getParent());
        assertEquals(set, text((View) screen.findViewById(R.id.btReset).getParent(), R.id.tvValue));
    }
}
