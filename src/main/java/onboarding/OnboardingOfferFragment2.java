/*
 * Runs the onboarding paywall: it picks one of two layouts from a remote-config value, fills that
 * layout with content counts or reward texts, and starts a subscription purchase when the offer
 * button is tapped. onCreateView must run before onViewCreated because it creates planProvider and
 * sets oneSubscription, and both onViewCreated and startPurchase read them. A purchase goes
 * through BillingManager2 in a fixed order. The subscription listener is set, then
 * querySubscription runs. A successful query launches the billing flow and installs a purchase
 * listener, and that listener moves onboarding on through stepListener.
 */
package onboarding;

import achievements.AlphaTouchListener;
import achievements.RemoteConfigReader;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import app.dialog.LoadingDialog2;
import app.dialog.MessageDialog2;
import app.progress.SubscriptionManager;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.android.billingclient.api.Purchase;
import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.activities.SplashActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.BillingManager2;
import com.norvotix.widgets.textview.TextViewCustom;

import model3.Setting;

import java.util.ArrayList;

import screen.AdConfig;
import screen.OnboardingBaseFragment;

public class OnboardingOfferFragment2 extends OnboardingBaseFragment {
    /**
     * Set to true in onCreateView before any view setup, so by onViewCreated the options block is
     * hidden and both product-id choices take the one-subscription id.
     */
    public boolean oneSubscription = false;
    /**
     * Set to true only by the purchase listener when a completed purchase is reported.
     */
    public boolean purchased = false;
    /**
     * Null until onCreateView runs; every later read of the offer screen or subscription plan goes
     * through it.
     */
    public RemoteConfigReader planProvider;

    public OnboardingOfferFragment2(){
        super();

    }

