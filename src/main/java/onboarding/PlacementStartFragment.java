/*
 * Shows the static placement-test intro layout and reports it to the host with a continue label.
 * The stored counter picks page id 910 when it is 1, and 924 otherwise.
 */
package onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;

import com.norvotix.utils.AppUtils;

import screen.AdConfig;
import screen.OnboardingBaseFragment;

public class PlacementStartFragment extends OnboardingBaseFragment {

    @Override
    public void trackScreen() {
        int pageId = AppUtils.getStoredCounter(getActivity()) == 1 ? 910 : 924;
        AdConfig config = new AdConfig(
                "screen_onb_placement_start",
                ResourceIds.onboardingIcon,
                pageId,
                null,
                getString(ResourceIds2.continueLabel)
        );

        listener.showAd(config);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the layout is inflated. There is no view setup after it, so the page adds no touch
        // handlers of its own.
        return inflater.inflate(ResourceIdsMain.fragmentPlacementStart, container, false);
    }
}
