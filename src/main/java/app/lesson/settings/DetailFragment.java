/*
 * Adds a start button to the summary that SettingsSummaryFragment builds; tapping it stores the
 * confirmed flag in AppPreferences and then tells the callback.
 */
package app.lesson.settings;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import achievements.AlphaTouchListener;
import app.resources.ViewIds;
import com.norvotix.utils.AppPreferences;

/**
 * The hands-free settings summary shown before the first start; its start button confirms the
 * settings once, so later starts skip this screen.
 */
public class DetailFragment extends SettingsSummaryFragment {

    public interface Callback {
        void onConfirm();
    }

    public Callback callback;

    /**
     * Needed so the framework can recreate the fragment; a mode is passed only through the other
     * constructor.
     */
    public DetailFragment() {
    }

    public DetailFragment(int mode) {
        super(mode);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        new AlphaTouchListener(view.findViewById(ViewIds.startButton), true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View touched) {
                // The flag is written before the callback runs, so code the callback triggers
                // already reads it as set.
                AppPreferences.setHandsFreeSettingStart(getActivity(), true);
                if (callback != null) callback.onConfirm();
                return false;
            }
        });
    }
}
