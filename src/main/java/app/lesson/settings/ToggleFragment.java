/*
 * Builds its view in code rather than from a layout: a frame holding one full-width switch at the
 * bottom, whose state comes from the pause repeat-loop preference.
 */
package app.lesson.settings;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import app.resources.R;
import com.norvotix.utils.AppPreferences;

/**
 * A bar over the hands-free game that says the endless repeat loop is on; switching it off stores
 * the setting and closes the bar.
 */
public class ToggleFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        SwitchCompat toggle = new SwitchCompat(inflater.getContext());
        toggle.setText(R.string.loopWarning);
        // Set before the listener is attached, so setting this first state does not run the
        // handler.
        toggle.setChecked(AppPreferences.isHandsFreeSettingsPauseRepeatLoop(getActivity()));
        toggle.setOnCheckedChangeListener((button, checked) -> {
            // Switching on does nothing, and neither does any change while the fragment is
            // detached.
            if (getActivity() == null || checked) return;
            // Writes the preference key directly; apply saves the change in the background.
            AppPreferences.getPreferences(getActivity()).edit().putBoolean("pref_hands_free_settings_pause_repeat_loop", false).apply();
            // Removes only this bar. Allowing state loss lets a change that arrives after the
            // activity saved its state still close it.
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        });
        root.addView(toggle, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        return root;
    }
}
