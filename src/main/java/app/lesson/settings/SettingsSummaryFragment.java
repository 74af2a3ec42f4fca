/*
 * Hub screen that shows the current filter, pronunciation, pause and order for one mode, each read
 * from AppPreferences for the studied language. Tapping a row opens the matching option fragment
 * above this one through showFragment, and updateView refreshes the texts on resume and once the
 * back stack empties. A fifth row opens SettingsFragment. When created or restored with mode -1,
 * it runs standalone: it uses another layout and fixes mode to 2, and leaving posts a Counter
 * event instead of removing itself. In the other case it removes itself with animations and posts
 * Progress(2).
 */
package app.lesson.settings;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import achievements.AlphaTouchListener;
import app.resources.AnimRes;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import model3.Counter;

public class SettingsSummaryFragment extends Fragment {

    /**
     * Set only in onCreateView when mode arrives as -1; it picks the layout, the top button and
     * how onLeave exits.
     */
    public boolean standalone = false;
    public int mode;

    public TextView titleView;
    public TextView summaryView;
    public TextView statusView;
    public TextView valueView;

    public SettingsSummaryFragment() {
    }

    public SettingsSummaryFragment(int mode) {
        this.mode = mode;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving -1 for a standalone screen makes recreation take the standalone branch again;
        // saving 2 would reopen it as the embedded screen.
        outState.putInt("mode", standalone ? -1 : mode);
    }

