package onboarding;

import achievements.AlphaTouchListener;
import achievements.ScreenTracker;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import app.dialog.MessageDialog2;
import app.notifications.AlarmScheduler;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.norvotix.activities.MainActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.BillingManager2;
import com.norvotix.utils.PurchaseInfo;
import events2.NavigationEvent;
import java.text.NumberFormat;

/**
 * SUBSCRIPTION OFFER FRAGMENT — Displays a discounted subscription offer
 * compared against a baseline plan. The user can subscribe or dismiss the offer.
 */
public class SubscriptionOfferFragment extends Fragment {

    // Months of the selected plan, passed to the price-per-month formatting
    public int planIndex;
    // Plan used as the price baseline
    public PurchaseInfo.SubscriptionOffer currentPlan;
    // Plan offered for purchase
    public PurchaseInfo.SubscriptionOffer selectedPlan;
    // Flag set to true when the user completes a purchase
    public boolean purchased = false;

    // When true, the notification alarm is scheduled if the offer closes without a purchase
    public boolean pendingDismiss = false;

    /**
     * Offer screen comparing selectedPlan against currentPlan; both must be set before the view is
     * created or nothing is bound.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.fragmentOffer, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Track screen visit
        new ScreenTracker().logScreenView(getActivity(), "screen_onb_offer");

        // Taking focus in touch mode lets the root view receive the hardware back key through the
        // key listener.
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only ACTION_UP is handled, so one back press triggers completion once
                    // instead of on both down and up.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        announceCompletion();
                        // Consuming the back key keeps the activity from also popping or finishing
                        // while the delayed dismissal runs.
                        return true;
                    } else {
                        return false;
                    }
                }
            });
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Show the offer only if both plans have been set
        if (currentPlan != null && selectedPlan != null) {
            bindOfferViews(view);
        }
    }

    /**
     * Binds all views for the subscription offer screen:
     * close button, plan details, discounted pricing, and buy button.
     */
    private void bindOfferViews(View view) {
        // bindOfferViews needs a live activity for price formatting and billing; a detached
        // fragment leaves the views unbound.
        if (getActivity() == null)
            return;

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null)
            return;

