/*
 * Shows a consent screen inside a child container and moves the onboarding flow on once the user
 * agrees. The privacy screen is hosted first. Agreeing there advances the flow at once. Declining
 * swaps in a settings screen, and agreeing on that screen advances to the same step. Both the
 * target step and the logged screen id depend on whether AppUtils.isScreenState returns 1. All
 * navigation goes through the inherited stepListener.
 */
package onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.consent.BaseConsentFragment;
import app.consent.ConsentSettingsFragment;
import app.consent.PrivacyFragment;
import app.resources.ResourceIds;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.norvotix.utils.AppUtils;

import screen.AdConfig;
import screen.OnboardingBaseFragment;

public class ConsentFragment extends OnboardingBaseFragment {

    @Override
    public void logScreenView() {
        // Screen id 560 is logged when isScreenState returns 1, and 429 for any other value.
        int screenId = AppUtils.isScreenState(getActivity()) == 1 ? 560 : 429;
        stepListener.logScreen(new AdConfig("screen_onb_consent", ResourceIds.onboardingScreenImage, screenId, null, null));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.consentLayout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        // Any exception while building or committing the child fragments is swallowed, so the
        // container stays empty instead of the host crashing.
        try {
            BaseConsentFragment privacyFragment = new PrivacyFragment();
            privacyFragment.setShowHeader(true);

            // The listener is attached before the commit, so the child already has its callbacks
            // when it first appears.
            privacyFragment.setListener(new BaseConsentFragment.ConsentListener() {

                @Override
                public void onAgree() {
                    // Agreeing goes to step 23 when isScreenState returns 1, otherwise to step 14.
                    getNavigator(ConsentFragment.this).goToStep(AppUtils.isScreenState(getActivity()) == 1 ? 23 : 14);
                }

                @Override
                public void onDecline() {
                    // Declining does not leave onboarding: the settings screen replaces the
                    // privacy screen in the same container.
                    BaseConsentFragment settingsFragment = new ConsentSettingsFragment();
                    settingsFragment.setListener(new BaseConsentFragment.ConsentListener() {

                        @Override
                        public void onAgree() {
                            // Uses the same target as the privacy agree, so both paths land on one
                            // step.
                            getCallbacks(ConsentFragment.this).goToStep(AppUtils.isScreenState(getActivity()) == 1 ? 23 : 14);
                        }

                        @Override
                        public void onDecline() {
                        }
                    });
                    settingsFragment.setShowHeader(true);

                    // The child fragment manager ties the nested screens to this fragment's
                    // lifecycle.
                    getChildFragmentManager().beginTransaction()
                            .replace(ViewIds.consentContainer, settingsFragment, null)
                            .commit();
                }
            });

            getChildFragmentManager().beginTransaction()
                    .replace(ViewIds.consentContainer, privacyFragment, null)
                    .commit();
        } catch (Exception ignored) {
        }
    }

    /**
     * Both static accessors return the same stepListener field, which the anonymous listeners
     * reach through an explicit fragment reference.
     */
    public static OnboardingHost.StepListener getCallbacks(ConsentFragment fragment) {
        return fragment.stepListener;
    }

    public static OnboardingHost.StepListener getNavigator(ConsentFragment fragment) {
        return fragment.stepListener;
    }
}
