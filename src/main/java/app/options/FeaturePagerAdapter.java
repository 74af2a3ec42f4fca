/*
 * Builds the pages of a ViewPager2 that shows one FeatureFragment per feature. Each page pairs a
 * localized label with an icon resource taken from the same index of two parallel lists. Both
 * lists are filled once in the constructor and never change afterwards, so the page count is fixed
 * for the adapter's lifetime.
 */
package app.options;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import app.resources.ResourceIds;
import app.resources.ResourceIds2;

import com.norvotix.utils.AppUtils;

import screen.FeatureFragment;

import java.util.ArrayList;

public class FeaturePagerAdapter extends FragmentStateAdapter {
    public final ArrayList<String> labels;
    public final ArrayList<Integer> iconIds;

    public FeaturePagerAdapter(FragmentActivity activity) {
        super(activity);

        // When AppUtils.isFlagEnabled returns true, the first label and the first icon are both
        // left out, giving six pages instead of seven. Both lists must skip the same entry, or
        // every later label would pair with the wrong icon.
        boolean eu = AppUtils.isFlagEnabled(activity);

        labels = new ArrayList<>();

        if (!eu) {
            this.labels.add(activity.getString(ResourceIds2.featureLabel1));
        }

        this.labels.add(activity.getString(ResourceIds2.featureLabel2, "6000"));
        this.labels.add(activity.getString(ResourceIds2.featureLabel3, "5000"));
        this.labels.add(activity.getString(ResourceIds2.featureLabel4,  "30+"));
        this.labels.add(activity.getString(ResourceIds2.featureLabel5));
        this.labels.add(activity.getString(ResourceIds2.featureLabel6));
        this.labels.add(activity.getString(ResourceIds2.featureLabel7));

        iconIds = new ArrayList<>();

        if (!eu) {
            iconIds.add(ResourceIds.featureIcon1);
        }

        iconIds.add(ResourceIds.featureIcon2);
        iconIds.add(ResourceIds.featureIcon3);
        iconIds.add(ResourceIds.featureIcon4);
        iconIds.add(ResourceIds.featureIcon5);
        iconIds.add(ResourceIds.featureIcon6);
        iconIds.add(ResourceIds.featureIcon7);
    }

    @Override
    public int getItemCount() {
        return labels.size();
    }

    @Override
    public Fragment createFragment(int position) {
        return new FeatureFragment(labels.get(position), iconIds.get(position));
    }
}
