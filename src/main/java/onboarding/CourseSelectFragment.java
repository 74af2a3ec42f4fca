/*
 * Shows the course list for onboarding and keeps the Next button enabled only while at least one
 * course is selected. The adapter reports the selected count through a callback, which updates
 * hasSelection and rebuilds the step. The first buildStep call instead takes hasSelection from the
 * number of courses already stored. Pressing Next persists the selection, applies it, starts a
 * product query and moves to step 3 or 2.
 */
package onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.language.ui.CourseLanguageAdapter;
import app.progress.CourseRepository;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.BillingManager2;

import screen.AdConfig;
import screen.OnboardingBaseFragment;

/**
 * Course selection screen.
 *
 * <p>Enables the next step once at least one course is selected.
 */
public class CourseSelectFragment extends OnboardingBaseFragment {

    /**
     * Makes only the first buildStep call reset hasSelection from the stored course count.
     */
    public boolean firstLaunch = true;
    public CourseLanguageAdapter courseAdapter;
    public boolean hasSelection = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.courseSelectFragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        RecyclerView recyclerView = view.findViewById(ViewIds.courseList);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        courseAdapter = new CourseLanguageAdapter(getActivity(), count -> {
            hasSelection = count > 0;
            buildStep();
        });
        recyclerView.setAdapter(courseAdapter);
        // When this flag is on, the selection counts as made and is persisted at once, before the
        // user touches the list.
        if (AppUtils.isFlagEnabled(getActivity())) {
            hasSelection = true;
            courseAdapter.persistSelection();
        }
    }

    @Override
    public void buildStep() {
        int headerHeightDp = AppUtils.getStoredCounter(getActivity()) == 1 ? 70 : 33;
        AdConfig adConfig = new AdConfig("screen_onb_select_course",
                ResourceIds.stepBackground,
                headerHeightDp,
                getString(ResourceIds2.selectCourseTitle),
                getString(ResourceIds2.nextButtonText));
        if (firstLaunch) {
            firstLaunch = false;
            // This replaces whatever the adapter callback or the flag set before the first build,
            // so a user who already has courses stored starts with Next enabled.
            hasSelection = new CourseRepository(getActivity()).getCourseCount() > 0;
        }
        adConfig.setNextEnabled(hasSelection);
        adConfig.setClickListener(new ClickListener() {
            @Override
            public void onClick(View v) {
                if (!hasSelection) {
                    return;
                }
                // The adapter is only null if the view was never created, so the persist is
                // skipped in that case.
                if (courseAdapter != null) {
                    courseAdapter.persistSelection();
                }
                if (getActivity() != null) {
                    AppUtils.applyCourseSelection(getActivity());
                    // The product query runs on the shared billing instance with the application
                    // context, after applyCourseSelection has run.
                    BillingManager2.getInstance(getActivity().getApplicationContext()).queryAllProducts(1);
                }
                boolean isEnglishStep = AppUtils.getStoredCounter(getActivity()) == 1;
                // Step 3 when the stored counter is 1, step 2 otherwise.
                stepListener.goToStep(isEnglishStep ? 3 : 2);
            }
        });
        if (stepListener != null) {
            stepListener.showScreen(adConfig);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        courseAdapter.reloadItems();
        // Records 2 when the stored counter is 1 and 1 otherwise, the reverse of what the
        // native-language screen records.
        AppPreferences.setLastVisitedOnboarding(getActivity(), AppUtils.getStoredCounter(getActivity()) == 1 ? 2 : 1);
    }

    /**
     * Callback shape that carries the number of selected courses.
     */
    public interface CourseCountListener {
        void onCountChanged(int count);
    }
}
