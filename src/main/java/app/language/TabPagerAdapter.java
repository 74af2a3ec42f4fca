/*
 * Supplies three pager pages, each a TitledImageFragment built from the title string and the image
 * resource at the same index.
 */
package app.language;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import app.resources.ResourceIds;
import app.resources.ResourceIds2;

import java.util.ArrayList;

public class TabPagerAdapter extends FragmentStateAdapter {

    /**
     * Parallel to iconIds by index; its size sets the page count, so both lists must have the same
     * length.
     */
    public final ArrayList<String> titles = new ArrayList<>();
    public final ArrayList<Integer> iconIds;

    public TabPagerAdapter(@NonNull FragmentActivity fragmentActivity) {
        super(fragmentActivity);

        // The first two titles are format strings filled with a fixed argument; the third takes
        // none.
        titles.add(fragmentActivity.getString(ResourceIds2.pageTitleFirst, "3"));
        titles.add(fragmentActivity.getString(ResourceIds2.pageTitleSecond, "11.000"));
        titles.add(fragmentActivity.getString(ResourceIds2.pageTitleThird));

        iconIds = new ArrayList<>();
        iconIds.add(ResourceIds.pageImageFirst);
        iconIds.add(ResourceIds.pageImageSecond);
        iconIds.add(ResourceIds.pageImageThird);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Position 1, for example, pairs the second title with the second image.
        String title = titles.get(position);
        int iconId = iconIds.get(position);
        return new TitledImageFragment(title, iconId);
    }

    @Override
    public int getItemCount() {
        return titles.size();
    }
}
