/*
 * Lets the user pick one of two playback orders and stores the choice per studied language and per
 * mode through AppPreferences.setHandsFreeOrder. onCreateView restores mode from the saved bundle.
 * onViewCreated builds parallel row and check box lists, attaches one shared listener to the rows
 * and ticks the stored choice. A tap on a box is forwarded to its row, so every change is written
 * and then re-read through updateChecks. The back key and the back button both leave through
 * onExit.
 */
package app.lesson.settings;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import achievements.AlphaTouchListener;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import java.util.ArrayList;

public class PlaybackModeFragment extends Fragment {

    /**
     * Key passed with the studied language to every order read and write; it comes back from the
     * "mode" bundle entry after recreation.
     */
    public int mode;
    /**
     * Two rows in option order; index i stands for stored value i + 1 and matches the same index
     * in optionChecks.
     */
    public ArrayList optionRows;
    public ArrayList optionChecks;

    public PlaybackModeFragment() {
    }

    public PlaybackModeFragment(int mode) {
        this.mode = mode;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("mode", mode);
    }

    public final void updateChecks() {
        // Reads the saved order each time so the ticks reflect the preference rather than the last
        // tap.
        int currentMode = AppPreferences.getHandsFreeOrder(getActivity(), AppUtils.getStoredLanguageId(getActivity()), mode);

        // Only the box at index currentMode - 1 is ticked: a stored 1 ticks the first box, and any
        // value other than 1 or 2 leaves both clear.
        for (int i = 0; i < optionChecks.size(); i++) {
            ((CheckBox) optionChecks.get(i)).setChecked(i == currentMode - 1);

            // Forwarding the box click to its row sends it through the row listener, which saves
            // the value and then resets the tick the box just toggled.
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

        if (savedInstanceState != null) {
            // Keeps the current mode when the bundle has no "mode" entry.
            mode = savedInstanceState.getInt("mode", mode);
        }
        return inflater.inflate(ResourceIdsMain.playbackMode, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getView() != null) {
            // The root must be focusable in touch mode and focused to receive back key events.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Consumes only the back key release so the default back handling is skipped;
                    // other keys return false.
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

        // Captured once, so every write from this screen uses the language that was current when
        // the view was built.
        final int languageId = AppUtils.getStoredLanguageId(getActivity());

        View topBar = view.findViewById(ViewIds.backButton);
        new AlphaTouchListener(topBar, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {
                onExit();
                return false;
            }
        });

        optionRows = new ArrayList();
        optionChecks = new ArrayList();

        optionRows.add((LinearLayout) view.findViewById(ViewIds.firstOptionRow));
        optionChecks.add((CheckBox) view.findViewById(ViewIds.firstOptionCheck));

        optionRows.add((LinearLayout) view.findViewById(ViewIds.secondOptionRow));
        optionChecks.add((CheckBox) view.findViewById(ViewIds.secondOptionCheck));

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The value written depends on the clicked row's id: 1 for the first row and 2 for
                // the second.
                if (v.getId() == ViewIds.firstOptionRow) {
                    AppPreferences.setHandsFreeOrder(getActivity(), languageId, mode, 1);
                }
                else if (v.getId() == ViewIds.secondOptionRow) {
                    AppPreferences.setHandsFreeOrder(getActivity(), languageId, mode, 2);
                }

                updateChecks();
            }
        };

        for (int i = 0; i < optionRows.size(); i++) {
            ((LinearLayout) optionRows.get(i)).setOnClickListener(listener);
        }

        // Ticks the stored value as soon as the view is shown.
        updateChecks();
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
