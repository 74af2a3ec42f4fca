/*
 * Collects the user's birth year on an onboarding step with a wheel picker and turns it into an
 * age. onViewCreated fills the picker with the last hundred years and preselects the current year.
 * Each selection then updates selectedAge and enables the bottom bar's next button only for years
 * before the current one. On next, the age is stored, a chapter of 1 or 0 is set for the current
 * course and uploaded, and the flow moves to step 21 or 23. onStart does the first animated bar
 * setup once; showContent repeats it without animation.
 */
package app.onboarding2;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import bottombar.BottomBar;
import bottombar.BottomBarCallback;
import app.games.model.GameSettings2;
import app.resources.ColorRes;
import app.resources.DimenRes;
import app.resources.DrawableIds;
import app.resources.IntegerIds;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ViewIds;
import app.sync.UserSyncManager;

import com.aigestudio.wheelpicker.WheelPicker;
import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import java.time.Year;
import java.util.ArrayList;

public class BirthYearFragment extends BaseFragment {

    /**
     * Hidden in showMessage once the delayed bottom-bar message is shown.
     */
    private View loadingView;
    private WheelPicker yearPicker;
    private int selectedAge;
    /**
     * started makes onStart's setup run once per instance even if onStart is called again.
     * isBeforeCurrentYear starts false, so next stays disabled until onYearSelected reports an
     * earlier year.
     */
    private boolean started = false, isBeforeCurrentYear = false, hasSavedAccount;
    private int currentYear;

    public BirthYearFragment() {

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIds.fragmentBirthYear, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        if (!started) {
            started = true;
            showContent(true);
            refreshMenu();

            if (toolbarController != null) {
                toolbarController.setNextEnabled(isBeforeCurrentYear);
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Read before onNext can run; when true, onNext goes to step 23 even for adults.
        hasSavedAccount = AppPreferences.isOnboardingSkipRegister(getActivity());

        setupYearPicker(view);
    }

    @Override
    public void showContent() {
        slideInView();

        showContent(false);

        if (toolbarController != null) {
            toolbarController.setNextEnabled(isBeforeCurrentYear);
        }
    }

    private void saveSelectedAge() {
        if (getActivity() != null) {
            AppPreferences.setUserAge(getActivity(), selectedAge);

            GameSettings2 settings = AppPreferences.getSettingsForCurrentCourse(getActivity());

            // Ages up to 13 get chapter 1 and all others chapter 0; e.g. selectedAge 13 gives 1
            // and 14 gives 0.
            settings.setChapter(getActivity(), (selectedAge <= 13 ? 1 : 0));

            UserSyncManager syncManager = new UserSyncManager();

            // The chapter is read back from settings after setChapter, so the upload matches what
            // was stored.
            syncManager.uploadSimpleSetting(getActivity(), "ch", settings.getChapter());
        }
    }

    private void setupYearPicker(View view) {
        if (getActivity() != null) {
            loadingView = view.findViewById(ViewIds.loadingView);
            // Kept in a field so onYearSelected measures ages against the same year the list was
            // built from.
            currentYear = Year.now().getValue();
            yearPicker = view.findViewById(ViewIds.yearPicker);

            int visibleItems = 5, minAge = 100;

            yearPicker.setVisibleItemCount(visibleItems);
            yearPicker.setCurtain(true);
            yearPicker.setCurtainColor(ContextCompat.getColor(getActivity(), ColorRes.pickerCurtain));
            yearPicker.setAtmospheric(true);
            yearPicker.setItemTextColor(ContextCompat.getColor(getActivity(), ColorRes.pickerText));
            yearPicker.setItemTextSize(getResources().getDimensionPixelSize(AppUtils.isLargeScreen(getActivity()) ? DimenRes.pickerTextSizeLarge : DimenRes.pickerTextSize));

            ArrayList<Integer> years = new ArrayList<>();

            // Fills 101 consecutive years in ascending order, from 100 years before the current
            // one up to the current year itself.
            for (int age = currentYear - minAge; age <= currentYear; age++) {
                years.add(age);
            }

            yearPicker.setData(years);
            yearPicker.setSelected(true);
            yearPicker.setCurved(true);

            // Posted so the selection is applied after the picker has been laid out; the last
            // index holds the current year.
            yearPicker.post(() -> scrollToLastYear(years));

            yearPicker.setOnItemSelectedListener((picker, data, position) -> onYearSelected(picker, data, position));
        }
    }

    private void scrollToLastYear(ArrayList<Integer> years) {
        yearPicker.setSelectedItemPosition(years.size() - 1);
    }

    private void onYearSelected(WheelPicker picker, Object data, int position) {
        int birthYear = (int) data;

        // E.g. a birth year 14 below currentYear gives selectedAge 14 and enables next, while
        // picking the current year gives age 0 and disables it.
        isBeforeCurrentYear = birthYear < currentYear;
        selectedAge = currentYear - birthYear;

        toolbarController.setNextEnabled(isBeforeCurrentYear);
    }

    private void showContent(boolean animate) {
        FragmentActivity activity = getActivity();

        if (activity != null) {
            AppUtils.applyActivityBarColors(getActivity(), ColorRes.onboardingBar, ColorRes.onboardingBar);
        }

        if (toolbarController != null) {
            toolbarController.setBackVisibility(BottomBar.Visibility.VISIBLE);
            toolbarController.setNextVisibility(BottomBar.Visibility.VISIBLE);
            toolbarController.setNextIcon(DrawableIds.nextIcon);
            toolbarController.setPanelVisibility(BottomBar.Visibility.GONE);
            toolbarController.setPanelFooterVisibility(BottomBar.Visibility.GONE);

            String message = activity.getString(ResourceIds2.continueText);

            // Shows the continue message after the transition. With animation it waits 85% of the
            // transition duration, e.g. a duration of 400 gives 340 ms; otherwise it waits 1 ms.
            new Handler().postDelayed(
                    () -> showMessage(message),
                    animate ? Math.round(activity.getResources().getInteger(IntegerIds.transitionDuration) * 0.85) : 1
            );

            toolbarController.setCallback(new BottomBarCallback() {
                @Override
                public void onNext() {
                    saveSelectedAge();

                    // Adults without a saved account go to step 21; minors, and anyone with a
                    // saved account, go to step 23.
                    if(selectedAge >= 18 && !hasSavedAccount){
                        toolbarController.goToStep(21);
                    }else{
                        toolbarController.goToStep(23);
                    }
                }

                @Override
                public void onBack() {
                    toolbarController.goBack();
                }
            });

            toolbarController.show(animate);
        }
    }

    private void refreshMenu() {
        if(getActivity() instanceof BaseAuthActivity){
            ((BaseAuthActivity) getActivity()).logAskAge();
        }
    }

    /**
     * Runs from the delayed handler set up in showContent, after onViewCreated has already looked
     * up loadingView.
     */
    private void showMessage(String message) {
        loadingView.setVisibility(View.GONE);

        toolbarController.setMessageVisibility(BottomBar.Visibility.VISIBLE);
        toolbarController.setReplyVisibility(BottomBar.Visibility.VISIBLE);
        toolbarController.setMessage(message);
    }
}
