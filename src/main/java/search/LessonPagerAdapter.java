package search;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import android.util.SparseArray;

import java.util.ArrayList;

import app.search.PhraseSearchFragment;
import app.search.SearchFragment;
import app.search.WordListFragment;

/**
 * The search pager: one page per type in the list, 2 the word search and 3 the phrase search. Opened
 * standalone (picking items for favourites) each page starts with the items already chosen.
 */
public class LessonPagerAdapter extends FragmentStateAdapter {
    public final ArrayList types;
    public final boolean standalone;
    public final ArrayList wordItems, phraseItems;
    /** The pages made so far, by type. */
    public final SparseArray<WordListFragment> pages = new SparseArray<>();

    public LessonPagerAdapter(FragmentActivity activity, FragmentManager fragmentManager, ArrayList types, boolean standalone,
                              ArrayList wordItems, ArrayList phraseItems, Lifecycle lifecycle) {
        super(fragmentManager, lifecycle);
        this.types = types;
        this.standalone = standalone;
        this.wordItems = wordItems;
        this.phraseItems = phraseItems;
    }

    @Override
    public Fragment createFragment(int position) {
        boolean words = (int) types.get(position) == 2;
        WordListFragment fragment = words ? new SearchFragment() : new PhraseSearchFragment();
        fragment.setSearchEnabled(standalone);
        fragment.setFilterItems(words ? wordItems : phraseItems);
        pages.put(words ? 2 : 3, fragment);
        return fragment;
    }

    /** The page (1-based) the pager came to rest on refreshes its list. */
    public void onPageSettled(int page) {
        if (page < 1 || page > types.size()) return;
        WordListFragment fragment = pages.get((int) types.get(page - 1));
        if (fragment instanceof SearchFragment) ((SearchFragment) fragment).refreshItems();
        else if (fragment instanceof PhraseSearchFragment) ((PhraseSearchFragment) fragment).refreshItems();
    }

    /** Closing the search hands the items picked on each page to the listener of the search screen. */
    public void onClose() {
        if (pages.get(2) instanceof SearchFragment) ((SearchFragment) pages.get(2)).publishSelectedWords();
        if (pages.get(3) instanceof PhraseSearchFragment) ((PhraseSearchFragment) pages.get(3)).publishSelection();
    }

    /** Whether the page of the type (2 words, 3 phrases) is there, so its filters can be opened. */
    public boolean hasTabItems(int type) {
        return pages.get(type) != null;
    }

    /** The number of filters in use on the page of the type. */
    public int getTabItemCount(int type) {
        return pages.get(type) != null ? pages.get(type).countSelected(type) : 0;
    }

    /** Opens the filters of the page of the type. */
    public void showTabItems(int type) {
        if (pages.get(type) != null) pages.get(type).showFilterFragment(type);
    }

    public void release() {
        pages.clear();
    }

    @Override
    public int getItemCount() {
        return types.size();
    }
}
