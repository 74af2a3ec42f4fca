/*
 * Shows a single-choice list of native languages and keeps the selected row in view. The adapter
 * reports two events. A selection rebuilds the step, and a revert scrolls back to the selected row
 * after a short delay. onStart also jumps straight to the selected row, and buildStep sets the
 * layout direction from whether the app's language is right-to-left.
 */
package onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.language.ui.LanguageRadioAdapter;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import screen.AdConfig;
import screen.OnboardingBaseFragment;

/**
 * Native-language selection screen.
 */
public class NativeLanguageFragment extends OnboardingBaseFragment {

    public RecyclerView nativeList;
    public LanguageRadioAdapter nativeAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.nativeLanguageFragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        nativeList = view.findViewById(ViewIds.nativeList);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        nativeList.setLayoutManager(layoutManager);
        LanguageRadioAdapter.ChangeListener changeListener = new LanguageRadioAdapter.ChangeListener() {
            @Override
            public void onRevert() {
                // The scroll runs 100 ms later rather than at once, so the visible range is read
                // only when the scroll actually happens.
                nativeList.postDelayed(() -> scrollToSelected(layoutManager), 100L);
            }

            @Override
            public void onSelect() {
                buildStep();
            }

            private void scrollToSelected(LinearLayoutManager layoutManager) {
                // Half the visible span is added to the selected index so the list scrolls past
                // it: with rows 4 to 10 visible the offset is round(6 / 2) = 3, so a selected
                // index of 20 scrolls to 23, which keeps the selected row away from the bottom
                // edge when scrolling down.
                int visibleItems = Math.round(Math.abs(layoutManager.findLastVisibleItemPosition() - layoutManager.findFirstVisibleItemPosition()) / 2f);
                nativeList.smoothScrollToPosition(nativeAdapter.findSelectedPosition() + visibleItems);
            }
        };
        // The adapter is told whether a native language is still missing from preferences.
        nativeAdapter = new LanguageRadioAdapter(getActivity(), changeListener, AppPreferences.isNativeLanguageMissing(getActivity()));
        nativeList.setAdapter(nativeAdapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A jump without animation, so the selected row is already visible when the screen starts.
        nativeList.scrollToPosition(nativeAdapter.findSelectedPosition());
    }

    @Override
    public void buildStep() {
        int height = AppUtils.getStoredCounter(getActivity()) == 1 ? 35 : 66;
        AdConfig adConfig = new AdConfig("screen_onb_select_native", ResourceIds.stepBackground, height, getString(ResourceIds2.selectNativeTitle), getString(ResourceIds2.nextButtonText));
        // Layout mode -1 for a right-to-left app language, 1 otherwise.
        if (AppUtils.isRtlLanguage(getActivity(), AppUtils.getLanguageId(getActivity()))) {
            adConfig.setLayoutMode(-1);
        } else {
            adConfig.setLayoutMode(1);
        }
        if (stepListener != null) {
            stepListener.showScreen(adConfig);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Records 1 when the stored counter is 1 and 2 otherwise.
        AppPreferences.setLastVisitedOnboarding(getActivity(), AppUtils.getStoredCounter(getActivity()) == 1 ? 1 : 2);
    }
}
