/*
 * Sets the pause length with a seek bar and stores it per studied language and per mode through
 * AppPreferences.setHandsFreePause. Bar progress p stands for p / 10 + 0.5, so the stored float is
 * turned back into a step count when the view opens. The label follows the bar while dragging, but
 * the value is written only when the drag ends. Each time the view is destroyed, a Progress(1)
 * event is posted on the default EventBus. The back key and the back button both leave through
 * onExit.
 */
package app.lesson.settings;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import achievements.AlphaTouchListener;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import androidx.core.content.ContextCompat;

public class SpeedSettingsFragment extends Fragment {

    /**
     * Key passed with the studied language to the pause read and write; restored from the "mode"
     * bundle entry.
     */
    public int mode;

    public SpeedSettingsFragment() {
    }

    public SpeedSettingsFragment(int mode) {
        this.mode = mode;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("mode", mode);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            // getInt keeps the current mode when the bundle has no "mode" entry.
            mode = savedInstanceState.getInt("mode", mode);
        }
        return inflater.inflate(ResourceIdsMain.speedSettings, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Posted on every view teardown, including when this screen is popped.
        org.greenrobot.eventbus.EventBus.getDefault().post(new Progress(1));
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            // The root needs focus in touch mode to receive back key events.
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Consumes only the back key release; other keys return false.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            onExit();
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View topBar = view.findViewById(ViewIds.backButton);
        new AlphaTouchListener(topBar, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {
                onExit();
                return false;
            }
        });

        // Seek bar steps are tenths above a 0.5 minimum
        int progress = Math.round((AppPreferences.getHandsFreePause(getActivity(), AppUtils.getStoredLanguageId(getActivity()), mode) - 0.5f ) * 10);
        final TextView valueLabel = view.findViewById(ViewIds.pauseLabel);
        SeekBar seekBar = view.findViewById(ViewIds.pauseSeekBar);

        // The thumb drawable is set in code from ResourceIds.seekBarThumb.
        seekBar.setThumb(ContextCompat.getDrawable(getActivity(), ResourceIds.seekBarThumb));

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The parameter progress shadows the local one; for example, step 7 shows 7 / 10 +
                // 0.5 = 1.2.
                valueLabel.setText(getString(ResourceIds2.pauseFormat, String.valueOf((progress/10f + 0.5f))));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Written only when the user releases the bar, so dragging stays out of the
                // preferences; step 15 stores 2.0.
                float pause = seekBar.getProgress()/10f + 0.5f;
                AppPreferences.setHandsFreePause(getActivity(), AppUtils.getStoredLanguageId(getActivity()), mode, pause);
            }
        });

        // Set after the listener is attached, so onProgressChanged can show the stored value; a
        // stored 1.2 gives round(0.7 * 10) = 7.
        seekBar.setProgress(progress);
    }

    private void onExit()
    {
        // Skipped when the fragment has no activity.
        if (getActivity() != null) {
            AppUtils.replaceFragmentAnimated(getActivity(), this);
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }
}
