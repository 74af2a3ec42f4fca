/*
 * Presents the onboarding sign-in choices and routes each one either to another onboarding screen
 * through the navigator or to a provider login on the host activity, which the provider buttons
 * cast to BaseAuthActivity. Buttons are wired in bindButtons, which runs when the view is first
 * created and again after a configuration change rebuilds the layout in place. Between onResume
 * and onStop the fragment is subscribed to sticky NavigationEvents, and an event of type 2 with
 * value 1 moves on to the next screen.
 */
package onboarding;

import achievements.AlphaTouchListener;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;
import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.utils.AppUtils;
import events2.NavigationEvent;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import screen.AdConfig;
import screen.OnboardingBaseFragment;

public class OnboardingSignInFragment extends OnboardingBaseFragment {

    @Override
    public void configureScreen() {
        AdConfig config = new AdConfig("screen_onb_sign_in", -100, -100, null, null);
        config.setDismissible(true);
        navigator.applyConfig(config);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the screen in place: the old children are dropped, the layout is inflated again
        // for the new configuration, and buttons are rebound because their listeners belonged to
        // the discarded views. A NullPointerException during this is swallowed, leaving the view
        // group as it was at that point.
        try {
            ViewGroup viewGroup = (ViewGroup) getView();
            if (viewGroup != null && getActivity() != null) {
                viewGroup.removeAllViewsInLayout();
                // Inflated with attachToRoot false, so the root gets layout params from the view
                // group but is only attached by the addView below.
                View v = onCreateView(getActivity().getLayoutInflater(), viewGroup, null);
                if (v != null) {
                    bindButtons(v);
                    viewGroup.addView(v);
                }
            }
        } catch (NullPointerException e) {
            // ignore
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.fragmentOnboardingSignIn, container, false);
    }

    /**
     * Because the subscription is sticky, an event posted before this fragment registered is
     * delivered as soon as register runs in onResume.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final NavigationEvent eventObject) {
        if (eventObject == null) return;
        // Only type 2 with value 1 navigates; every other event is ignored.
        if (eventObject.getType() == 2) {
            if (eventObject.getValue() == 1) {
                // The screen-state check picks the destination: 21 when it returns 1, otherwise
                // 23.
                navigator.navigate(AppUtils.isScreenState(getActivity()) == 1 ? 21 : 23);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Guarded because EventBus throws if the same subscriber registers twice, which would
        // happen when onResume follows onPause without an onStop in between.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Pairs with the register in onResume; after onStop no navigation events reach this
        // fragment until it resumes.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        bindButtons(view);
    }


    /**
     * Called for every freshly inflated layout, so each listener is created anew for the current
     * views.
     */
    private void bindButtons(@NonNull View view) {
        View signInButton = view.findViewById(ViewIds.closeButton);
        AlphaTouchListener alphaLogIn = new AlphaTouchListener(signInButton, true);
        alphaLogIn.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View v) {
                // Bound to the view with the close-button id; navigates to 17 when the
                // screen-state check returns 1, else 19.
                navigator.navigate(AppUtils.isScreenState(getActivity()) == 1 ? 17 : 19);
                return false;
            }
        });

        View signUpButton = view.findViewById(ViewIds.signUpButton);
        AlphaTouchListener alphaSignUp = new AlphaTouchListener(signUpButton, true);
        alphaSignUp.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View v) {
                navigator.navigate(AppUtils.isScreenState(getActivity()) == 1 ? 19 : 21);
                return false;
            }
        });

        View credentialSignInButton =  view.findViewById(ViewIds.credentialSignInButton);
        AlphaTouchListener alphaCredentialLogIn = new AlphaTouchListener(credentialSignInButton, true);
        alphaCredentialLogIn.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View v) {
                // Each provider button first checks for an attached activity, since getActivity
                // returns null once the fragment is detached, then casts it and passes 1 to the
                // login call.
                if (getActivity() != null) {
                    ((BaseAuthActivity) getActivity()).startCredentialLogin(1, false);
                }
                return false;
            }
        });

        View facebookSignInButton = view.findViewById(ViewIds.facebookSignInButton);
        AlphaTouchListener alphaFacebookLogIn = new AlphaTouchListener(facebookSignInButton, true);
        alphaFacebookLogIn.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View v) {
                if (getActivity() != null) {
                    ((BaseAuthActivity) getActivity()).startFacebookLogin(1);
                }
                return false;
            }
        });

        View googleSignInButton = view.findViewById(ViewIds.googleSignInButton);
        AlphaTouchListener alphaGoogleLogIn = new AlphaTouchListener(googleSignInButton, true);
        alphaGoogleLogIn.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View v) {
                if (getActivity() != null) {
                    ((BaseAuthActivity) getActivity()).startGoogleLogin(1);
                }
                return false;
            }
        });

        View yahooSignInButton = view.findViewById(ViewIds.yahooSignInButton);
        AlphaTouchListener alphaYahooLogIn = new AlphaTouchListener(yahooSignInButton, true);
        alphaYahooLogIn.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View v) {
                if (getActivity() != null) {
                    ((BaseAuthActivity) getActivity()).startYahooLogin(1);
                }
                return false;
            }
        });

        View socialSignIn = view.findViewById(ViewIds.socialSignInButton);
        // Hidden on every bind, so it stays gone after a configuration rebuild too.
        socialSignIn.setVisibility(View.GONE);

        View appleSignInButton = view.findViewById(ViewIds.appleSignInButton);
        AlphaTouchListener alphaAppleLogIn = new AlphaTouchListener(appleSignInButton, true);
        alphaAppleLogIn.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View v) {
                if (getActivity() != null) {
                    ((BaseAuthActivity) getActivity()).startAppleLogin(1);
                }
                return false;
            }
        });
    }
}
