/*
 * Shows four filter rows, stored per studied language and per mode through
 * AppPreferences.setHandsFreeFilter, plus two switches whose states are packed into one value
 * saved through setHandsFreeHidden. That value takes no language or mode argument. onViewCreated
 * builds parallel row and check box lists, ticks the stored filter, wires every row to one shared
 * listener and sets the switches from the saved value. Filter taps are written at once. The
 * switches are written only when the fragment stops. Each time the view is destroyed, a
 * Progress(1) event is posted on the default EventBus.
 */
package app.lesson.settings;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import achievements.AlphaTouchListener;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import java.util.ArrayList;

public class ModeOptionsFragment extends Fragment {

    /**
     * Key passed with the studied language to every filter read and write; restored from the
     * "mode" bundle entry.
     */
    public int mode;
    public ArrayList optionRows;
    public ArrayList optionChecks;

    /**
     * Both switches are assigned in onViewCreated and read in onStop, which checks them for null
     * because there may be no view.
     */
    public SwitchCompat firstSwitch;
    public SwitchCompat secondSwitch;

    public ModeOptionsFragment() {
    }

    public ModeOptionsFragment(int mode) {
        this.mode = mode;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("mode", mode);
    }

    public final void updateChecks() {
        // The lists are null before onViewCreated, so calling this public method earlier does
        // nothing.
        if (optionChecks != null && optionChecks.size() > 0) {
            int currentMode = AppPreferences.getHandsFreeFilter(getActivity(), AppUtils.getStoredLanguageId(getActivity()), mode);
            // Box i is ticked only when the stored filter equals i + 1: a stored 4 ticks index 3,
            // and any value outside 1..4 leaves all four clear.
            for (int i = 0; i < optionChecks.size(); i++) {
                ((CheckBox) optionChecks.get(i)).setChecked(i == currentMode - 1);

                // Forwarding to the row sends the click through the row listener, which saves the
                // value and re-ticks the boxes.
                final int position = i;
                ((CheckBox) optionChecks.get(position)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((RelativeLayout) optionRows.get(position)).callOnClick();
                    }
                });
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            // Falls back to the current mode when the bundle lacks the key.
            mode = savedInstanceState.getInt("mode", mode);
        }
        return inflater.inflate(ResourceIdsMain.modeOptions, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Posted on every view teardown, including when this screen is popped back to the summary.
        org.greenrobot.eventbus.EventBus.getDefault().post(new Progress(1));
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getView() != null) {
            // Focus in touch mode lets the root view receive back key events.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        // Consumes only the back key release; all other key events return false
                        // and pass on.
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
    public void onStop() {
        super.onStop();

        // Runs on every stop, so the switch states are saved even when the user leaves without the
        // back button.
        if (firstSwitch != null && secondSwitch != null)
        {
            // Bit 1 stands for the first switch, bit 2 for the second one
            int hide = 0;

            // With both switches on the sum is 1 + 2 = 3; only the second on gives 2.
            if (firstSwitch.isChecked())
                hide += 1;

            if (secondSwitch.isChecked())
                hide += 2;

            AppPreferences.setHandsFreeHidden(getActivity(),hide);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Read once here, so every filter write from this screen uses the language that was
        // current when the view was created.
        final int languageId = AppUtils.getStoredLanguageId(getActivity());

        View topBar = view.findViewById(ViewIds.backButton);
        new AlphaTouchListener(topBar, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {
                onExit();
                return false;
            }
        });

        optionChecks = new ArrayList();
        optionRows = new ArrayList();

        // Rows and boxes go in as pairs so one index addresses both lists.
        optionRows.add((RelativeLayout) view.findViewById(ViewIds.firstFilterRow));
        optionChecks.add((CheckBox) view.findViewById(ViewIds.firstFilterCheck));

        optionRows.add((RelativeLayout) view.findViewById(ViewIds.secondFilterRow));
        optionChecks.add((CheckBox) view.findViewById(ViewIds.secondFilterCheck));

        optionRows.add((RelativeLayout) view.findViewById(ViewIds.thirdFilterRow));
        optionChecks.add((CheckBox) view.findViewById(ViewIds.thirdFilterCheck));

        optionRows.add((RelativeLayout) view.findViewById(ViewIds.fourthFilterRow));
        optionChecks.add((CheckBox) view.findViewById(ViewIds.fourthFilterCheck));

        // This only sets ticks and box listeners; a forwarded box click reaches the row later,
        // after the row listeners below are in place.
        updateChecks();

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The stored value follows the clicked row's id, from 1 for the first row to 4 for
                // the fourth.
                if (v.getId() == ViewIds.firstFilterRow) {
                    AppPreferences.setHandsFreeFilter(getActivity(), languageId, mode, 1);
                }
                else if (v.getId() == ViewIds.secondFilterRow) {
                    AppPreferences.setHandsFreeFilter(getActivity(), languageId, mode, 2);
                }
                else if (v.getId() == ViewIds.thirdFilterRow) {
                    AppPreferences.setHandsFreeFilter(getActivity(), languageId, mode, 3);
                }
                else if (v.getId() == ViewIds.fourthFilterRow) {
                    AppPreferences.setHandsFreeFilter(getActivity(), languageId, mode, 4);
                }

                updateChecks();
            }
        };

        for (int i = 0; i < optionRows.size(); i++) {
            ((RelativeLayout) optionRows.get(i)).setOnClickListener(listener);
        }

        firstSwitch = view.findViewById(ViewIds.firstHiddenSwitch);
        secondSwitch = view.findViewById(ViewIds.secondHiddenSwitch);

        if (firstSwitch != null && secondSwitch != null)
        {
            // Decodes the packed value: 1 turns on the first switch, 2 the second and 3 both; any
            // other value, such as 0, changes neither switch.
            int hide = AppPreferences.getHandsFreeHidden(getActivity());

            switch (hide)
            {
                case 1: firstSwitch.setChecked(true); break;
                case 2: secondSwitch.setChecked(true); break;
                case 3: firstSwitch.setChecked(true); secondSwitch.setChecked(true); break;
            }
        }
    }

    private void onExit()
    {
        if (getActivity() != null) {
            AppUtils.replaceFragmentAnimated(getActivity(), this);
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }
}
