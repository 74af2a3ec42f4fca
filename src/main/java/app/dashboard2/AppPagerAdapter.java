/*
 * Creates one AppFragment page per entry of the supplied id list and passes that entry to the page
 * under the "AppID" argument key; the page count follows the list size.
 */
package app.dashboard2;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;

import app.fragments.AppFragment;

public class AppPagerAdapter extends FragmentStateAdapter {

    public final ArrayList<Integer> appIds;

    public AppPagerAdapter(FragmentActivity activity, ArrayList<Integer> appIds) {
        super(activity);
        this.appIds=appIds;
    }

    @Override
    public Fragment createFragment(int position) {
        Fragment fragment = new AppFragment();
        Bundle args = new Bundle();

        // Position indexes straight into appIds: for example, position 2 of [7, 9, 4] passes 4.
        args.putInt("AppID", appIds.get(position));

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getItemCount() {
        return appIds.size();
    }
}
