/*
 * Shows a single-plan purchase offer: the shared offer layout is inflated, its container's
 * children are replaced with the offer content, and word count, price and buy text are filled from
 * the plan. The plan must be supplied through setPlan before the view is created; otherwise
 * onViewCreated binds nothing and records no offer. Buying goes through the BillingManager2
 * instance, whose listener reports success or failure back here. The close button, the back key
 * and a completed purchase all end in announceAndDismiss, which posts a NavigationEvent at once
 * and removes the fragment a second later.
 */
package onboarding;

import achievements.AlphaTouchListener;
import achievements.ScreenTracker;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import app.dialog.MessageDialog2;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.BillingManager2;
import com.norvotix.utils.PurchaseInfo;
import events2.NavigationEvent;
import java.text.NumberFormat;

/**
 * PURCHASE OFFER FRAGMENT — Shows an offer for a single plan.
 * Reuses the same layout file (ResourceIdsMain.fragmentOffer) but swaps in a different
 * content layout (offerContent) inside the offer container.
 */
public class PurchaseOfferFragment extends Fragment {

    // The plan to display (includes product ID and price)
    public PurchaseInfo.SubscriptionOffer plan;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.fragmentOffer, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Track screen visit
        new ScreenTracker().logScreenView(getActivity(), "screen_onb_offer");

        // The root view must be focusable in touch mode and hold focus, or its key listener would
        // not receive the back key.
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only the key-up of the back key is consumed; its key-down and all other keys
                    // return false and pass on to default handling.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        announceAndDismiss();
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

        // Without a plan the layout keeps its inflated defaults and no offer is stored.
        if (plan == null) return;

        bindOfferViews(view);

        new StringBuilder().append(plan.getProductId()).append(" ").append(plan.getBasePlan()).append(" ")
                .append(plan.getOffer()).append(" ").append(plan.getSkuId());

        // Store the shown offer; the discount is 0 for this offer.
        AppPreferences.setDeepLinkOffer(getContext(),
                plan.getProductId(),
                AppUtils.getTrueTimeMillis(),
                plan.getSkuId(),
                0);
    }

    /**
     * Sets the plan to display.
     */
    public void setPlan(PurchaseInfo.SubscriptionOffer plan) {
        this.plan = plan;
    }

    /**
     * Binds all views: swaps the content layout, sets the close button,
     * word count, price, and buy button.
     */
    private void bindOfferViews(View view) {
        // Both guards return before any view is touched, so a detached fragment leaves the layout
        // unbound.
        if (getActivity() == null) return;

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) return;

        // ==================== SWAP CONTENT LAYOUT ====================
        // Replace the content of the offer container with this offer's layout.
        RelativeLayout wrapper = view.findViewById(ViewIds.offerContainer);
        wrapper.removeAllViewsInLayout();

        // Inflating with a null parent ignores the root's XML layout params, which is why addView
        // supplies MATCH_PARENT width and WRAP_CONTENT height explicitly.
        View motivationPayView = inflater.inflate(ResourceIdsMain.offerContent, null, false);
        wrapper.addView(motivationPayView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // ==================== CLOSE BUTTON ====================
        // X button closes the offer
        View close = view.findViewById(ViewIds.closeButton);
        AlphaTouchListener closeListener = new AlphaTouchListener(close, true);
        closeListener.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View v) {
                announceAndDismiss();
                return false;
            }
        });

        // ==================== WORD COUNT ====================
        TextView words = view.findViewById(ViewIds.wordCountText);
        // The fixed count 6000 is formatted with the default locale's grouping, e.g. 6,000 in an
        // English locale or 6.000 in a German one.
        words.setText(getString(ResourceIds2.wordCountFormat, NumberFormat.getInstance().format(6000)));

        // ==================== PRICE ====================
        // Shows the formatted price
        TextView price = view.findViewById(ViewIds.priceDetailsText);
        price.setText(getString(ResourceIds2.oneTimePriceFormat, plan.getFormattedPrice()));

        // ==================== BUY BUTTON ====================
        // Starts the purchase flow for the plan
        AlphaTouchListener.AlphaTouchCallback offer = new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View touchedView) {
                // The touched view is dimmed to half opacity while billing runs and brought back
                // to full opacity by either listener callback.
                if (touchedView != null) {
                    touchedView.setAlpha(0.5f);
                }

                BillingManager2 billingManager = BillingManager2.getInstance(getContext());
                billingManager.signInAndLaunchSubscription(getActivity(), plan);
                // The listener is set on the BillingManager2 instance after the flow is launched;
                // each touch builds a new listener tied to the view that was touched.
                billingManager.setPurchaseListener(new BillingManager2.PurchaseUpdateListener() {
                    @Override
                    public void onPurchase(Purchase purchase) {
                        if (touchedView != null) {
                            touchedView.setAlpha(1f);
                        }
                        announceAndDismiss();
                    }

                    @Override
                    public void onBillingResult(BillingResult billingResult) {
                        if (touchedView != null) {
                            touchedView.setAlpha(1f);
                        }
                        // No error dialog appears when the fragment has no context or the response
                        // code is 1; any other result shows the error title with the billing debug
                        // message.
                        if (getContext() == null || billingResult.getResponseCode() == 1) return;
                        new MessageDialog2().showMessage(getContext(), getResources().getString(ResourceIds2.purchaseErrorTitle), getResources().getString(ResourceIds2.purchaseErrorMessage, billingResult.getDebugMessage()));
                    }
                });
                return false;
            }
        };

        TextView sign_up = view.findViewById(ViewIds.buyButton);
        sign_up.setText(AppUtils.getTrialMessage(getContext(), plan));
        // The same callback serves the buy button and, below, the offer container itself, so
        // touching either starts the purchase of the same plan.
        new AlphaTouchListener(sign_up, true).setTouchListener(offer);

        // The offer container also starts the purchase
        View offerText = view.findViewById(ViewIds.offerContainer);
        new AlphaTouchListener(offerText, true).setTouchListener(offer);
    }

    /**
     * Announces that the offer is dismissed and closes the fragment.
     * Posts a NavigationEvent to let the Activity know to proceed.
     */
    private void announceAndDismiss() {
        // Posts NavigationEvent 9 immediately, then waits 1000 ms before removing the fragment;
        // nothing happens if the fragment is already detached.
        if (getActivity() != null) {
            NavigationEvent eventObject = new NavigationEvent(9);
            org.greenrobot.eventbus.EventBus.getDefault().post(eventObject);
            // The Handler uses the calling thread's looper; every call schedules its own removal,
            // and dismissFragment re-checks the activity when it fires.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissFragment();
                }
            }, 1000);
        }
    }

    private void dismissFragment() {
        if (getActivity() != null) {
            // commitAllowingStateLoss lets the removal go through even after the activity has
            // saved its state, where a plain commit would throw.
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
