/*
 * Supplies ViewPager2 pages as fragments. Page 0 is a ReviewFragment carrying the action, page 1
 * is either the favorite tab or a MenuFragment depending on showAlternate, and page 2 is the
 * favorite tab. The page count comes from the size of the items list, not from these cases.
 */
package app.lesson.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;

import app.favorite.FavoriteTabFragment;
import app.lesson.settings.MenuFragment;
import ui.review.ReviewFragment;

public class LessonPagerAdapter extends FragmentStateAdapter {
    public final ArrayList items;
    public final boolean showAlternate;
    public final int action;

    public LessonPagerAdapter(FragmentManager fm, ArrayList items, int action, boolean showAlternate, Lifecycle lifecycle) {
        super(fm, lifecycle);
        this.items = items;
        this.showAlternate = showAlternate;
        this.action = action;
    }

    @Override
    public Fragment createFragment(int position) {
        switch (position) {
            case 0:
                Fragment fragment = new ReviewFragment();
                Bundle bundle = new Bundle();
                // The action reaches ReviewFragment through its argument Bundle under the key
                // "action".
                bundle.putInt("action", action);
                fragment.setArguments(bundle);
                return fragment;
            case 1:
                // When showAlternate is true, pages 1 and 2 each get their own FavoriteTabFragment
                // instance.
                return showAlternate ? FavoriteTabFragment.newInstance() : new MenuFragment();
            case 2:
                return FavoriteTabFragment.newInstance();
        }
        return null;
    }

    /**
     * Empties the shared list in place, which drops the reported page count to zero. This method
     * sends no change notification.
     */
    public void clearItems(){
        items.clear();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
