/*
 * Runs the registration step of onboarding. It inflates a layout with a continue button, terms
 * text with links and several sign-in buttons. Each touch goes either to another onboarding step
 * through listener.goToStep or to a login method on the hosting BaseAuthActivity. Buttons are
 * bound in onStart and again after a configuration change rebuilds the layout. From onResume until
 * onStop the fragment listens on the default EventBus, and a finish event sends the user on to one
 * of two steps, depending on paywall eligibility.
 */
package onboarding;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import app.resources.ColorRes;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import achievements.AlphaTouchListener;

import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.utils.AppUtils;

import events2.NavigationEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import screen.AdConfig;
import screen.OnboardingBaseFragment;

public class RegisterFragment extends OnboardingBaseFragment {

    /**
     * Replaced on each configuration change, and bindButtons always reads its views from the
     * current value.
     */
    public View rootView;

    public RegisterFragment() {
    }

    /**
     * Must run after rootView is inflated, and each call attaches fresh touch callbacks to the
     * views of the current layout.
     */
    private void bindButtons() {
        View button;
        button = rootView.findViewById(ViewIds.continueButton);
        new AlphaTouchListener(button, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View v) {
                // The target step depends only on whether the onboarding type is 1: 12 if it is,
                // 15 otherwise.
                listener.goToStep((AppUtils.getOnboardingType(getActivity()) == 1 ? 12 : 15));
                return false;
            }
        });
        //binding is only for html info text
        TextView termsInfoTextView =  rootView.findViewById(ViewIds.termsTextView);
        // Two anchor strings and an escaped ampersand are substituted into the terms format string
        // before the HTML is parsed, so the links become URL spans.
        Spanned termsInfoTextSpanned = Html.fromHtml(getString(ResourceIds2.termsInfoText,"<a href=\"https://www.learning-app.example/termsapp/\">Terms</a>","<a href=\"https://www.learning-app.example/privacyapp/\">Privacy Policy.</a>","&amp;"), Html.FROM_HTML_MODE_LEGACY);
        // Without LinkMovementMethod the link spans are drawn but do not respond to taps.
        termsInfoTextView.setMovementMethod(LinkMovementMethod.getInstance());

        termsInfoTextView.setLinkTextColor(ContextCompat.getColorStateList(getActivity(), ColorRes.linkColor));

        termsInfoTextView.setText(termsInfoTextSpanned);

        button = rootView.findViewById(ViewIds.credentialLoginButton);
        new AlphaTouchListener(button, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View v) {
                // getActivity returns null once the fragment is detached, and then the touch is
                // ignored; the cast requires the host to be a BaseAuthActivity.
                if(getActivity()!=null)
                    ((BaseAuthActivity)getActivity()).startCredentialLogin(1,true);
                return false;
            }
        });

        button = rootView.findViewById(ViewIds.loginButton);
        new AlphaTouchListener(button, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View v) {
                listener.goToStep((AppUtils.getOnboardingType(getActivity()) == 1 ? 14 : 17));
                return false;
            }
        });

        //start fb login stack
        button = rootView.findViewById(ViewIds.facebookButton);
        new AlphaTouchListener(button, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View v) {
                if(getActivity()!=null)
                    ((BaseAuthActivity)getActivity()).startFacebookLogin(1);
                return false;
            }
        });

        //start gmail login stack
        button = rootView.findViewById(ViewIds.googleButton);
        new AlphaTouchListener(button, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View v) {
                if(getActivity()!=null)
                    ((BaseAuthActivity)getActivity()).startGoogleLogin(1);
                return false;
            }
        });

        //start yahoo login stack
        button = rootView.findViewById(ViewIds.yahooButton);
        new AlphaTouchListener(button, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View v) {
                if(getActivity()!=null)
                    ((BaseAuthActivity)getActivity()).startYahooLogin(1);
                return false;
            }
        });

        // this login option is always hidden
        button = rootView.findViewById(ViewIds.extraLoginButton);
        // Hidden on every bind, including after the layout is rebuilt.
        button.setVisibility(View.GONE);
        button = rootView.findViewById(ViewIds.appleButton);
        new AlphaTouchListener(button, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View v) {
                if (getActivity() != null)
                    ((BaseAuthActivity) getActivity()).startAppleLogin(1);
                return false;
            }
        });

    }

    @Override
    public void showScreen() {
        // Asks the onboarding host to show this screen under the "screen_onb_register" key.
        listener.show(new AdConfig("screen_onb_register", -100, -100, null, null));
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            ViewGroup parent = (ViewGroup) getView();
            if (parent != null && getActivity() != null) {
                // The old views are removed and the layout is inflated again into the same parent,
                // which picks up resources for the new configuration. The fresh views have no
                // listeners until bindButtons runs.
                parent.removeAllViewsInLayout();
                rootView = onCreateView(getActivity().getLayoutInflater(), parent, null);
                if (rootView != null) {
                    bindButtons();
                    parent.addView(rootView);
                }
            }
        } catch (NullPointerException e) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(ResourceIdsMain.registerLayout, container, false);
        return rootView;
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NavigationEvent navigationEvent) {
        if (navigationEvent != null) {
            // Only type 2 is handled, and other event types are ignored.
            final int FINISH_EVENT = 2;

            switch (navigationEvent.getType()) {
                case FINISH_EVENT:
                    // If the activity is gone, the else branch runs and goes to step 21 or 23.
                    if(getActivity()!=null && ((BaseAuthActivity)getActivity()).isEligibleForPaywall())
                        listener.goToStep((AppUtils.getOnboardingType(getActivity()) == 1 ? 20 : 22));
                    else
                        listener.goToStep((AppUtils.getOnboardingType(getActivity()) == 1 ? 21 : 23));
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // EventBus rejects a second registration of the same subscriber, and onResume can run more
        // than once before onStop.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }



    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, reattaching listeners to the current views.
        bindButtons();
    }

    @Override
    public void onStop() {

        super.onStop();
        // Pairs with the registration in onResume, so no events are delivered while the fragment
        // is stopped.
        EventBus.getDefault().unregister(this);
    }
}
