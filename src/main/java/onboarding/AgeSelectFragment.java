/*
 * Lets the user pick a birth year on a wheel that covers the last 100 years up to the current
 * year, turns that year into an age, and uses the choice to drive the step's Next button.
 * setupPicker fills the wheel in onViewCreated. onResume then restores a saved age, which sets
 * ageSelected so the posted scroll to the newest year is skipped. Each wheel change updates
 * selectedAge and ageSelected and rebuilds the step. Next saves the age, sets the course chapter
 * from it and moves on to the next step.
 */
package onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.aigestudio.wheelpicker.WheelPicker;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import app.resources.ColorRes;
import app.resources.DimenRes;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;
import app.sync.UserSyncManager;

import app.games.model.GameSettings2;

import screen.AdConfig;
import screen.OnboardingBaseFragment;

import java.time.Year;
import java.util.ArrayList;

/**
 * Birth year selection screen.
 *
 * <p>Converts the selected birth year to age and controls Next activation.
 */
public class AgeSelectFragment extends OnboardingBaseFragment {

    /**
     * True only once a year before the current year is chosen or a saved age is restored; it both
     * enables Next and lets the click handler save.
     */
    public boolean ageSelected = false;
    public WheelPicker agePicker;
    public int currentYear;
    public int selectedAge;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.ageSelectFragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        setupPicker(view);
    }

    @Override
    public void onResume() {
        loadSavedAge();
        super.onResume();
    }

    private void loadSavedAge() {
        int savedAge = AppPreferences.getUserAge(getActivity());
        // A stored age of zero or less counts as nothing saved, so the picker falls back to the
        // current year.
        if (savedAge > 0) {
            // Years run from the oldest at index 0 to the current year at the last index, so an
            // age maps to size - 1 - age: with 101 entries and a saved age of 25 the wheel lands
            // on index 75, which is the current year minus 25.
            agePicker.setSelectedItemPosition(agePicker.getData().size() - 1 - savedAge);
            selectedAge = savedAge;
            ageSelected = true;
            buildStep();
        }
    }

    private void setupPicker(View view) {
        if (getActivity() == null) {
            return;
        }
        currentYear = Year.now().getValue();
        agePicker = view.findViewById(ViewIds.agePicker);
        agePicker.setVisibleItemCount(5);
        agePicker.setCurtain(true);
        agePicker.setCurtainColor(ContextCompat.getColor(getActivity(), ColorRes.pickerCurtain));
        agePicker.setAtmospheric(true);
        agePicker.setItemTextColor(ContextCompat.getColor(getActivity(), ColorRes.pickerText));
        agePicker.setItemTextSize(getResources().getDimensionPixelSize(AppUtils.isCompactLayout(getActivity()) ? DimenRes.pickerTextSizeCompact : DimenRes.pickerTextSize));
        ArrayList<Integer> yearOptions = new ArrayList<>();
        // The inclusive range gives 101 entries, from currentYear - 100 up to currentYear.
        for (int year = currentYear - 100; year <= currentYear; year++) {
            yearOptions.add(year);
        }
        agePicker.setData(yearOptions);
        agePicker.setSelected(true);
        agePicker.setCurved(true);
        // Posted so the picker starts on the current year once it is laid out, unless an age was restored.
        agePicker.post(() -> {
            if (!ageSelected) {
                scrollToEnd(yearOptions);
            }
        });
        agePicker.setOnItemSelectedListener(this::onAgeSelected);
    }

    @Override
    public void buildStep() {
        if (getActivity() == null) {
            return;
        }
        // The height is 280 when the stored counter is 1 and 132 otherwise.
        int height = AppUtils.getStoredCounter(getActivity()) == 1 ? 280 : 132;
        AdConfig adConfig = new AdConfig("screen_onb_age_select", ResourceIds.stepBackground, height, null, getActivity().getString(ResourceIds2.nextButtonText));
        // Next stays disabled until a valid year is chosen, and the click handler below checks the
        // same flag again before saving.
        adConfig.setNextEnabled(ageSelected);
        adConfig.setClickListener(new ClickListener() {
            @Override
            public void onClick(View v) {
                if (ageSelected) {
                    saveSelectedAge();
                }
            }
        });
        if (stepListener != null) {
            stepListener.showScreen(adConfig);
        }
    }

    public final void saveSelectedAge() {
        if (getActivity() == null) {
            return;
        }
        AppPreferences.setUserAge(getActivity(), selectedAge);
        GameSettings2 settings = AppPreferences.getSettingsForCurrentCourse(getActivity());
        // Ages of 13 and under set chapter 1 and older ages chapter 0; the chapter read back from
        // settings is then uploaded under the key "ch".
        settings.setChapter(getActivity(), selectedAge <= 13 ? 1 : 0);
        new UserSyncManager().uploadSimpleSetting(getActivity(), "ch", settings.getChapter());
        boolean isEnglishStep = AppUtils.getStoredCounter(getActivity()) == 1;
        // The target is step 9 when the stored counter is 1 and step 5 otherwise.
        stepListener.goToStep(isEnglishStep ? 9 : 5);
    }

    public final void scrollToEnd(ArrayList<Integer> yearOptions) {
        agePicker.setSelectedItemPosition(yearOptions.size() - 1);
    }

    public final void onAgeSelected(WheelPicker wheelPicker, Object data, int position) {
        int selectedYear = (int) data;
        // Picking the current year gives age 0 and keeps Next disabled; picking currentYear - 30
        // gives age 30 and enables it.
        ageSelected = selectedYear < currentYear;
        selectedAge = currentYear - selectedYear;
        buildStep();
    }
}
