/*
 * Builds a centred vertical page in code, an image above a label, both filled from the fragment
 * arguments.
 */
package screen;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * One page of the feature carousel: the feature's icon above its label.
 */
public class FeatureFragment extends Fragment {

    /**
     * The empty constructor lets the framework recreate the fragment, which then gets its values
     * back from the saved arguments.
     */
    public FeatureFragment() {
    }

    /**
     * The label and icon go into the arguments bundle rather than into fields, so they survive
     * recreation.
     */
    public FeatureFragment(String label, int iconRes) {
        Bundle args = new Bundle();
        args.putString("label", label);
        args.putInt("icon", iconRes);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout page = new LinearLayout(inflater.getContext());
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER);
        ImageView icon = new ImageView(inflater.getContext());
        TextView label = new TextView(inflater.getContext());
        label.setGravity(Gravity.CENTER);
        Bundle args = getArguments();
        // Without arguments, both views stay empty.
        if (args != null) {
            icon.setImageResource(args.getInt("icon"));
            label.setText(args.getString("label"));
        }
        page.addView(icon);
        page.addView(label);
        return page;
    }
}
