/*
 * Supplies pages to a ViewPager2, taking the page count from the length of the actions list while
 * choosing each page's fragment from its position alone. The stored action value is forwarded only
 * to the page at position 1, as a fragment argument.
 */
package app.dashboard2;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;

import app.dailygoal.UpsellFragment;
import app.dailygoal.YouProfileFragment;
import app.dailygoal.YouStatsFragment;

public class ActionPagerAdapter extends FragmentStateAdapter {

    /**
     * Only the size of this list is read here; its contents never affect which fragment a page
     * gets.
     */
    public final ArrayList<Integer> actions;
    public final int action;

    public ActionPagerAdapter(FragmentManager fragmentManager, ArrayList<Integer> actions, Lifecycle lifecycle, int action) {
        super(fragmentManager, lifecycle);
        this.actions = actions;
        this.action = action;
    }

    @Override
    public Fragment createFragment(int position) {
        switch (position) {
            case 0:
                return new UpsellFragment();
            case 1:
                final Fragment fragment = new YouProfileFragment();
                final Bundle args = new Bundle();

                // The page reads this under the key "action"; for example, an adapter built with
                // action 4 gives the page at position 1 the argument 4.
                args.putInt("action", action);

                fragment.setArguments(args);

                return fragment;
            case 2:
                return new YouStatsFragment();
        }

        return null;
    }

    @Override
    public int getItemCount() {
        return actions.size();
    }

    /**
     * Empties the shared list, so later getItemCount calls return 0.
     */
    public void clearItems() {
        actions.clear();
    }
}
