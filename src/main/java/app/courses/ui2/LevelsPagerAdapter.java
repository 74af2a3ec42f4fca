/*
 * Backs a ViewPager2 through FragmentStateAdapter: each page is a new LevelsFragment for the same
 * language. The fragment manager and lifecycle passed in govern how pages are kept and restored.
 */
package app.courses.ui2;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import app.courses.ui.LevelsFragment;

/**
 * The two level pages of a course: words (type 2) on the left, phrases (type 3) on the right.
 */
public class LevelsPagerAdapter extends FragmentStateAdapter {
    public Context context;
    public final Integer languageId;

    public LevelsPagerAdapter(Context context, FragmentManager fragmentManager, Integer languageId, Lifecycle lifecycle) {
        super(fragmentManager, lifecycle);
        this.context = context;
        this.languageId = languageId;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Any position other than 0 maps to type 3; getItemCount keeps positions to 0 and 1.
        return LevelsFragment.newInstance(languageId, position == 0 ? 2 : 3);
    }

    @Override
    public int getItemCount() {
        return 2;
    }

    /**
     * Clears only the context; createFragment never reads it, so paging keeps working after
     * release.
     */
    public void release() {
        context = null;
    }
}
