/*
 * Supplies the carousel pages: each position becomes an AdPageFragment given that index and the
 * shared mode flag.
 */
package app.pager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

public class CarouselAdapter extends FragmentStateAdapter {
    public final int openFromAd;

    public CarouselAdapter(FragmentActivity fragmentActivity, int openFromAd) {
        super(fragmentActivity);
        this.openFromAd = openFromAd;
    }

    @Override
    public Fragment createFragment(int position) {
        return AdPageFragment.newInstance(openFromAd, position);
    }

    @Override
    public int getItemCount() {
        // Fixed at five, matching AdPageFragment's page cases and the auto-scroll wrap.
        return 5;
    }
}
