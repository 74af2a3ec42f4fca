/*
 * Shows the onboarding paywall as three cards: a monthly subscription, a yearly subscription and a
 * lifetime one-time purchase, all priced from products cached by SubscriptionManager.
 * onViewCreated fills in the prices, selects the yearly card and hooks each card to selectCard.
 * selectCard highlights that card, relabels the shared buy button and rebinds its handler to buy
 * the matching product. purchaseSubscription and purchaseInApp launch billing and dim the pressed
 * button until a result arrives; a completed purchase goes through finishOffer, which jumps the
 * onboarding ahead. The terms and privacy views open web pages in an external viewer.
 */
package onboarding;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import achievements.AlphaTouchListener;

import app.dialog.MessageDialog2;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.BillingManager2;
import com.norvotix.utils.PurchaseInfo;
import com.norvotix.widgets.textview.TextViewCustom;

import app.progress.SubscriptionManager;

import app.resources.ColorRes;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import screen.AdConfig;
import screen.OnboardingBaseFragment;

import app.games.model.WordNode;

public class PlansFragment extends OnboardingBaseFragment {

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.layout_onboarding_plans, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs the paywall view and records step 4 or 10, chosen by isScreenState, as the last
        // onboarding screen visited; both need a live activity.
        if (getActivity() != null) {
            ((BaseAuthActivity) getActivity()).logOnboardingPaywall();
            AppPreferences.setLastVisitedOnboarding(getActivity(), AppUtils.isScreenState(getActivity()) == 1 ? 4 : 10);
        }
    }

    @Override
    public void onScreenShown() {
        boolean isPhone;
        int backgroundRes;
        int itemsForScroll;

        isPhone = AppUtils.isScreenState(getActivity()) == 1;

        itemsForScroll = isPhone ? 140 : 330;
        // When getHardPayValue returns 1, the config gets -1 in place of a background resource;
        // otherwise it uses the plans background image.
        backgroundRes = AppPreferences.getHardPayValue(getActivity()) == 1 ? -1 : ResourceIds.onb_plans_background;

        // This AdConfig form takes a colour resource before the background, and the screen is
        // shown full screen on a light background.
        AdConfig config = new AdConfig("screen_onb_offer", ColorRes.onb_plans_color, backgroundRes, itemsForScroll, null, null);
        config.setFullScreen(true);
        config.setLightBackground();

        stepListener.showScreen(config);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Every step below reads resources or preferences through the context, so a detached
        // fragment skips setup entirely.
        if (getContext() == null) return;

        final View cardOne = view.findViewById(ViewIds.onb_offer_box_1);
        final View cardTwo = view.findViewById(ViewIds.onb_offer_box_2);
        final View cardThree = view.findViewById(ViewIds.onb_offer_box_3);

        // Prices are written once here; later card selections change only backgrounds and the
        // button, not these texts.
        showMonthlyPrice(view);
        showYearlyPrice(view);
        showLifetimePrice(view);

        View termsView = view.findViewById(ViewIds.onb_offer_box_top);
        View policyPrivacy = view.findViewById(ViewIds.onb_offer_bottom_text_privacy);

        // Card 2, the yearly plan, starts selected, so the buy button works before the user taps
        // any card.
        selectCard(view, 2);

        // The top text is hidden when AppUtils.hasLanguageDescriptor reports no descriptor for the
        // stored language.
        if(!AppUtils.hasLanguageDescriptor(getContext(), AppUtils.getStoredLanguageId(getContext()))){
            View topText = view.findViewById(ViewIds.onb_offer_top_text);
            topText.setVisibility(View.GONE);
        }

        new AlphaTouchListener(cardOne, false).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View clickedView) {
                // Each card passes the fragment root rather than the clicked card, because
                // selectCard looks up all three cards and the button from the root.
                selectCard(view, 1);
                return false;
            }
        });

        new AlphaTouchListener(cardTwo, false).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View clickedView) {
                selectCard(view, 2);
                return false;
            }
        });

        new AlphaTouchListener(cardThree, false).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View clickedView) {
                selectCard(view, 3);
                return false;
            }
        });

        new AlphaTouchListener(termsView, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View clickedView) {
                // Any failure to start the viewer, such as no app handling the VIEW intent, is
                // swallowed, and the tap does nothing.
                try {
                    Intent mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.example-studio.example/termsapp"));
                    startActivity(mIntent);
                } catch (Exception ignored) {}

                return false;
            }
        });

        new AlphaTouchListener(policyPrivacy, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View clickedView) {
                try {
                    Intent mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.example-studio.example/privacyapp"));
                    startActivity(mIntent);
                } catch (Exception ignored) {
                }

                return false;
            }
        });
    }


    // region cards and purchases

    public final void showLifetimePrice(final View view){
        TextView priceTextView = view.findViewById(ViewIds.onb_offer_card_price_hz);
        SubscriptionManager subscriptionManager;
        WordNode item;


        subscriptionManager = SubscriptionManager.getInstance(getContext());
        item = subscriptionManager.getCourseLifetimeStatus();

        // With no lifetime status, or no product behind it, the lifetime price view keeps its
        // layout text.
        if(item != null && item.getPosition() != null){
            String lifetimePrice = item.getPosition().getOneTimeOffer().getFormattedPrice();
            priceTextView.setText(lifetimePrice);
        }
    }

    public final void showMonthlyPrice(final View view){
        TextView priceTextView = view.findViewById(ViewIds.onb_offer_card_price);
        SubscriptionManager subscriptionManager;
        PurchaseInfo.SubscriptionOffer offer;
        String price;

        subscriptionManager = SubscriptionManager.getInstance(getContext());
        // The monthly card shows the one-month offer of the single subscription product, formatted
        // from micros with its currency code and placed into the monthly price string.
        offer = subscriptionManager.getPurchaseByProductId("com.fel.one.subscription").getConfig().getOneMonthOffer();

        price = AppUtils.formatPriceTotal(getContext(), offer.getCurrencyCode(), offer.getPriceMicros());

        priceTextView.setText(getResources().getString(ResourceIds2.onb_offer_monthly_price, price));
    }

    public final void showYearlyPrice(final View view){
        TextView oldpriceTextView = view.findViewById(ViewIds.onb_offer_card_price_old);
        TextView priceTextView = view.findViewById(ViewIds.onb_offer_card_price_pr);
        TextView descriptionTextView = view.findViewById(ViewIds.onb_offer_card_description);
        SubscriptionManager subscriptionManager;
        PurchaseInfo purchaseInfo;
        PurchaseInfo.SubscriptionOffer offer;
        PurchaseInfo.SubscriptionOffer oldOffer;
        int saved;
        String price;


        boolean freeTrial;

        subscriptionManager = SubscriptionManager.getInstance(getContext());
        // The yearly card uses getYearlyTrial7Offer when AppPreferences reports that offer
        // available, otherwise the plain yearly offer; the old-price view is shown only in the
        // trial case, and INVISIBLE keeps its space in the layout otherwise.
        freeTrial = AppPreferences.isPriceOfferAvailable(getContext(), subscriptionManager.getPurchaseByProductId("com.fel.one.subscription").getConfig().getYearlyTrial7Offer());

        purchaseInfo = subscriptionManager.getPurchaseByProductId("com.fel.one.subscription").getConfig();
        offer = freeTrial ? purchaseInfo.getYearlyTrial7Offer() : purchaseInfo.getYearlyOffer();
        // The one-month price is the baseline for the savings figure: a yearly price of 47,990,000
        // micros and a monthly price of 9,990,000 give 47.99 / 12 / 9.99 ≈ 0.4003, times 100 is
        // 40.03, divided by 5 rounds to 8, times 5 is 40, so 60% is shown.
        oldOffer = purchaseInfo.getOneMonthOffer();
        // percent saved by the yearly price per month against the monthly price, rounded to steps of 5
        saved = 100 - Math.round(offer.getPriceMicros() / 1E06F / 12.0F / (oldOffer.getPriceMicros() / 1E06F) * 100.0F / 5.0F) * 5;


        price = AppUtils.formatPriceTotal(getContext(), offer.getCurrencyCode(), offer.getPriceMicros());

        priceTextView.setText(getResources().getString(ResourceIds2.onb_offer_yearly_price, price));
        descriptionTextView.setText(getResources().getString(ResourceIds2.onb_offer_save_percent, saved + "%"));
        oldpriceTextView.setVisibility(freeTrial ? View.VISIBLE : View.INVISIBLE);
    }

    public final void selectCard(final View view, final int cardType) {
        if (getContext() == null) return;

        // 1, 2, 3
        new StringBuilder().append("Card: ").append(cardType);
        TextViewCustom discountTextView = view.findViewById(ViewIds.onb_offer_card_button).findViewById(ViewIds.acc_btn);

        View cardOne = view.findViewById(ViewIds.onb_offer_box_1);
        View cardTwo = view.findViewById(ViewIds.onb_offer_box_2);
        View cardThree = view.findViewById(ViewIds.onb_offer_box_3);

        // All three cards are reset to the plain background first, so only the chosen card ends up
        // highlighted.
        cardOne.setBackground(ContextCompat.getDrawable(getContext(), ResourceIds.bckg_round_borderless));
        cardTwo.setBackground(ContextCompat.getDrawable(getContext(), ResourceIds.bckg_round_borderless));
        cardThree.setBackground(ContextCompat.getDrawable(getContext(), ResourceIds.bckg_round_borderless));

        // Read at selection time and captured by the button handler below, where it decides
        // between the trial and the plain yearly offer.
        boolean freeTrial = AppPreferences.isNotPurchased(getContext(), "com.fel.one.subscription", "freetrial");

        // Card 2 labels the button with the trial message for the yearly trial offer, while cards
        // 1 and 3 get the plain continue text; any other value highlights nothing and leaves the
        // label as it was.
        switch (cardType) {
            case 2:
                PurchaseInfo purchaseInfo = SubscriptionManager.getInstance(getContext()).getPurchaseByProductId("com.fel.one.subscription").getConfig();
                cardTwo.setBackground(ContextCompat.getDrawable(getContext(), ResourceIds.bckg_round_borderless_selected));
                discountTextView.setText(AppUtils.getTrialMessage(getContext(), purchaseInfo.getYearlyTrial7Offer()));
                break;

            case 3:
                cardThree.setBackground(ContextCompat.getDrawable(getContext(), ResourceIds.bckg_round_borderless_selected));
                discountTextView.setText(getResources().getString(ResourceIds2.onb_offer_continue));
                break;

            case 1:
                cardOne.setBackground(ContextCompat.getDrawable(getContext(), ResourceIds.bckg_round_borderless_selected));
                discountTextView.setText(getResources().getString(ResourceIds2.onb_offer_continue));
                break;
            }

        // The button handler is set again on each selection so that it buys the product of the
        // last card chosen; its view parameter is the button itself, which the purchase methods
        // dim while billing runs.
        new AlphaTouchListener(discountTextView, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {
                PurchaseInfo.SubscriptionOffer offer;
                String allSubscriptionId = "com.fel.all.subscription";

                new StringBuilder().append("Selected Card: ").append(cardType);
                switch (cardType) {
                    case 1:
                        // Card 1 buys the one-month offer of the single subscription product.
                        offer = SubscriptionManager.getInstance(getContext()).getPurchaseByProductId(true ? "com.fel.one.subscription" : allSubscriptionId).getConfig().getOneMonthOffer();
                        purchaseSubscription(view, offer);
                        break;

                    case 2:
                        PurchaseInfo purchaseInfo = SubscriptionManager.getInstance(getContext()).getPurchaseByProductId(true ? "com.fel.one.subscription" : allSubscriptionId).getConfig();
                        // Card 2 buys the yearly trial offer when freeTrial was true at selection,
                        // otherwise the plain yearly offer.
                        offer = freeTrial ? purchaseInfo.getYearlyTrial7Offer() : purchaseInfo.getYearlyOffer();
                        purchaseSubscription(view, offer);
                        break;

                    case 3:
                        // Card 3 buys the lifetime product as an in-app purchase, using the
                        // PurchaseInfo held by the course lifetime status.
                        WordNode status = true ? SubscriptionManager.getInstance(getContext()).getCourseLifetimeStatus() : SubscriptionManager.getInstance(getContext()).getLifetimeStatus();
                        purchaseInApp(view, status.getPosition());
                        break;
                    }

                return false;
            }
        });
    }

    public final void finishOffer() {
        boolean isPhone;
        int nextStep = 0;

        isPhone = AppUtils.isScreenState(getActivity()) == 1;

        // Both purchase paths end here: step 7 when isScreenState returns 1, step 13 otherwise.
        nextStep = isPhone ? 7 : 13;
        stepListener.goToStep(nextStep);
    }

    public final void purchaseInApp(@Nullable final View v, PurchaseInfo purchaseInfo) {
        // The button is dimmed to half alpha while the purchase is open, and restored on a
        // completed purchase or on any billing result.
        if (v != null) v.setAlpha(0.5f);

        BillingManager2 billingManager = BillingManager2.getInstance(getContext());
        billingManager.signInAndLaunchInApp(getActivity(), purchaseInfo);

        billingManager.setPurchaseListener(new BillingManager2.PurchaseUpdateListener() {
            @Override
            public void onPurchase(Purchase purchase) {
                // Only the in-app path logs a paywall purchase, and only when the host activity is
                // a BaseAuthActivity.
                if (getActivity() instanceof BaseAuthActivity)
                    ((BaseAuthActivity) getActivity()).logOnboardingPaywallPurchase();

                if (v != null) v.setAlpha(1.0f);

                finishOffer();
            }

            @Override
            public void onBillingResult(BillingResult result) {
                if (v != null) v.setAlpha(1.0f);

                // Response code 1 is the Play Billing code for a user cancellation, so backing out
                // shows no dialog; other codes show the library's debug message.
                if (getContext() != null && result.getResponseCode() != 1) {
                    MessageDialog2 dialog = new MessageDialog2();
                    dialog.showMessage(getContext(), getResources().getString(ResourceIds2.billing_error_title), getResources().getString(ResourceIds2.billing_error_message, result.getDebugMessage()));
                }
            }
        });
    }

    public final void purchaseSubscription(@Nullable final View v, PurchaseInfo.SubscriptionOffer offer) {
        if (v != null) v.setAlpha(0.5f);

        BillingManager2 billingManager = BillingManager2.getInstance(getContext());
        // Same flow as purchaseInApp, but for a subscription offer and without the purchase
        // logging.
        billingManager.signInAndLaunchSubscription(getActivity(), offer);

        billingManager.setPurchaseListener(new BillingManager2.PurchaseUpdateListener() {
            @Override
            public void onPurchase(Purchase purchase) {
                if (v != null) v.setAlpha(1.0f);

                finishOffer();
            }

            @Override
            public void onBillingResult(BillingResult result) {
                if (v != null) v.setAlpha(1.0f);

                if (getContext() != null && result.getResponseCode() != 1) {
                    MessageDialog2 dialog = new MessageDialog2();
                    dialog.showMessage(getContext(), getResources().getString(ResourceIds2.billing_error_title), getResources().getString(ResourceIds2.billing_error_message, result.getDebugMessage()));
                }
            }
        });
    }

    // endregion
}
