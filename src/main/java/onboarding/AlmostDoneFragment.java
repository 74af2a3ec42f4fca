/*
 * Shows the near-final onboarding screen: on resume it records 7 as the last visited onboarding
 * screen, and buildStep hands the step host a config with height 245, no background resource (-1),
 * no title and the almost-done button text.
 */
package onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;

import com.norvotix.utils.AppPreferences;

import screen.AdConfig;
import screen.OnboardingBaseFragment;

/**
 * "Almost done" screen of the onboarding flow.
 */
public class AlmostDoneFragment extends OnboardingBaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.almostDoneFragment, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppPreferences.setLastVisitedOnboarding(getActivity(), 7);
    }

    @Override
    public void buildStep() {
        int height = 245;
        AdConfig adConfig = new AdConfig("screen_onb_almost_done", -1, height, null, getString(ResourceIds2.almostDoneButtonText));
        stepListener.showScreen(adConfig);
    }
}
