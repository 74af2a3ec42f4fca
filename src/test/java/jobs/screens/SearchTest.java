/*
 * Opens the dashboard search for a new learner whose course databases are loaded, and checks the
 * word page. The tests read the SearchFragment's fields allWords, pendingWords and wordsAdapter
 * directly. They post FilterChangeEvent objects on the default EventBus to change the sort order
 * and the category filter, and wait for the results with await. Another test opens the filter
 * sheet. For each section whose chips sit on one or two rows, it checks that the toggle has no end
 * drawable. The helpers texts and sorted turn a word list into a failure message and test its
 * order.
 */
package jobs.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import app.search.SearchFragment;
import app.search.model.FilterChangeEvent;
import com.norvotix.R;
import java.util.ArrayList;
import java.util.List;
import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import jobs.shell.Ui;
import start.StartApp;
import words.WordItem;

/** Job 8: the search's word page lists the course's words; its sort order and filters change the list. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SearchTest {
    /**
     * Polls at most 100 times with 100 ms sleeps, so about ten seconds, settling the main looper
     * each time. It returns silently on timeout, so callers assert afterwards.
     */
    static void await(java.util.function.BooleanSupplier done) {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            SystemClock.sleep(100);
            StartApp.settle();
        }
    }

    /**
     * Joins the learn or native texts with '|' so that a failed order assertion prints the whole
     * list.
     */
    static String texts(List<WordItem> words, boolean learn) {
        StringBuilder out = new StringBuilder();
        for (WordItem w : words) out.append(learn ? w.getLearnText() : w.getNativeText()).append('|');
        return out.toString();
    }

    /**
     * Checks that neighbouring texts are in non-decreasing order, ignoring case. An empty or
     * one-word list counts as sorted.
     */
    static boolean sorted(List<WordItem> words, boolean learn) {
        for (int i = 1; i < words.size(); i++) {
            String a = learn ? words.get(i - 1).getLearnText() : words.get(i - 1).getNativeText();
            String b = learn ? words.get(i).getLearnText() : words.get(i).getNativeText();
            if (a.compareToIgnoreCase(b) > 0) return false;
        }
        return true;
    }

    @Test
    public void wordsSortedAndFiltered() throws Exception {
        Activity screen = new jobs.games.Learner().dashboard(); // a new learner, once the main screen has fetched the course's databases
        Ui.tap(screen.findViewById(R.id.dash_search_favorite));
        Fragment search = ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("fav_search_frag");
        SearchFragment page = null;
        // If several SearchFragment children exist, the last one found is kept; the assertion
        // message lists every child fragment in case none is found.
        for (Fragment f : search.getChildFragmentManager().getFragments()) if (f instanceof SearchFragment) page = (SearchFragment) f;
        final SearchFragment words = page;
        assertTrue(String.valueOf(search.getChildFragmentManager().getFragments()), words != null);
        // The words load asynchronously, so the test waits until the list is filled and the
        // adapter shows items.
        await(() -> words.allWords != null && !words.allWords.isEmpty() && words.wordsAdapter.getItemCount() > 0);
        StartApp.show(screen, "search-words");
        assertFalse(words.allWords.isEmpty());
        // A copy is taken so that the baseline keeps its size and order even if the fragment
        // replaces its lists later.
        ArrayList<WordItem> all = new ArrayList<>(words.allWords);
        assertEquals(all.size(), words.wordsAdapter.getItemCount());
        // By default the list is sorted by native text.
        assertTrue(texts(all, false), sorted(all, false));

        // This event keeps every word, which is why the wait below is for the full count. The
        // resulting list is sorted by learn text instead.
        EventBus.getDefault().post(new FilterChangeEvent(5, 2, 1, null));
        await(() -> words.pendingWords != null && words.pendingWords.size() == all.size());
        assertTrue(texts(words.pendingWords, true), sorted(words.pendingWords, true));

        // The category is taken from a word that is in the list, so the filter is sure to match at
        // least one word.
        int category = all.get(all.size() - 1).getCategoryId();
        int inCategory = 0;
        for (WordItem w : all) if (w.getCategoryId() == category) inCategory++;
        ArrayList<Integer> chosen = new ArrayList<>();
        chosen.add(category);
        // Clearing the field makes the wait below see the new filter's result and not the previous
        // list.
        words.pendingWords = null;
        EventBus.getDefault().post(new FilterChangeEvent(1, 2, 4, chosen));
        await(() -> words.pendingWords != null);
        assertEquals(inCategory, words.pendingWords.size());
        for (WordItem w : words.pendingWords) assertEquals(category, w.getCategoryId());
        // The adapter shows only the filtered words, not just the pending list.
        assertEquals(inCategory, words.wordsAdapter.getItemCount());
    }

    /** The word page's filters: a section whose chips sit on one or two rows shows no arrow to unfold more. */
    @Test
    public void filterSectionOnTwoRowsHasNothingToUnfold() throws Exception {
        Activity screen = new jobs.games.Learner().dashboard();
        Ui.tap(screen.findViewById(R.id.dash_search_favorite));
        await(() -> screen.findViewById(R.id.count_label).isShown());
        Ui.tap(screen.findViewById(R.id.count_label));
        ViewGroup sections = screen.findViewById(R.id.filterSections);
        int checked = 0;
        for (int s = 0; s < sections.getChildCount(); s++) {
            ViewGroup chips = sections.getChildAt(s).findViewById(R.id.sectionFlow);
            java.util.TreeSet<Float> rows = new java.util.TreeSet<>();
            // The distinct y positions of a section's chips give its rows. A section without a
            // chip container ends up with no rows and is skipped.
            for (int c = 0; chips != null && c < chips.getChildCount(); c++) rows.add(chips.getChildAt(c).getY());
            if (rows.isEmpty() || rows.size() > 2) continue;
            TextView toggle = sections.getChildAt(s).findViewById(R.id.sectionToggle);
            // getCompoundDrawables returns left, top, right and bottom, so index 2 is the arrow
            // shown at the end of the toggle.
            assertEquals(chips.getChildCount() + " chips on " + rows, null, toggle.getCompoundDrawables()[2]);
            checked++;
        }
        // At least one section must have been checked; otherwise the loop could pass without
        // testing anything.
        assertTrue(checked > 0);
    }
}
