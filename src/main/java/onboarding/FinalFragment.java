/*
 * Shows the last onboarding page with a title filled in with the count text "320+", and reports
 * the page to the host with a fixed page id of 1000 and a final button label.
 */
package onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import screen.AdConfig;
import screen.OnboardingBaseFragment;

public class FinalFragment extends OnboardingBaseFragment {

    @Override
    public void trackScreen() {
        AdConfig config = new AdConfig(
                "screen_onb_final",
                ResourceIds.onboardingIcon,
                1000,
                null,
                getString(ResourceIds2.finalButtonLabel)
        );

        listener.showAd(config);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.fragmentFinal, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        TextView title = view.findViewById(ViewIds.titleText);
        // The title's format string takes "320+" as its only argument.
        title.setText(getResources().getString(ResourceIds2.finalTitleFormat, "320+"));
    }
}
