/*
 * Shows the hands-free menu with two entries that open the hands-free screen for words (app id 2)
 * or phrases (app id 3), hiding the main bottom navigation first.
 */
package app.lesson.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.resources.ViewIds;

import com.norvotix.R;
import com.norvotix.activities.MainActivity;

public class MenuFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_hands_free_menu, container, false);
        view.findViewById(R.id.handsFreeWords).setOnClickListener(v -> openHandsFree(2));
        view.findViewById(R.id.handsFreePhrases).setOnClickListener(v -> openHandsFree(3));
        return view;
    }

    /**
     * Assumes the host is MainActivity; any other host fails on this cast.
     */
    private void openHandsFree(int appId) {
        ((MainActivity) getActivity()).hideBottomNavigation();
        // The screen is added over the menu rather than replacing it, and committing with state
        // loss allowed lets a tap made after the activity saved its state still open it.
        getActivity().getSupportFragmentManager().beginTransaction().add(ViewIds.fragmentContainer, new HandsFreeMainFragment(appId), "").commitAllowingStateLoss();
    }
}