    @Override
    public void loadAd() {
        // Height is 330 unless isScreenState reports 1, which gives 140; weight starts as the
        // offer icon resource.
        int height, weight;

        height = 330;
        if (AppUtils.isScreenState(getActivity()) == 1)
            height = 140;

        weight = ResourceIds.offerIcon;

        // A hard-pay value of 1 puts -1 into the weight slot of the AdConfig instead of the icon
        // resource.
        if (AppPreferences.getHardPayValue(getActivity()) == 1){
            weight = -1;
        }

        AdConfig config =  new AdConfig("screen_onb_offer", weight,height, null, null);

        // The config is enabled before it is handed to stepListener, so the step listener receives
        // it already enabled.
        config.setEnabled(true);

        stepListener.setAdConfig(config);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Created here, so onViewCreated and startPurchase can read it. An offer-screen value of 1
        // inflates the content layout, and any other value inflates the rewards layout.
        planProvider = new RemoteConfigReader();

        oneSubscription = true;

        return inflater.inflate(planProvider.getOfferScreen(getContext())  == 1 ? ResourceIdsMain.offerContentLayout : ResourceIdsMain.offerRewardsLayout, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The host is cast to BaseAuthActivity, so this fragment only works inside that activity
        // type.
        if (getActivity() != null) {
            ((BaseAuthActivity) getActivity()).logOnboardingPaywall();

            // Records the last visited onboarding step as 4 when isScreenState is 1, otherwise as
            // 10.
            AppPreferences.setLastVisitedOnboarding(getActivity(), AppUtils.isScreenState(getActivity()) == 1 ? 4 : 10);
        }
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        if (getContext() != null) {
            final LinearLayout llSubOptions = v.findViewById(ViewIds.subscriptionOptions);
            // The options block is hidden when the flag is enabled or only one subscription is
            // offered.
            if (AppUtils.isFlagEnabled(getActivity()) || oneSubscription)
                llSubOptions.setVisibility(View.GONE);

            TextView tv;

            // Offer screen 1 writes the stored counts under the keys "courses", "words" and
            // "phrases" into format strings. The courses count is skipped when the flag is
            // enabled. Each view is null-checked, so a layout without one of these views is
            // tolerated.
            if (planProvider.getOfferScreen(getContext()) == 1){
                if (!AppUtils.isFlagEnabled(getContext())) {
                    tv = v.findViewById(ViewIds.coursesCount);

                    if (tv != null)
                        tv.setText(getResources().getString(ResourceIds2.coursesCountText, String.valueOf(AppPreferences.getAvailableResource(getContext(), "courses"))));
                }
                tv = v.findViewById(ViewIds.wordsCount);
                if (tv != null)
                    tv.setText(getResources().getString(ResourceIds2.wordsCountText, String.valueOf(AppPreferences.getAvailableResource(getContext(), "words"))));

                tv = v.findViewById(ViewIds.phrasesCount);
                if (tv != null)
                    tv.setText(getResources().getString(ResourceIds2.phrasesCountText, String.valueOf(AppPreferences.getAvailableResource(getContext(), "phrases"))));

            }else {
                // The rewards layout gets fixed format arguments. These lookups are not
                // null-checked, so that layout must contain all four views or setText throws.
                tv = v.findViewById(ViewIds.crownFeature);
                tv.setText(getResources().getString(ResourceIds2.crownFeatureText, "\uD83D\uDC51"));

                tv = v.findViewById(ViewIds.flowerFeature);
                tv.setText(getResources().getString(ResourceIds2.flowerFeatureText, "34"));

                tv = v.findViewById(ViewIds.coinFeature);
                tv.setText(getResources().getString(ResourceIds2.coinFeatureText, "6000"));

                tv = v.findViewById(ViewIds.bonusFeature);
                tv.setText(getResources().getString(ResourceIds2.bonusFeatureText, "5000"));
            }

            tv = v.findViewById(ViewIds.offerTermsLink);

            if (tv != null) {
                // Opens the terms page with an ACTION_VIEW intent. Any exception from
                // startActivity, such as no app handling the intent, is swallowed and the tap does
                // nothing.
                new AlphaTouchListener(tv, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                    @Override
                    public boolean onTouched(View v) {
                        if (getActivity() != null) {
                            try {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app-site.example/termsapp"));
                                getActivity().startActivity(browserIntent);
                            } catch (Exception e) {

                            }
                        }
                        return false;
                    }
                });
            }

            tv = v.findViewById(ViewIds.offerPrivacyLink);

            if (tv != null) {
                // Same pattern as the terms link, opening the privacy page instead.
                new AlphaTouchListener(tv, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                    @Override
                    public boolean onTouched(View v) {
                        if (getActivity() != null) {
                            try {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app-site.example/privacyapp"));
                                getActivity().startActivity(browserIntent);
                            } catch (Exception e) {

                            }
                        }
                        return false;
                    }
                });
            }

            String buttonText;

            // Offer screen 1 labels the button with the premium header. Otherwise a plan of
            // "monthly" in any letter case selects the one-month offer, and anything else,
            // including null, selects the yearly offer. The trial message is then built from that
            // offer.
            if (planProvider.getOfferScreen(getContext()) == 1){
                buttonText = getString(ResourceIds2.premiumHeaderText);

            }else {
                final String subPeriod = planProvider.getSubscriptionPlan(getContext());
                final boolean planIsMonthly = subPeriod != null && (subPeriod.equalsIgnoreCase("monthly"));
                // Uses the same id choice as querySubscription at the end of startPurchase, so the
                // label describes the product that is queried.
                final String id = oneSubscription ? "com.fel.one.subscription" : "com.fel.all.subscription";

                buttonText = planIsMonthly ? AppUtils.getTrialMessage(getContext(), SubscriptionManager.getInstance(getContext()).getPurchaseByProductId(id).getConfig().getOneMonthOffer()) : AppUtils.getTrialMessage(getContext(), SubscriptionManager.getInstance(getContext()).getPurchaseByProductId(id).getConfig().getYearlyOffer());
            }

            // Subscribe button: dims the whole screen while the purchase runs
            View btnContinue = v.findViewById(ViewIds.offerButton);
            TextViewCustom tvButton = btnContinue.findViewById(ViewIds.offerButtonText);
            tvButton.setText(buttonText);

            new AlphaTouchListener(btnContinue, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View view) {
                    // Passes the fragment's root view, so startPurchase dims the whole screen
                    // rather than only the button.
                    startPurchase(v);
                    return false;
                }
            });
        }
    }

    /**
     * Dims targetView to alpha 0.5 and shows a loading dialog. The success or error callbacks
     * restore alpha 1 and dismiss the dialog. The listener is registered before querySubscription
     * is called at the end, so the query result has a receiver.
     */
    public final void startPurchase(View targetView){
        if (targetView != null)
            targetView.setAlpha(0.5f);

        final LoadingDialog2 loadingDialog = new LoadingDialog2();
        loadingDialog.show(getContext());

        final BillingManager2 billingManager = BillingManager2.getInstance(getContext());

        billingManager.setSubscriptionListener(new BillingManager2.SubscriptionQueryListener() {
            @Override
            public void onSuccess(final ArrayList list) {
                // Success is only handled when the host context is a SplashActivity. The work is
                // posted to its UI thread because it touches dialogs and views. With any other
                // host the callback does nothing.
                if (getContext() instanceof  SplashActivity) {
                    ((SplashActivity) getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingDialog.dismiss();

                            String subPeriod = planProvider.getSubscriptionPlan(getContext());

                            // A null or empty list only dismisses the dialog, and no billing flow
                            // is launched.
                            if (list != null && !list.isEmpty()) {

                                // The first list element is cast to Setting. A "monthly" plan
                                // launches its one-month offer, and any other plan launches its
                                // yearly offer.
                                boolean planIsMonthly = (subPeriod != null && subPeriod.equalsIgnoreCase("monthly"));
                                if (oneSubscription)
                                    billingManager.signInAndLaunchSubscription(getActivity(), planIsMonthly ? ((Setting) list.get(0)).getConfig().getOneMonthOffer() : ((Setting) list.get(0)).getConfig().getYearlyOffer());
                                else
                                    billingManager.signInAndLaunchSubscription(getActivity(), planIsMonthly ? ((Setting) list.get(0)).getConfig().getOneMonthOffer() : ((Setting) list.get(0)).getConfig().getYearlyOffer());

                                // Installed after the billing flow is launched; it handles both
                                // the completed purchase and the plain billing result.
                                billingManager.setPurchaseListener(new BillingManager2.PurchaseUpdateListener() {
                                    @Override
                                    public void onPurchase(Purchase purchase) {
                                        if (getActivity() instanceof BaseAuthActivity)
                                            ((BaseAuthActivity) getActivity()).logOnboardingPaywallPurchase();

                                        if (targetView != null)
                                            targetView.setAlpha(1f);

                                        purchased = true;

                                        // Clears the stored hot offer by writing 0L once the
                                        // purchase succeeds.
                                        AppPreferences.setHotOffer(getContext(), 0L);

                                        // Advances onboarding to step 7 when isScreenState is 1,
                                        // otherwise to step 3.
                                        stepListener.onStep(AppUtils.isScreenState(getActivity()) == 1 ? 7 : 3);
                                    }

                                    @Override
                                    public void onBillingResult(com.android.billingclient.api.BillingResult result) {
                                        // A billing result without a purchase only undims the view
                                        // and dismisses the dialog; onboarding stays on this
                                        // screen.
                                        if (targetView != null)
                                            targetView.setAlpha(1f);

                                        loadingDialog.dismiss();
                                    }
                                });
                            }
                        }
                    });
                }
            }

            @Override
            public void onError(String error) {
                // Alpha is restored even when the fragment is detached. The dialog dismissal and
                // the error message, which formats the error text into its string, need an
                // attached context.
                if (targetView != null)
                    targetView.setAlpha(1f);

                if (getContext() != null) {
                    loadingDialog.dismiss();
                    new MessageDialog2().showMessage(getContext(), getResources().getString(ResourceIds2.errorTitle), getResources().getString(ResourceIds2.errorMessage, error));
                }
            }
        });

        billingManager.querySubscription(oneSubscription ? "com.fel.one.subscription" : "com.fel.all.subscription");
    }
}
