/*
 * Lets the user pick one of three pronunciation directions and stores the choice per studied
 * language and per mode through AppPreferences.setHandsFreePronunciation. onCreateView restores
 * mode from the saved bundle before inflating. onViewCreated then labels the rows with the two
 * language titles, builds parallel lists of rows and check boxes, gives every row one shared click
 * listener and calls updateChecks. A tap on a check box is forwarded to its row, so each change
 * passes through that listener, which writes the value and then re-reads it to tick the boxes. The
 * back key and the back button both leave through onExit.
 */
package app.lesson.settings;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import achievements.AlphaTouchListener;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import java.util.ArrayList;

public class LanguageOrderFragment extends Fragment {

    /**
     * Key passed with the studied language to every pronunciation read and write; it survives
     * recreation through the "mode" bundle entry.
     */
    public int mode;
    /**
     * Rows in option order: index i stands for stored value i + 1 and matches index i of
     * optionChecks.
     */
    public ArrayList optionRows;
    public ArrayList optionChecks;

    /**
     * Used when the system recreates the fragment; mode stays 0 here until onCreateView reads it
     * back from the saved bundle.
     */
    public LanguageOrderFragment() {
    }

    public LanguageOrderFragment(int mode) {
        this.mode = mode;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("mode", mode);
    }

    private void updateChecks() {
        // Reads the stored choice fresh each time, so the ticks always follow the saved preference
        // rather than the last tap.
        int currentMode = AppPreferences.getHandsFreePronunciation(getActivity(), AppUtils.getStoredLanguageId(getActivity()), mode);

        // Exactly the box at index currentMode - 1 is ticked: a stored 2 ticks index 1, and a
        // value outside 1..3 leaves every box clear.
        for (int i = 0; i < optionChecks.size(); i++) {
            ((CheckBox) optionChecks.get(i)).setChecked(i == currentMode - 1);

            // The box forwards its click to the row, so the value is saved by the row listener;
            // the box's own toggle is then overwritten by the updateChecks that listener ends
            // with.
            final int position = i;
            ((CheckBox) optionChecks.get(position)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((LinearLayout) optionRows.get(position)).callOnClick();
                }
            });
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // getInt falls back to the current mode when the bundle has no "mode" entry.
        if (savedInstanceState != null) {
            mode = savedInstanceState.getInt("mode", mode);
        }
        return inflater.inflate(ResourceIdsMain.languageOrder, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getView() != null) {
            // The root view must be focusable in touch mode and hold focus, or back key events
            // never reach the listener set below.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only the release of the back key is handled, and returning true consumes it
                    // so the default back handling does not also run; any other key passes on.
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
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View topBar = view.findViewById(ViewIds.backButton);
        new AlphaTouchListener(topBar, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {
                onExit();
                return false;
            }
        });

        // The stored language id gives the first title and getLanguageId the second; both only
        // build row labels, while writes are keyed by languageId.
        final int languageId = AppUtils.getStoredLanguageId(getActivity());
        final int languageIdSec = AppUtils.getLanguageId(getActivity());

        String firstLanguage = AppUtils.getLanguageTitle(getActivity(), languageId);
        String secondLanguage =  AppUtils.getLanguageTitle(getActivity(), languageIdSec);

        TextView ratio1 = view.findViewById(ViewIds.firstOptionText);
        TextView ratio2 = view.findViewById(ViewIds.secondOptionText);
        TextView ratio3 = view.findViewById(ViewIds.thirdOptionText);

        // Row order matches the stored values 1, 2 and 3, the same mapping
        // SettingsSummaryFragment.getRangeText turns back into text.
        ratio1.setText(secondLanguage + " -> " + firstLanguage);
        ratio2.setText(firstLanguage + " -> " + secondLanguage);
        ratio3.setText(firstLanguage);

        optionRows = new ArrayList();
        optionChecks = new ArrayList();

        // Rows and boxes are added in pairs so both lists share one index.
        optionRows.add((LinearLayout) view.findViewById(ViewIds.firstOptionRow));
        optionChecks.add((CheckBox) view.findViewById(ViewIds.firstOptionCheck));

        optionRows.add((LinearLayout) view.findViewById(ViewIds.secondOptionRow));
        optionChecks.add((CheckBox) view.findViewById(ViewIds.secondOptionCheck));

        optionRows.add((LinearLayout) view.findViewById(ViewIds.thirdOptionRow));
        optionChecks.add((CheckBox) view.findViewById(ViewIds.thirdOptionCheck));

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The written value comes from which row id was clicked, not from list position.
                if (v.getId() == ViewIds.firstOptionRow) {
                    AppPreferences.setHandsFreePronunciation(getActivity(), languageId, mode, 1);
                }
                else if (v.getId() == ViewIds.secondOptionRow) {
                    AppPreferences.setHandsFreePronunciation(getActivity(), languageId, mode, 2);
                }
                else if (v.getId() == ViewIds.thirdOptionRow) {
                    AppPreferences.setHandsFreePronunciation(getActivity(), languageId, mode, 3);
                }

                updateChecks();
            }
        };

        for (int i = 0; i < optionRows.size(); i++) {
            ((LinearLayout) optionRows.get(i)).setOnClickListener(listener);
        }

        updateChecks();
    }

    private void onExit()
    {
        // Does nothing once the fragment is detached, since both calls need the activity.
        if (getActivity() != null) {
            AppUtils.replaceFragmentAnimated(getActivity(), this);
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }
}
