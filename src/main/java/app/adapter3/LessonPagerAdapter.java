/*
 * Supplies two pages to a ViewPager2: the courses store tab at index 0 and the hint shop at index
 * 1. Each fragment it creates receives openFrom and action as arguments. Weak references to the
 * latest fragment of each page let the hosting screen refresh a page when its tab is selected and
 * re-register purchase listening. The same references let it remove both fragments through the
 * FragmentManager.
 */
package app.adapter3;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import app.store.HintShopFragment;
import app.store.StoreTabCoursesFragment;

import java.lang.ref.WeakReference;

public class LessonPagerAdapter extends FragmentStateAdapter {

    /**
     * Point at the most recently created fragment of page 0 and page 1. They become null after
     * releaseFragments, which turns the later refresh calls into no-ops.
     */
    public WeakReference listFragment;
    public WeakReference actionFragment;
    public final WeakReference activityRef;
    public final int openFrom;
    public final int action;

    /**
     * Despite its name, the first argument is a FragmentManager; it is kept weakly and used later
     * by removeFragment.
     */
    public LessonPagerAdapter(FragmentManager activity, int openFrom, Lifecycle lifecycle, int action) {
        super(activity, lifecycle);
        this.activityRef = new WeakReference<>(activity);
        this.openFrom = openFrom;
        this.action = action;
    }


    @Override
    public Fragment createFragment(int position) {
        Bundle bundle = new Bundle();
        bundle.putInt("openFrom", this.openFrom);
        bundle.putInt("action", this.action);

        // Index 1 gets the hint shop; every other index, in practice 0 since the count is 2, gets
        // the courses tab.
        if (position == 1) {

            // A new fragment is created on every request; the weak reference tracks the latest one.
            HintShopFragment hintShopFragment = new HintShopFragment();
            hintShopFragment.setArguments(bundle);
            actionFragment = new WeakReference<>(hintShopFragment);

            return hintShopFragment;
        }

        StoreTabCoursesFragment coursesFragment = new StoreTabCoursesFragment();
        coursesFragment.setArguments(bundle);
        listFragment = new WeakReference<>(coursesFragment);

        return coursesFragment;
    }

    @Override
    public int getItemCount() {
        return 2;
    }

    public void refreshActionFragment() {
        if (actionFragment != null && actionFragment.get() != null) {
            ((HintShopFragment) actionFragment.get()).registerPurchaseListener();
        }
    }

    /**
     * Removes whichever tracked fragments are still alive, using commitAllowingStateLoss so the
     * removal also goes through after state has been saved.
     */
    public void releaseFragments() {

        if (listFragment != null && listFragment.get() != null) {
            removeFragment((Fragment) listFragment.get());
            listFragment.clear();
            listFragment = null;
        }

        if (actionFragment != null && actionFragment.get() != null) {
            removeFragment((Fragment) actionFragment.get());
            actionFragment.clear();
            actionFragment = null;
        }
    }

    private void removeFragment(Fragment object) {
        if (object != null) {
            FragmentTransaction transaction = ((FragmentManager) this.activityRef.get()).beginTransaction();
            transaction.remove(object);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Tab 0 refreshes the courses bottom bar and tab 1 refreshes the hint shop. Any other index,
     * or a fragment that is already collected, does nothing.
     */
    public void onTabSelected(int pos) {

        if (pos == 0 && listFragment != null && listFragment.get() != null) {
            ((StoreTabCoursesFragment) listFragment.get()).refreshBottomBar();

        } else if (pos == 1 && actionFragment != null && actionFragment.get() != null) {
            ((HintShopFragment) actionFragment.get()).refresh();
        }
    }
}
