/*
 * Runs the registration step of onboarding. It offers credential login, email sign-up, skip, terms
 * and login entries, and each one sends a numbered step to stepListener. onCreateView inflates the
 * layout and works out hasAccount and hasPromo. setupViews reads rootView and hasAccount to wire
 * the listeners, and it runs on every onStart and again after a configuration-change rebuild.
 * Between onResume and onStop the fragment is registered on EventBus, and a NavigationEvent of
 * type 2 picks the next paywall step.
 */
package onboarding;

import achievements.AlphaTouchListener;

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
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import app.progress.SubscriptionManager;
import app.resources.ColorRes;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import events2.NavigationEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import screen.AdConfig;
import screen.OnboardingBaseFragment;

public class OnboardingRegisterFragment extends OnboardingBaseFragment {

    /**
     * hasAccount hides the login button. hasPromo is set from isEuCountry and picks step 16 or
     * step 23 in onLoginClicked.
     */
    public boolean hasAccount = false, hasPromo = false;

    /**
     * Replaced when the view is rebuilt on a configuration change; setupViews always reads the
     * current value.
     */
    public View rootView;

    public OnboardingRegisterFragment(){
        super();
    }

    @Override
    public void loadAd() {
        int height, weight;

        // Height is 561, or 490 when isScreenState reports 1.
        height = 561;
        if (AppUtils.isScreenState(getActivity()) == 1)
            height = 490;

        weight = ResourceIds.registerIcon;

        stepListener.setAdConfig(new AdConfig("screen_onb_register", weight,height, null, null));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(ResourceIdsMain.onboardingRegisterLayout, container, false);

        // The stored family offer id must not be null, since isEmpty is called on it. A non-empty
        // id alone is enough to mark an account.
        hasAccount = !AppPreferences.getFamilySubscriptionOfferId(getActivity()).isEmpty();
        hasPromo = AppUtils.isEuCountry(getActivity());

        // Both the active and the family flags of the family product's yearly offer must be true.
        // Its document id is then stored, so the check above finds a non-empty id next time.
        boolean isFamilyActive = SubscriptionManager.getInstance(getContext()).getPurchaseByProductId("com.fel.one.family").getConfig().getYearlyOffer().isActive();
        boolean isFamilyShared = SubscriptionManager.getInstance(getContext()).getPurchaseByProductId("com.fel.one.family").getConfig().getYearlyOffer().isFamily();

        if (isFamilyActive && isFamilyShared) {
            hasAccount = true;
            String familyOfferId = SubscriptionManager.getInstance(getContext()).getPurchaseByProductId("com.fel.one.family").getConfig().getYearlyOffer().getDocumentId();
            AppPreferences.setFamilySubscriptionOfferId(getActivity(), familyOfferId);
        }


        return rootView;
    }

    /**
     * Terms always go to step 17, whatever the screen state.
     */
    private boolean onTermsClicked(View v) {
        stepListener.onStep(17);
        return false;
    }

    /**
     * With isScreenState 1, a promo country goes to step 16 and others to step 23. Any other
     * screen state goes to step 25.
     */
    private boolean onLoginClicked(View v) {
        if (AppUtils.isScreenState(getActivity()) == 1) {
            if (hasPromo) {
                stepListener.onStep(16);
            } else {
                stepListener.onStep(23);
            }
        } else {
            stepListener.onStep(25);
        }
        return false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NavigationEvent event) {
        // Only events of type 2 are handled. For example, with screen state 1 and a host that is
        // not eligible for the paywall, the step is 21. A detached fragment also takes the
        // non-eligible branch.
        if (event != null && event.getType() == 2) {
            if (getActivity() != null && ((BaseAuthActivity) getActivity()).isEligibleForPaywall()) {
                stepListener.onStep(AppUtils.isScreenState(getActivity()) == 1 ? 20 : 22);
            } else {
                stepListener.onStep(AppUtils.isScreenState(getActivity()) == 1 ? 21 : 23);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The check is needed because onResume can run again before onStop, and EventBus throws
        // when the same subscriber is registered twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            ViewGroup container = (ViewGroup) getView();

            if (container != null && getActivity() != null) {
                // Rebuilds in place. Children are removed and onCreateView runs again, which
                // recomputes the flags and may store the family id again. Listeners are rewired,
                // then the new root is added. Any NullPointerException during the rebuild is
                // swallowed.
                container.removeAllViewsInLayout();

                rootView = onCreateView(getActivity().getLayoutInflater(), container, null);

                if (rootView != null) {
                    setupViews();
                    container.addView(rootView);
                }
            }
        } catch (NullPointerException ex){
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        setupViews();
    }



    /**
     * Requires rootView to be set, so it must run after onCreateView.
     */
    public final void setupViews(){
        TextView tvTermsLink = rootView.findViewById(ViewIds.registerTermsText);

        // The format string receives two anchor tags and an escaped ampersand. Html.fromHtml turns
        // the anchors into URL spans, and LinkMovementMethod makes those spans clickable.
        String linkText = getString(ResourceIds2.termsFormat,
                "<a href=\"https://www.app-site.example/termsapp/\">Terms</a>",
                "<a href=\"https://www.app-site.example/privacyapp/\">Privacy Policy.</a>", "&amp;");

        Spanned result = Html.fromHtml(linkText, Html.FROM_HTML_MODE_LEGACY);

        tvTermsLink.setMovementMethod(LinkMovementMethod.getInstance());
        tvTermsLink.setLinkTextColor(ContextCompat.getColorStateList(getActivity(), ColorRes.linkColor));
        tvTermsLink.setText(result);

        TextView tv = rootView.findViewById(ViewIds.registerTermsButton);
        new AlphaTouchListener(tv, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View v) {
                return onTermsClicked(v);
            }
        });

        tv = rootView.findViewById(ViewIds.loginButton);

        // An existing account hides the login entry, so it gets no touch listener.
        if (hasAccount) {
            tv.setVisibility(View.GONE);
        } else {
            AppUtils.setLinkStyle(getActivity(), tv, 2);

            new AlphaTouchListener(tv, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View v) {
                    return onLoginClicked(v);
                }
            });
        }


        final View btnCredential = rootView.findViewById(ViewIds.credentialButton);
        new AlphaTouchListener(btnCredential, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View v) {
                // Starts credential login on the host with the arguments 1 and true; the host must
                // be a BaseAuthActivity.
                if (getActivity() != null)
                    ((BaseAuthActivity)getActivity()).startCredentialLogin(1, true);

                return false;
            }
        });

        final View btnEmail = rootView.findViewById(ViewIds.emailButton);
        new AlphaTouchListener(btnEmail, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View v) {
                // Email sign-up goes to step 14 when isScreenState is 1, otherwise to step 17.
                // Skip below uses 13 or 16 in the same way.
                stepListener.onStep(AppUtils.isScreenState(getActivity()) == 1 ? 14 : 17);
                return false;
            }
        });

        final View btnSkip = rootView.findViewById(ViewIds.skipButton);
        new AlphaTouchListener(btnSkip, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View v) {
                stepListener.onStep(AppUtils.isScreenState(getActivity()) == 1 ? 13 : 16);
                return false;
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration in onResume, so no navigation events reach a stopped
        // fragment.
        EventBus.getDefault().unregister(this);
    }
}
