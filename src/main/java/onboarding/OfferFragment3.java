/*
 * Loads subscription pricing and fills an offer screen that sets a struck-through full price
 * against a discounted plan. Tapping buy or terms starts the purchase. The billing query runs once
 * per instance, from onResume. On success it picks the regular yearly plan and, depending on a
 * stored onboarding offer key, either the yearly 30off or the yearly 50off offer. It then fills
 * the view saved in onViewCreated on the UI thread. Purchase outcomes come back through an
 * OfferPurchaseListener, which calls onPurchaseSuccess to advance the flow.
 */
package onboarding;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.BillingManager2;
import com.norvotix.utils.PurchaseInfo;

import model3.Setting;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;

import screen.AdConfig;
import screen.OnboardingBaseFragment;

import achievements.AlphaTouchListener;

public class OfferFragment3 extends OnboardingBaseFragment {

    /**
     * currentPlan is the full-price reference and selectedPlan is the plan sold. Both stay null
     * until the billing query succeeds, and populateOffer and onOfferClicked read them.
     */
    public PurchaseInfo.SubscriptionOffer currentPlan, selectedPlan;
    /**
     * Kept so the asynchronous billing callback can fill the layout later.
     */
    public View rootView;
    /**
     * Set on the first resume, so coming back to this step does not query billing again.
     */
    public boolean offerShown = false;

    /**
     * The month count always comes from the yearly 30off offer, whichever plan is selected. Both
     * prices are turned into per-month figures with it.
     */
    public int period;

    private void loadSubscriptionProducts() {
        BillingManager2 billingManager2 = BillingManager2.getInstance(getActivity());
        billingManager2.setSubscriptionListener(new BillingManager2.SubscriptionQueryListener() {
            @Override
            public void onSuccess(final ArrayList configList) {
                // Skips the update if the activity finished before the result arrived.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    getActivity().runOnUiThread(() -> {
                        // Only the first entry of the result list is read.
                        currentPlan = ((Setting) configList.get(0)).getConfig().getYearlyOffer();
                        // The key "m12d30" (case ignored) selects the 30off offer; any other
                        // stored value selects the 50off offer.
                        selectedPlan = AppPreferences.getNewOnBoardingOffer(getActivity()).equalsIgnoreCase("m12d30") ? ((Setting) configList.get(0)).getConfig().getYearly30offOffer() : ((Setting) configList.get(0)).getConfig().getYearly50offOffer();
                        period = ((Setting) configList.get(0)).getConfig().getYearly30offOffer().getMonths();
                        populateOffer(rootView);
                    });
                }
            }