    private void updateView() {

        // The names cross over: statusView is the pauseValue view and gets the pause text, while
        // valueView is the orderValue view and gets the order text.
        titleView.setText(getTitleText());
        summaryView.setText(getRangeText());
        statusView.setText(getValueText());
        valueView.setText(getStatusText());

        // The key listener is set here, so each refresh also takes back focus and restores back
        // key handling after a child screen closes.
        if (getView() != null) {

            getView().setFocusableInTouchMode(true);
            getView().requestFocus();

            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only the back key release is consumed; any other key returns false.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            onLeave();
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
    }

    private void showFragment(Fragment fragment) {
        if (getActivity() != null) {

            // add keeps this fragment beneath the child, and addToBackStack lets the child's
            // popBackStack reveal this screen again.
            getActivity().getSupportFragmentManager().beginTransaction().add(ViewIds.fragmentContainer, fragment, "").addToBackStack("").commit();

            getActivity().getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
                @Override
                public void onBackStackChanged() {
                    // A count of 0 means the child was popped and this screen is on top again, so
                    // the texts are re-read from the saved preferences.
                    if (getActivity() != null && getActivity().getSupportFragmentManager().getBackStackEntryCount() == 0) {
                        updateView();
                    }
                }
            });
        }
    }

    private void onLeave() {
        // Standalone exit posts Counter(0L, 4, -1) and leaves removal to whoever handles that
        // event.
        if (standalone) {
            org.greenrobot.eventbus.EventBus.getDefault().post(new Counter(0L, 4, -1));
        } else {

            // Any exception from building or committing the removal is swallowed, and Progress(2)
            // is still posted afterwards.
            try {
                if (getActivity() != null) {
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(AnimRes.enterAnim, AnimRes.exitAnim);
                    transaction.remove(SettingsSummaryFragment.this).commit();
                }
            } catch (Exception ignored) {

            }

            org.greenrobot.eventbus.EventBus.getDefault().post(new Progress(2));
        }
    }

    public final String getTitleText() {
        String result = "";
        // Any stored value other than 2, 3 or 4, such as 0, shows the first filter title.
        int currentMode = AppPreferences.getHandsFreeFilter(getActivity(), AppUtils.getStoredLanguageId(getActivity()), mode);

        switch (currentMode)
        {
            case 1: result = getString(ResourceIds2.firstFilterTitle); break;
            case 2: result = getString(ResourceIds2.secondFilterTitle); break;
            case 3: result = getString(ResourceIds2.thirdFilterTitle); break;
            case 4: result = getString(ResourceIds2.fourthFilterTitle); break;
            default: result = getString(ResourceIds2.firstFilterTitle); break;
        }

        return result;
    }

    private String getValueText() {
        float pause = AppPreferences.getHandsFreePause(getActivity(), AppUtils.getStoredLanguageId(getActivity()), mode);

        // The float goes in through String.valueOf, so a stored 1.5f appears as "1.5" in the
        // format.
        return getString(ResourceIds2.pauseFormat, String.valueOf(pause));
    }

    private String getRangeText() {
        String result = "";

        int pronunciation = AppPreferences.getHandsFreePronunciation(getActivity(), AppUtils.getStoredLanguageId(getActivity()), mode);
        final int languageIdLearn = AppUtils.getStoredLanguageId(getActivity());
        final int languageId = AppUtils.getLanguageId(getActivity());

        String firstLanguage = AppUtils.getLanguageTitle(getActivity(), languageIdLearn);
        String secondLanguage =  AppUtils.getLanguageTitle(getActivity(), languageId);

        // Cases follow the row order in LanguageOrderFragment: 1 is second to first, 2 is first to
        // second, 3 is the first title alone; any other value yields an empty string.
        switch (pronunciation)
        {
            case 1: result = secondLanguage + " -> " + firstLanguage; break;
            case 2: result = firstLanguage + " -> " + secondLanguage; break;
            case 3: result = firstLanguage; break;
        }

        return result;
    }

    private String getStatusText() {
        String result = "";
        int status = AppPreferences.getHandsFreeOrder(getActivity(), AppUtils.getStoredLanguageId(getActivity()), mode);

        // Any value other than 1 falls back to the second order title.
        switch (status)
        {
            case 1: result = getString(ResourceIds2.firstOrderTitle); break;
            case 2: result = getString(ResourceIds2.secondOrderTitle); break;
            default: result = getString(ResourceIds2.secondOrderTitle); break;
        }

        return result;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            // The saved mode is read back before the -1 check, so a restored standalone screen is
            // detected too.
            mode = savedInstanceState.getInt("mode", mode);
        }
        // A mode of -1 opens the screen on its own, with the default mode
        if (mode == -1) {
            standalone = true;
            mode = 2;
        }

        // Standalone and embedded screens use different layouts but share the view ids read in
        // onViewCreated.
        return inflater.inflate(standalone ? ResourceIdsMain.settingsSummaryStandalone : ResourceIdsMain.settingsSummary, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateView();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A standalone screen exits through the back button id, the embedded one through the close
        // button id.
        View topBar = view.findViewById(standalone ? ViewIds.backButton : ViewIds.closeButton);
        new AlphaTouchListener(topBar, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {
                onLeave();
                return false;
            }
        });

        LinearLayout modeContainer = view.findViewById(ViewIds.filterContainer);
        titleView = view.findViewById(ViewIds.filterValue);
        titleView.setText(getTitleText());

        summaryView = view.findViewById(ViewIds.pronunciationValue);
        summaryView.setText(getRangeText());

        statusView = view.findViewById(ViewIds.pauseValue);
        valueView = view.findViewById(ViewIds.orderValue);

        valueView.setText(getStatusText());
        statusView.setText(getValueText());
        
        new AlphaTouchListener(modeContainer, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {
                // Each child gets the current mode, so it reads and writes the same preference
                // keys that this summary displays.
                showFragment(new ModeOptionsFragment(mode));
                return false;
            }
        });

        LinearLayout languageContainer = view.findViewById(ViewIds.pronunciationContainer);

        // When isSimilarLanguage returns true, the pronunciation row is hidden and gets no touch
        // listener.
        if (AppUtils.isSimilarLanguage(getActivity())) {
            languageContainer.setVisibility(View.GONE);
        } else {
            new AlphaTouchListener(languageContainer, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View view) {
                    showFragment(new LanguageOrderFragment(mode));
                    return false;
                }
            });
        }

        LinearLayout speedContainer = view.findViewById(ViewIds.pauseContainer);
        new AlphaTouchListener(speedContainer, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {
                showFragment(new SpeedSettingsFragment(mode));
                return false;
            }
        });

        LinearLayout modeoptionContainer = view.findViewById(ViewIds.orderContainer);
        new AlphaTouchListener(modeoptionContainer, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {
                showFragment(new PlaybackModeFragment(mode));
                return false;
            }
        });

        LinearLayout settingsContainer = view.findViewById(ViewIds.moreSettingsContainer);
        new AlphaTouchListener(settingsContainer, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {
                showFragment(new SettingsFragment());
                return false;
            }
        });
    }

}
