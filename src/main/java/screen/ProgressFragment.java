/*
 * Builds a centred vertical page in code with two centred text views, both filled from string
 * resource ids in the fragment arguments.
 */
package screen;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * One page of the progress carousel: a title string above its description string.
 */
public class ProgressFragment extends Fragment {

    /**
     * The empty constructor lets the framework recreate the fragment, which then reads its ids
     * back from the saved arguments.
     */
    public ProgressFragment() {
    }

    /**
     * Stores the two resource ids, not the strings themselves, in the arguments bundle, so the
     * page can be rebuilt from them.
     */
    public ProgressFragment(int titleRes, int descriptionRes) {
        Bundle args = new Bundle();
        args.putInt("title", titleRes);
        args.putInt("description", descriptionRes);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout page = new LinearLayout(inflater.getContext());
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER);
        TextView title = new TextView(inflater.getContext());
        TextView description = new TextView(inflater.getContext());
        title.setGravity(Gravity.CENTER);
        description.setGravity(Gravity.CENTER);
        Bundle args = getArguments();
        // Without arguments, both views stay empty.
        if (args != null) {
            // setText with an int looks the value up as a string resource id.
            title.setText(args.getInt("title"));
            description.setText(args.getInt("description"));
        }
        page.addView(title);
        page.addView(description);
        return page;
    }
}
