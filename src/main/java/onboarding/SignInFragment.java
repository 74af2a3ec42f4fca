/*
 * Offers three choices during onboarding. One starts a credential sign-in through the host
 * BaseAuthActivity, and two buttons move to other steps. Buttons are bound in onViewCreated and
 * again after a configuration change, when the layout is re-inflated into the existing root. A
 * successful sign-in comes back as a sticky NavigationEvent of type 2 with result 1, received
 * while registered on the EventBus between onResume and onStop.
 */
package onboarding;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.resources.ResourceIds;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.utils.AppUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import events2.NavigationEvent;

import screen.AdConfig;
import screen.OnboardingBaseFragment;

import achievements.AlphaTouchListener;

public class SignInFragment extends OnboardingBaseFragment {

    /**
     * Passes 1 and false to startCredentialLogin; its outcome arrives through onMessageEvent.
     */
    private boolean onSignInClicked(View v) {
        if (getActivity() != null) {
            ((BaseAuthActivity) getActivity()).startCredentialLogin(1, false);
        }
        return false;
    }

    private boolean onFirstOptionClicked(View v) {
        // Goes to step 19 when isScreenState returns 1, otherwise 21.
        stepListener.goToStep(AppUtils.isScreenState(getActivity()) == 1 ? 19 : 21);
        return false;
    }

    private boolean onSecondOptionClicked(View v) {
        // Goes to step 18 when isScreenState returns 1, otherwise 20.
        stepListener.goToStep(AppUtils.isScreenState(getActivity()) == 1 ? 18 : 20);
        return false;
    }

    @Override
    public void logScreenView() {
        // Screen id 665 is logged when isScreenState returns 1, otherwise 693.
        int screenId = AppUtils.isScreenState(getActivity()) == 1 ? 665 : 693;
        stepListener.logScreen(new AdConfig("screen_onb_sign_in", ResourceIds.onboardingScreenImage, screenId, null, null));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only a NullPointerException during the rebuild is swallowed, which can leave the root
        // cleared or unchanged.
        try {
            ViewGroup oldView = (ViewGroup) getView();

            if (oldView != null && getActivity() != null) {
                // The root view is reused as the container: its children are cleared, then the
                // layout is inflated again for the new configuration.
                oldView.removeAllViewsInLayout();

                // The container with attach set to false only supplies layout params; addView does
                // the attaching.
                View newView = onCreateView(getActivity().getLayoutInflater(), oldView, null);
                if (newView != null) {
                    // Listeners must be bound again because the new views replace the ones bound
                    // in onViewCreated.
                    bindButtons(newView);
                    oldView.addView(newView);
                }
            }
        } catch (NullPointerException ignore) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.signInChoiceLayout, container, false);
    }

    private void bindButtons(View v) {
        View signInBtn = v.findViewById(ViewIds.signInButton);
        AlphaTouchListener atlBtn = new AlphaTouchListener(signInBtn, true);
        atlBtn.setTouchListener(this::onSignInClicked);

        View firstBtn = v.findViewById(ViewIds.firstOptionButton);
        AlphaTouchListener atlFirstOption = new AlphaTouchListener(firstBtn, true);
        atlFirstOption.setTouchListener(this::onFirstOptionClicked);

        View lastBtn = v.findViewById(ViewIds.secondOptionButton);
        AlphaTouchListener atlLastOption = new AlphaTouchListener(lastBtn, true);
        atlLastOption.setTouchListener(this::onSecondOptionClicked);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NavigationEvent event) {
        // Only type 2 with result 1 acts, moving to step 21 or 23, the same targets LoginFragment
        // uses for this event.
        if (event != null && event.getType() == 2) {
            if (event.getResult() == 1) {
                stepListener.goToStep(AppUtils.isScreenState(getActivity()) == 1 ? 21 : 23);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The check is needed because onResume runs many times, and EventBus rejects registering
        // the same subscriber twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // No events are delivered here until the next resume registers again.
        EventBus.getDefault().unregister(this);
    }


    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        bindButtons(v);
    }
}