        // ==================== CLOSE BUTTON ====================
        // X button closes the offer and announces completion
        View close = view.findViewById(ViewIds.closeButton);
        AlphaTouchListener closeListener = new AlphaTouchListener(close, true);
        closeListener.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View v) {
                announceCompletion();
                return false;
            }
        });

        // ==================== BENEFITS ====================
        // Shows the number of words available in the premium content
        TextView words = view.findViewById(ViewIds.wordCountText);
        words.setText(getString(ResourceIds2.wordCountFormat, NumberFormat.getInstance().format(6000)));

        // ==================== OLD PRICE (STRIKETHROUGH) ====================
        // Shows the baseline plan's price with a strikethrough line
        TextView text = view.findViewById(ViewIds.oldPriceText);
        SpannableString spannableString = null;
        try {
            // The baseline price is formatted with period 1; on any failure the strikethrough text
            // view keeps its layout default.
            spannableString = new SpannableString(AppUtils.formatPricePerPeriod(getActivity(), currentPlan.getCurrencyCode(), currentPlan.getPriceMicros(), 1));
            StrikethroughSpan strikethroughSpan = new StrikethroughSpan();
            // The strikethrough spans the whole string, indices 0 to length.
            spannableString.setSpan(strikethroughSpan, 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception e) {
            // Price formatting failed — leave the text view empty
        }
        if (spannableString != null) {
            text.setText(spannableString);
        }

        // ==================== NEW PRICE ====================
        String newPriceText = selectedPlan.getFormattedPrice() + " | " + currentPlan.getFormattedPrice() + " " + planIndex;

        TextView price = view.findViewById(ViewIds.priceText);
        price.setText(selectedPlan.getFormattedPrice());

        // Period suffix after the price
        TextView period = view.findViewById(ViewIds.periodText);
        // Six-month plans get their own period label; every other length uses the default.
        period.setText("/" + getResources().getString(selectedPlan.getMonths() == 6 ? ResourceIds2.periodSixMonths : ResourceIds2.periodDefault));

        // ==================== DISCOUNT PERCENTAGE ====================
        TextView sale_message = view.findViewById(ViewIds.discountText);
        int discount = AppUtils.calculateSubsDiscount(getContext(), currentPlan, selectedPlan);
        // A zero or negative discount leaves the discount label untouched instead of showing
        // "-0%".
        if (discount > 0) {
            sale_message.setText("-" + discount + "%");
        }

        // Store the shown offer together with its discount
        AppPreferences.setDeepLinkOffer(getContext(), selectedPlan.getProductId(), AppUtils.getTrueTimeMillis(), selectedPlan.getSkuId(), discount);

        // ==================== PRICE PER MONTH COMPARISON ====================
        TextView price_diff = view.findViewById(ViewIds.priceDetailsText);
        // Both per-month figures use planIndex, the selected plan's months, so the baseline is
        // split over the same period. For example, with 6 months both prices are divided by 6.
        price_diff.setText(getResources().getString(selectedPlan.getBasePlan().equalsIgnoreCase("p6m") ? ResourceIds2.pricePerMonthSixMonths : ResourceIds2.pricePerMonthDefault,
                        AppUtils.formatPricePerMonth(getActivity(), selectedPlan.getCurrencyCode(), selectedPlan.getPriceMicros(), planIndex),
                        AppUtils.formatPricePerMonth(getActivity(), currentPlan.getCurrencyCode(), currentPlan.getPriceMicros(), planIndex)));

        // The plan note is not shown for this product
        if (selectedPlan.getProductId().equalsIgnoreCase("com.fel.one.subscription")) {
            View twoYears = view.findViewById(ViewIds.planNote);
            if (twoYears != null) twoYears.setVisibility(View.GONE);
        }

        // ==================== BUY BUTTON ====================
        // Starts the purchase flow for the selected plan
        AlphaTouchListener.AlphaTouchCallback purchase = new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View touchedView) {
                // The touched view is dimmed until billing reports back; both callbacks restore
                // full alpha.
                if (touchedView != null) {
                    touchedView.setAlpha(0.5f);
                }

                BillingManager2 billingManager = BillingManager2.getInstance(getContext());
                billingManager.signInAndLaunchSubscription(getActivity(), selectedPlan);
                // The listener is set after billing starts, on a shared BillingManager2 instance,
                // so later purchases replace it.
                billingManager.setPurchaseListener(new BillingManager2.PurchaseUpdateListener() {
                    @Override
                    public void onPurchase(Purchase purchase) {
                        if (touchedView != null) {
                            touchedView.setAlpha(1f);
                        }
                        // purchased must be set before completion so onDestroyView skips the
                        // notification alarm.
                        purchased = true;
                        announceCompletion();
                    }

                    @Override
                    public void onBillingResult(BillingResult billingResult) {
                        if (touchedView != null) {
                            touchedView.setAlpha(1f);
                        }
                        // Response code 1 is returned without a dialog; a detached fragment also
                        // shows nothing.
                        if (getContext() == null || billingResult.getResponseCode() == 1)
                            return;
                        new MessageDialog2().showMessage(getContext(), getResources().getString(ResourceIds2.purchaseErrorTitle),
                                getResources().getString(ResourceIds2.purchaseErrorMessage, billingResult.getDebugMessage()));
                    }
                });
                return false;
            }
        };

        TextView sign_up = view.findViewById(ViewIds.buyButton);
        sign_up.setText(AppUtils.getTrialMessage(getContext(), selectedPlan));
        new AlphaTouchListener(sign_up, true).setTouchListener(purchase);

        // The offer panel also starts the purchase
        View cancellationText = view.findViewById(ViewIds.offerPanel);
        // Both the buy button and the offer panel share one callback, so either tap starts the
        // same purchase.
        new AlphaTouchListener(cancellationText, true).setTouchListener(purchase);
    }

    /**
     * Announces that the user has completed/dismissed the offer.
     * Posts a navigation event and closes the fragment after a 1 second delay.
     */
    private void announceCompletion() {
        if (getActivity() != null) {
            NavigationEvent eventObject = new NavigationEvent(9);
            org.greenrobot.eventbus.EventBus.getDefault().post(eventObject);

            // Removal is delayed one second after the event is posted; if the activity is gone by
            // then, removal is skipped.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissFragment();
                }
            }, 1000);
        }
    }

    /**
     * Removes this fragment from the FragmentManager.
     */
    private void dismissFragment() {
        if (getActivity() != null) {
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    /**
     * Runs on every view teardown, so the alarm is scheduled whenever pendingDismiss is set and no
     * purchase was made.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        
        // If the offer was closed without a purchase, schedule the notification alarm
        if (pendingDismiss && !purchased) {
            new AlarmScheduler().scheduleRateNotification(getActivity());
        }

        // Show the bottom navigation again now that the offer is closed
        if (getContext() != null && getContext() instanceof MainActivity) {
            ((MainActivity) getContext()).showBottomNavigation();
        }
    }

    /**
     * Sets the pending dismiss flag.
     * When true, the notification alarm is scheduled if the user closes without purchasing.
     */
    public void setPendingDismiss(boolean dynamic) {
        this.pendingDismiss = dynamic;
    }

    /**
     * Sets the baseline plan for price comparison.
     */
    public void setCurrentPlan(PurchaseInfo.SubscriptionOffer currentPlan) {
        this.currentPlan = currentPlan;
    }

    /**
     * Sets the selected/offered plan (shown prominently for discount purchase).
     */
    public void setSelectedPlan(PurchaseInfo.SubscriptionOffer discountPlan) {
        this.selectedPlan = discountPlan;
        // planIndex always mirrors the selected plan's months; a null plan throws here.
        this.planIndex = discountPlan.getMonths();
    }
}
