/*
 * Supplies a ViewPager2 with one DashboardFragment for each entry in appIds, passing that entry as
 * the "AppID" integer argument; the page count is the list size.
 */
package pager;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import dashboard.DashboardFragment;

import java.util.ArrayList;

public class AppPagerAdapter extends FragmentStateAdapter {

    public final ArrayList appIds;

    public AppPagerAdapter(Fragment fragment, ArrayList appIds) {
        super(fragment);
        this.appIds = appIds;
    }

    @Override
    public Fragment createFragment(int position) {
        Bundle args = new Bundle();
        // The raw list must hold Integer values; any other element type fails this cast when its
        // page is created.
        args.putInt("AppID", (Integer) appIds.get(position));

        Fragment fragment = new DashboardFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public int getItemCount() {
        return appIds.size();
    }
}