            @Override
            public void onError(String message) {
            }
        });
        // The listener is set before this call so the query result reaches it.
        billingManager2.initSubscriptionsBilling(new ArrayList<>(Collections.singleton("com.fel.one.subscription")), 0);
    }


    /**
     * Shared touch callback for buy and terms. It restores full alpha on the tapped view, starts
     * the purchase of selectedPlan, then registers a listener bound to this fragment and view.
     */
    public final boolean onOfferClicked(View v) {
        if (v != null) {
            v.setAlpha(1f);
        }

        BillingManager2 manager2 = BillingManager2.getInstance(getContext());
        manager2.signInAndLaunchSubscription(getActivity(), selectedPlan);
        manager2.setPurchaseListener(new OfferPurchaseListener(this, v));

        return false;
    }

    @Override
    public void logScreenView() {
        int screenId = AppUtils.isScreenState(getActivity()) == 1 ? 140 : 330;
        // When getHardPayValue returns 1, -1 replaces the offer image argument. The config is
        // always marked closeable.
        int imageId = (AppPreferences.getHardPayValue(getActivity()) == 1) ? -1 : ResourceIds.offerScreenImage;
        AdConfig adConfig = new AdConfig("screen_onb_offer", imageId, screenId, null, null);
        adConfig.setCloseable(true);
        stepListener.logScreen(adConfig);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.offerLayout, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!offerShown) {
            loadSubscriptionProducts();
            offerShown = true;
        }

        // Records this step as last visited on every resume: 4 when isScreenState returns 1,
        // otherwise 10.
        AppPreferences.setLastVisitedOnboarding(getActivity(), AppUtils.isScreenState(getActivity()) == 1 ? 4 : 10);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        rootView = v;

        // Back and skip are each hidden only when the layout contains them.
        View btnBack = v.findViewById(ViewIds.backButton);
        if (btnBack != null) {
            btnBack.setVisibility(View.GONE);
        }

        View btnSkip = v.findViewById(ViewIds.skipButton);
        if (btnSkip != null) {
            btnSkip.setVisibility(View.GONE);
        }
    }

    private void populateOffer(View v) {
        if (getActivity() != null) {
            // The inflater serves only as a null check; all views are found in v.
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (inflater != null) {
                TextView exclusiveTitle = v.findViewById(ViewIds.offerTitle);
                // The number is formatted for the default locale, for example "6,000" under
                // English formatting.
                exclusiveTitle.setText(getString(ResourceIds2.offerTitleFormat, NumberFormat.getInstance().format(6000L)));

                SpannableString beforeFeature = null;
                TextView tvBefore = v.findViewById(ViewIds.oldPriceText);

                // If building the old price throws, the exception is swallowed and the old price
                // text keeps its layout value.
                try {
                    beforeFeature = new SpannableString(AppUtils.formatPricePerPeriod(getActivity(), currentPlan.getCurrencyCode(), currentPlan.getPriceMicros(), 1));
                    beforeFeature.setSpan(new StrikethroughSpan(), 0, beforeFeature.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } catch (Exception ignore) {
                }

                if (beforeFeature != null) {
                    tvBefore.setText(beforeFeature);
                }

                TextView tvPrice = v.findViewById(ViewIds.priceText);
                tvPrice.setText(selectedPlan.getFormattedPrice());

                TextView tvPeriod = v.findViewById(ViewIds.periodText);
                // The suffix reads per half year when the selected plan has 6 months, otherwise
                // per year.
                tvPeriod.setText("/" + getResources().getString(selectedPlan.getMonths() == 6 ? ResourceIds2.perHalfYear : ResourceIds2.perYear));

                TextView tvDiscount = v.findViewById(ViewIds.discountText);
                int discount = AppUtils.calculateSubsDiscount(getContext(), currentPlan, selectedPlan);

                // The discount label is set only for values above zero; otherwise the layout text
                // stays.
                if (discount > 0) {
                    tvDiscount.setText("-" + discount + "%");
                }

                // Saves the selected plan's product and SKU ids with the current true time and the
                // computed discount.
                AppPreferences.setDeepLinkOffer(getContext(), selectedPlan.getProductId(), AppUtils.getTrueTimeMillis(), selectedPlan.getSkuId(), discount);

                TextView tvBenefit = v.findViewById(ViewIds.benefitText);
                // Uses the half-year wording when the base plan is "p6m" (case ignored), otherwise
                // the yearly wording. Both per-month prices divide by the same period.
                tvBenefit.setText(getResources().getString(
                        selectedPlan.getBasePlan().equalsIgnoreCase("p6m") ? ResourceIds2.offerSavingsHalfYear : ResourceIds2.offerSavingsYear,
                        AppUtils.formatPricePerMonth(getActivity(), selectedPlan.getCurrencyCode(), selectedPlan.getPriceMicros(), period),
                        AppUtils.formatPricePerMonth(getActivity(), currentPlan.getCurrencyCode(), currentPlan.getPriceMicros(), period)));

                // The same callback goes on the buy button and the terms view, so tapping terms
                // also starts the purchase.
                AlphaTouchListener.AlphaTouchCallback subOffer = this::onOfferClicked;

                TextView btnBuy = v.findViewById(ViewIds.buyButton);
                btnBuy.setText(AppUtils.getTrialMessage(getContext(), selectedPlan));

                AlphaTouchListener atlBuy = new AlphaTouchListener(btnBuy, true);
                atlBuy.setTouchListener(subOffer);

                View termsView = v.findViewById(ViewIds.termsButton);
                AlphaTouchListener termsListener = new AlphaTouchListener(termsView, true);
                termsListener.setTouchListener(subOffer);
            }
        }
    }

    public final void onPurchaseSuccess() {
        // Moves to step 7 when isScreenState returns 1, otherwise 13.
        stepListener.goToStep(AppUtils.isScreenState(getActivity()) == 1 ? 7 : 13);
    }

    /**
     * Static bridge that OfferPurchaseListener uses to reach onPurchaseSuccess.
     */
    public static void notifyPurchaseSuccess(OfferFragment3 fragment) {
        fragment.onPurchaseSuccess();
    }

}
