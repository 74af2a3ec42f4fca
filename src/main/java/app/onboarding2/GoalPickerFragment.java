/*
 * Shows an onboarding step with four daily-goal options, where a choice enables the bottom bar's
 * button, stores a game mode in the current course settings and uploads it. onViewCreated builds
 * the list and routes the adapter's listener to onGoalPicked. onStart sets up the shared bottom
 * bar once, with animation, and showContent sets it up again without animation. The hasChosen flag
 * keeps the button's enabled state the same across those setups.
 */
package app.onboarding2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.games.model.GameSettings2;
import app.language.CheckableItem;
import app.language.ChoiceAdapter;
import app.resources.ColorRes;
import app.resources.ResourceIds;
import app.resources.ResourceIdsMain;
import resources.StringIds;
import app.resources.ViewIds;

import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import app.sync.UserSyncManager;

import java.util.ArrayList;

import bottombar.BottomBarCallback;
import bottombar.BottomBar;

public class GoalPickerFragment extends BaseFragment {

    /**
     * Guards onStart so the logging call and the animated bar setup run only on the first start of
     * this instance, even if onStart fires again when the fragment returns.
     */
    public boolean started = false;
    /**
     * Becomes true on the first chosen pick and is never reset here, so later setups keep the
     * button enabled.
     */
    public boolean hasChosen = false;

    /**
     * animate is true only from the first onStart, where the title's slide-in is also scheduled;
     * showContent passes false. Next moves to step 9 and Back steps back through the controller.
     */
    private void configureSheet(boolean animate) {
        if (getActivity() != null) {
            AppUtils.applyActivityBarColors(getActivity(), ColorRes.onboardingBackground, ColorRes.onboardingBackground);
        }

        if (toolbarController != null) {
            toolbarController.setIconVisibility(BottomBar.Visibility.VISIBLE);
            toolbarController.setIcon(ResourceIds.barIcon);
            toolbarController.setHeaderVisibility(BottomBar.Visibility.VISIBLE);
            // Math.round turns the float into an int, here 258.
            toolbarController.setHeaderHeight(Math.round(258.0645F));
            toolbarController.setTitleVisibility(BottomBar.Visibility.VISIBLE);

            toolbarController.setTitle(getString(StringIds.goalTitle));
            if (animate) {
                scheduleSlideIn(getString(StringIds.goalTitle));
            }

            toolbarController.setButtonVisibility(BottomBar.Visibility.VISIBLE);
            toolbarController.setBackVisibility(BottomBar.Visibility.VISIBLE);
            toolbarController.setProgressVisibility(BottomBar.Visibility.VISIBLE);
            toolbarController.setButtonText(getString(StringIds.goalButton));

            toolbarController.setCallback(new BottomBarCallback() {
                @Override
                public void onNext() {
                    toolbarController.goToStep(9);
                }

                @Override
                public void onBack() {
                    toolbarController.goBack();
                }
            });

            toolbarController.apply(animate);
        }
    }

    private void refreshActivity() {
        if (getActivity() instanceof BaseAuthActivity) {
            ((BaseAuthActivity) getActivity()).logDailyGoal();
        }
    }

    @Override
    public void showContent() {
        slideInView();
        configureSheet(false);
        if (toolbarController != null) {
            toolbarController.setButtonEnabled(hasChosen);
        }
    }

    /**
     * Acts only on a chosen pick; a false chosen leaves hasChosen and the button as they were. The
     * mode is written into settings and then read back with getGameMode for the upload, so the
     * uploaded value is whatever settings now hold. Both steps sit inside the controller check and
     * do not run when no controller is set.
     */
    public final void onGoalPicked(GameSettings2 settings, boolean chosen, int mode) {
        if (chosen) {
            hasChosen = true;
            if (toolbarController != null) {
                toolbarController.setButtonEnabled(true);
                settings.setGameMode(getContext(), mode);
                UserSyncManager syncManager = new UserSyncManager();
                syncManager.uploadSimpleSetting(getContext(), "go", settings.getGameMode());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.goalPickerLayout, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!started) {
            started = true;
            refreshActivity();
            configureSheet(true);
            if (toolbarController != null) {
                toolbarController.setButtonEnabled(hasChosen);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Settings are read once here and captured by the listener, so every pick writes into this
        // same object.
        final GameSettings2 settings = AppPreferences.getSettingsForCurrentCourse(getActivity());
        RecyclerView recyclerView = view.findViewById(ViewIds.optionsList);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        ArrayList<CheckableItem> items = new ArrayList<>();
        // Ids 1 to 4 label the 5, 10, 15 and 20 minute options in list order.
        items.add(new CheckableItem(1, getString(StringIds.goalMinutes, "5"), getString(StringIds.goalDescription1)));
        items.add(new CheckableItem(2, getString(StringIds.goalMinutes, "10"), getString(StringIds.goalDescription2)));
        items.add(new CheckableItem(3, getString(StringIds.goalMinutes, "15"), getString(StringIds.goalDescription3)));
        items.add(new CheckableItem(4, getString(StringIds.goalMinutes, "20"), getString(StringIds.goalDescription4)));

        ChoiceAdapter adapter = new ChoiceAdapter(getActivity(), items);
        adapter.setListener((chosen, mode) -> onGoalPicked(settings, chosen, mode));
        recyclerView.setAdapter(adapter);
    }
}
