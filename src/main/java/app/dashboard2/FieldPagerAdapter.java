/*
 * Provides a fixed set of three FieldFragment pages for one app, passing each page a field value
 * chosen by its position together with the app id.
 */
package app.dashboard2;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import app.fragments.FieldFragment;

public class FieldPagerAdapter extends FragmentStateAdapter {

    public final int appId;

    public FieldPagerAdapter(FragmentManager fragmentManager, int appId, Lifecycle lifecycle) {
        super(fragmentManager, lifecycle);
        this.appId = appId;
    }

    @Override
    public Fragment createFragment(int position) {
        final Fragment fragment = new FieldFragment();
        final Bundle args = new Bundle();

        // Positions 0, 1 and 2 map to field values 5, 4 and 2; getItemCount is fixed at 3, so the
        // pager asks for no other position.
        switch (position) {
            case 0:
                args.putInt("field", 5);
                break;
            case 1:
                args.putInt("field", 4);
                break;
            case 2:
                args.putInt("field", 2);
                break;
        }

        // Every page gets the same app id, whatever its position.
        args.putInt("AppID", this.appId);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getItemCount() {
        return 3;
    }
}
