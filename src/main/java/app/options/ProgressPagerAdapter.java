/*
 * Feeds a ViewPager2 with ProgressFragment pages, each built from a title resource id and a
 * description resource id taken from the same index of two lists. The constructor fills both lists
 * through loadItems before any page is requested. The page count comes from the title list, so
 * both lists must hold the same number of entries, eleven here.
 */
package app.options;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import app.resources.ResourceIds2;

import screen.ProgressFragment;

import java.util.ArrayList;

public class ProgressPagerAdapter extends FragmentStateAdapter {
    public ArrayList<Integer> titleResIds;
    public ArrayList<Integer> descriptionResIds;

    public ProgressPagerAdapter(FragmentActivity activity) {
        super(activity);

        loadItems();
    }

    @Override
    public int getItemCount() {
        return titleResIds.size();
    }

    @Override
    public Fragment createFragment(int position) {
        // Position n pairs the nth title with the nth description. A description list shorter than
        // the title list would throw here.
        return new ProgressFragment(titleResIds.get(position), descriptionResIds.get(position));
    }

    /**
     * Replaces both lists with fresh ones on each call, so calling it again does not duplicate
     * pages. The order of the additions is the page order.
     */
    public final void loadItems() {
        titleResIds = new ArrayList<>();
        titleResIds.add(ResourceIds2.progressTitle1);
        titleResIds.add(ResourceIds2.progressTitle2);
        titleResIds.add(ResourceIds2.progressTitle3);
        titleResIds.add(ResourceIds2.progressTitle4);
        titleResIds.add(ResourceIds2.progressTitle5);
        titleResIds.add(ResourceIds2.progressTitle6);
        titleResIds.add(ResourceIds2.progressTitle7);
        titleResIds.add(ResourceIds2.progressTitle8);
        titleResIds.add(ResourceIds2.progressTitle9);
        titleResIds.add(ResourceIds2.progressTitle10);
        titleResIds.add(ResourceIds2.progressTitle11);

        descriptionResIds = new ArrayList<>();
        descriptionResIds.add(ResourceIds2.progressDescription1);
        descriptionResIds.add(ResourceIds2.progressDescription2);
        descriptionResIds.add(ResourceIds2.progressDescription3);
        descriptionResIds.add(ResourceIds2.progressDescription4);
        descriptionResIds.add(ResourceIds2.progressDescription5);
        descriptionResIds.add(ResourceIds2.progressDescription6);
        descriptionResIds.add(ResourceIds2.progressDescription7);
        descriptionResIds.add(ResourceIds2.progressDescription8);
        descriptionResIds.add(ResourceIds2.progressDescription9);
        descriptionResIds.add(ResourceIds2.progressDescription10);
        descriptionResIds.add(ResourceIds2.progressDescription11);
    }
}
