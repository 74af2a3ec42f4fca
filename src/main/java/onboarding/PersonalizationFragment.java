package onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;

import screen.AdConfig;
import screen.OnboardingBaseFragment;

/**
 * Personalization step of onboarding. Its settings are sent to the host through adController when
 * the page is configured.
 */
public class PersonalizationFragment extends OnboardingBaseFragment {

    @Override
    public void onConfigure() {
        // 99 fills the slot that OnboardingFragment2 reads as the icon or progress value. The
        // screen name is what gets logged as the analytics screen view.
        adController.show(new AdConfig(
                "screen_onb_personalization",
                ResourceIds.personalizationBackground,
                99,
                getString(ResourceIds2.personalizationTitle),
                getString(ResourceIds2.personalizationSubtitle)
        ));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(ResourceIdsMain.personalizationFragmentLayout, container, false);
    }
}
