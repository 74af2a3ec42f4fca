/*
 * Hosts the privacy consent step: it hides every bottom bar control and places consent fragments
 * in a child container. A PrivacyFragment is shown first. Agreeing opens step 27, and declining
 * swaps in a ConsentSettingsFragment whose agreement also opens step 27. onStart sets up the bar
 * and logs the step once, guarded by started, and showContent repeats the bar setup without
 * animation.
 */
package app.onboarding2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.utils.AppUtils;

import app.consent.BaseConsentFragment;
import app.consent.ConsentSettingsFragment;
import app.consent.PrivacyFragment;

import app.resources.ColorRes;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import bottombar.BottomBar;
import bottombar.BottomBarCallback;

public class DialogHostFragment extends BaseFragment {

    /**
     * Flipped on the first onStart, so the logging and the animated bar setup happen once per
     * fragment instance.
     */
    public boolean started = false;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.fragmentConsentHost, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!started) {
            started = true;
            hideNavButtons(true);
            notifyActivity();
        }
    }

    @Override
    public void showContent() {
        slideInView();
        hideNavButtons(false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs on every view creation, so a recreated view gets a fresh PrivacyFragment in its
        // container.
        showConsentDialog();
    }

    private void showConsentDialog() {
        // Any exception while building or committing the child fragments is swallowed, and nothing
        // retries it.
        try {
            BaseConsentFragment fragment = new PrivacyFragment();
            fragment.setShowHeader(true);
            fragment.setListener(new BaseConsentFragment.ConsentListener() {
                @Override
                public void onAgree() {
                    toolbarController.openStep(27);
                }

                @Override
                public void onDecline() {
                    // The settings fragment replaces the privacy fragment in the same container.
                    BaseConsentFragment settingsFragment = new ConsentSettingsFragment();
                    settingsFragment.setListener(new BaseConsentFragment.ConsentListener() {
                        @Override
                        public void onAgree() {
                            toolbarController.openStep(27);
                        }

                        // Declining from the settings screen does nothing and leaves that screen
                        // in place; only agreeing moves forward.
                        @Override
                        public void onDecline() {

                        }
                    });
                    settingsFragment.setShowHeader(true);
                    getChildFragmentManager().beginTransaction()
                            .replace(ViewIds.consentContainer, settingsFragment, null)
                            .commit();
                }
            });

            // The child fragment manager ties the consent fragments to this fragment's lifecycle.
            getChildFragmentManager().beginTransaction()
                    .replace(ViewIds.consentContainer, fragment, null)
                    .commit();

        } catch (Exception ignored) {
        }
    }

    /**
     * Despite the flag's name, this only hides controls; the bar itself is still shown, animated
     * on the first start.
     */
    private void hideNavButtons(boolean animate) {
        if (getActivity() != null) {
            AppUtils.applyActivityBarColors(getActivity(), ColorRes.onboardingBar, ColorRes.onboardingBar);
        }

        if (toolbarController == null) return;

        toolbarController.setTitleVisibility(BottomBar.Visibility.GONE);
        toolbarController.setIconVisibility(BottomBar.Visibility.GONE);
        toolbarController.setProgressVisibility(BottomBar.Visibility.GONE);
        toolbarController.setProgressTextVisibility(BottomBar.Visibility.GONE);

        toolbarController.setButtonVisibility(BottomBar.Visibility.GONE);
        toolbarController.setButtonTextVisibility(BottomBar.Visibility.GONE);
        // onNext is empty because the continue button is hidden; only back navigation stays
        // active.
        toolbarController.setCallback(new BottomBarCallback() {
            @Override
            public void onNext() {
            }

            @Override
            public void onBack() {
                toolbarController.goBack();
            }
        });
        toolbarController.show(animate);
    }

    /**
     * Logs only when the host is a BaseAuthActivity.
     */
    private void notifyActivity() {
        if (getActivity() instanceof BaseAuthActivity) {
            ((BaseAuthActivity) getActivity()).logPrivacyConsent();
        }
    }
}
