/*
 * Feeds a ViewPager2 from a mutable list of GameItem. createFragment packs the item, its position
 * and the hands-free flag into the page's arguments. getItemId and containsItem tie each page to
 * its item's progress id, and removeItem deletes by equals and notifies the pager of that single
 * position.
 */
package adapters;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import app.endgame2.WordPracticeFragment;
import app.model3.GameItem;

import java.util.ArrayList;

/**
 * The pages of the vocabulary game: one WordPracticeFragment per word or phrase. Pages are keyed
 * by progress id, so a word removed once it is known drops its page.
 */
public class VocabularyPagerAdapter extends FragmentStateAdapter {
    public final ArrayList<GameItem> items;
    public final boolean shuffled, handsFree;

    public VocabularyPagerAdapter(FragmentActivity activity, ArrayList<GameItem> items, boolean shuffled, boolean handsFree) {
        super(activity);
        this.items = items;
        this.shuffled = shuffled;
        this.handsFree = handsFree;
    }

    public boolean containsPosition(int position) {
        return position >= 0 && position < items.size();
    }

    public void removeItem(GameItem item) {
        int index = items.indexOf(item);
        if (index < 0) return;
        items.remove(index);
        // Notifying only the removed index keeps the other pages; the pager then checks
        // containsItem and drops the page whose id is gone.
        notifyItemRemoved(index);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        Bundle args = new Bundle();
        args.putParcelable("WPDescription", items.get(position));
        // The index is the position at the time the page was created; pages after a removed item
        // keep their old index.
        args.putInt("index", position);
        args.putBoolean("HandsFree", handsFree);
        Fragment page = new WordPracticeFragment();
        page.setArguments(args);
        return page;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).getProgressId();
    }

    @Override
    public boolean containsItem(long itemId) {
        // A linear scan, so each check costs one pass over the list.
        for (GameItem item : items)
            if (item.getProgressId() == itemId) return true;
        return false;
    }
}
