/*
 * Lets the user set two numeric game settings with seek bars and toggle hints, writing each change
 * straight to AppPreferences. Each bar is 0-based while the stored value and its label are
 * 1-based, so bar position p is shown and saved as p + 1. The close button and the back key both
 * leave the screen through closeScreen, which pops the fragment back stack.
 */
package app.lesson.settings;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import androidx.core.content.ContextCompat;

import achievements.AlphaTouchListener;

public class SettingsFragment extends Fragment {

    /**
     * Needs an attached activity; when detached nothing happens. The animated replace is issued
     * before the back stack is popped.
     */
    private void closeScreen() {
        if (getActivity() != null) {
            AppUtils.replaceFragmentAnimated(getActivity(), this);
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.fragmentSettings, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                    // Only the release of back is consumed; all other events return false so the
                    // view's normal key handling continues.
                    if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            navigateBack(SettingsFragment.this);
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);

        View imageCloseSettings = view.findViewById(ViewIds.closeSettingsButton);

        // The touch callback returns false, leaving the event unconsumed after navigating back.
        new AlphaTouchListener(imageCloseSettings, true).setTouchListener(view1 -> {
            navigateBack(SettingsFragment.this);
            return false;
        });

        TextView txtTwinNumber = view.findViewById(ViewIds.twinNumberText);
        // Stored value for setting key 2, shown 1-based: a value of 1 uses the singular string,
        // any other value the count format.
        int progress = AppPreferences.getGameSetting(getActivity(), 2);

        txtTwinNumber.setText(progress == 1 ? getString(ResourceIds2.countOne) : getString(ResourceIds2.countFormat, String.valueOf(progress)));
        TextView txtTwinTotal = view.findViewById(ViewIds.twinTotalText);
        // The total label is fixed at 10 whatever the stored value is.
        txtTwinTotal.setText(getString(ResourceIds2.countFormat, String.valueOf(10)));
        SeekBar twinnedSeekBar = view.findViewById(ViewIds.twinnedSeekBar);
        twinnedSeekBar.setThumb(ContextCompat.getDrawable(getActivity(), ResourceIds.seekBarThumb));
        twinnedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                // Converts the bar position to the stored value, e.g. position 4 saves 5.
                int progress = seekBar.getProgress() + 1;
                AppPreferences.setGameSetting(getActivity(), 2, progress);
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int value = progress + 1;
                // Label and preference update on every change, including changes made by
                // setProgress below.
                txtTwinNumber.setText(value == 1 ? getString(ResourceIds2.countOne) : getString(ResourceIds2.countFormat, String.valueOf(value)));
                AppPreferences.setGameSetting(getActivity(), 2, value);
            }
        });
        // Set after the listener is attached; e.g. a stored 5 sets position 4, and if that moves
        // the bar the listener writes 5 back and refreshes the label.
        twinnedSeekBar.setProgress(progress - 1);


        // The second setting, key 3, reuses progress and follows the same 1-based scheme as key 2.
        progress = AppPreferences.getGameSetting(getActivity(), 3);
        TextView txtRootNumber = view.findViewById(ViewIds.rootNumberText);
        txtRootNumber.setText(progress == 1 ? getString(ResourceIds2.countOne) : getString(ResourceIds2.countFormat, String.valueOf(progress)));
        TextView txtRootTotal = view.findViewById(ViewIds.rootTotalText);
        txtRootTotal.setText(getString(ResourceIds2.countFormat, String.valueOf(10)));
        SeekBar rootChainSeekBar = view.findViewById(ViewIds.rootChainSeekBar);
        rootChainSeekBar.setThumb(ContextCompat.getDrawable(getActivity(), ResourceIds.seekBarThumb));
        rootChainSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress() + 1;
                AppPreferences.setGameSetting(getActivity(), 3, progress);
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int value = progress + 1;
                txtRootNumber.setText(value == 1 ? getString(ResourceIds2.countOne) : getString(ResourceIds2.countFormat, String.valueOf(value)));
                // Same conversion as the first bar, e.g. position 0 saves 1 and shows the singular
                // string.
                AppPreferences.setGameSetting(getActivity(), 3, value);
            }
        });
        // Like the first bar, restoring the position can trigger the listener, which rewrites the
        // same value.
        rootChainSeekBar.setProgress(progress - 1);

        SwitchCompat switcherHints = view.findViewById(ViewIds.hintsSwitch);
        // The saved state is applied before the listener is attached, so restoring it does not
        // write back to preferences.
        switcherHints.setChecked(AppPreferences.isHintsEnabled(getActivity()));
        switcherHints.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                AppPreferences.setHintsEnabled(getActivity(), isChecked);
            }
        });
    }

    /**
     * Static helper that the key and touch listeners use to reach closeScreen.
     */
    private static void navigateBack(SettingsFragment fragment) {
        fragment.closeScreen();
    }
}
