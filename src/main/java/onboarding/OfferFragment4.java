/*
 * Presents a one-time discounted offer next to a struck-through regular price and runs the
 * purchase flow for it. The caller must set basePlan and offerPlan before the view is created.
 * Without both, no offer views are built. Tapping the buy button or the offer container starts
 * billing. A successful purchase, the close button or the back key each post a navigation event
 * and remove the fragment one second later. On view destruction, a rate notification may be
 * scheduled, and a MainActivity host gets its bottom navigation back.
 */
package onboarding;

import achievements.AlphaTouchListener;
import achievements.ScreenTracker;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.dialog.MessageDialog2;
import app.notifications.AlarmScheduler;
import app.resources.DimenRes;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import events2.NavigationEvent;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.norvotix.activities.MainActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.BillingManager2;
import com.norvotix.utils.PurchaseInfo;

import java.text.NumberFormat;

public class OfferFragment4 extends Fragment {

    /**
     * Regular plan, shown struck through and used as the base for the discount percent.
     */
    public PurchaseInfo basePlan;
    /**
     * Discounted plan that is priced, bought and saved as the deep-link offer.
     */
    public PurchaseInfo offerPlan;
    /**
     * Set only by a successful purchase, and read in onDestroyView.
     */
    public boolean purchased = false;
    /**
     * When true, leaving without buying schedules a rate notification.
     */
    public boolean showExitDialog = false;

    public void setShowExitDialog(boolean value) {
        showExitDialog = value;
    }

    public void setOfferPlan(PurchaseInfo offerPlan) {
        this.offerPlan = offerPlan;
    }

    public void setBasePlan(PurchaseInfo basePlan) {
        this.basePlan = basePlan;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.fragmentOffer, container, false);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (showExitDialog && !purchased) {
            AlarmScheduler scheduler = new AlarmScheduler();
            scheduler.scheduleRateNotification(getActivity());
        }

        // Runs on every view destruction, whatever way the fragment was closed.
        if (getContext() != null && getContext() instanceof MainActivity)
            ((MainActivity) getContext()).showBottomNavigation();
    }

    @Override
    public void onResume() {
        super.onResume();

        new ScreenTracker().logScreenView(getActivity(), "screen_onb_offer");

        if (getView() != null) {
            // The root view must be focusable in touch mode and hold focus, or its key listener
            // will not receive the back key.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();

            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only the key-up of BACK is handled. Returning true consumes it, so the
                    // default back handling does not also run. Other keys pass through.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        closeWithDelay();
                        return true;
                    }

                    return false;
                }
            });
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // If either plan is missing, the loader stays visible and the offer views are never set
        // up.
        if (basePlan == null || offerPlan == null)
            return;

        View loader = view.findViewById(ViewIds.loadingView);
        if (loader != null)
            loader.setVisibility(View.GONE);

        setupOfferViews(view);
    }

    private void setupOfferViews(View rootView) {

        if (getActivity() == null)
            return;

        // The inflater comes from the activity's system service. If it is null, setup stops before
        // anything is built.
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null)
            return;

        //setup header offer layout
        RelativeLayout headerContainer = rootView.findViewById(ViewIds.offerContainer);
        // The container is cleared before a fresh header is added, so repeated setup does not
        // stack headers.
        headerContainer.removeAllViewsInLayout();

        // The header is inflated without a parent, so its size comes from the addView call: full
        // width and wrap-content height.
        headerContainer.addView(inflater.inflate(ResourceIdsMain.offerHeader, null, false), RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        View close = rootView.findViewById(ViewIds.closeButton);
        new AlphaTouchListener(close, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View v) {
                closeWithDelay();
                return false;
            }
        });

        ((TextView) rootView.findViewById(ViewIds.offerDescriptionText)).setText(getString(ResourceIds2.offerDescriptionFormat, NumberFormat.getInstance().format(6000L)));

        TextView newPrice = rootView.findViewById(ViewIds.offerPriceText);
        // The pixel dimension goes through pxToDp because setTextSize(float) takes scaled-pixel
        // units.
        newPrice.setTextSize(AppUtils.pxToDp(getResources().getDimensionPixelSize(DimenRes.offerPriceTextSize)));
        newPrice.setText(offerPlan.getOneTimeOffer().getFormattedPrice());

        TextView price = rootView.findViewById(ViewIds.regularPriceText);
        SpannableString toStrike = new SpannableString(basePlan.getOneTimeOffer().getFormattedPrice());
        // The strikethrough covers the whole price string.
        toStrike.setSpan(new StrikethroughSpan(), 0, toStrike.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        price.setText(toStrike);

        TextView savePercent = rootView.findViewById(ViewIds.discountText);
        // A percent of 0 leaves the discount view's layout text in place. Any other value is shown
        // as, for example, 40 becoming "-40%".
        int percent = AppUtils.calculateLifetimeDiscount(basePlan, offerPlan);
        if (percent != 0)
            savePercent.setText("-" + percent + "%");

        //save deep link parameters
        AppPreferences.setDeepLinkOffer(getContext(), offerPlan.getProductId(), AppUtils.getTrueTimeMillis(), offerPlan.getOneTimeOffer().getSkuId(), percent);


        AlphaTouchListener.AlphaTouchCallback offerSelectedListener = new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View target) {
                // The tapped view is dimmed to half alpha while billing runs, and either callback
                // restores full alpha.
                if (target != null)
                    target.setAlpha(0.5f);

                BillingManager2 manager = BillingManager2.getInstance(getContext());
                // The purchase is launched first, and the update listener is attached right after
                // on the same manager instance.
                manager.signInAndLaunchInApp(getActivity(), offerPlan);

                manager.setPurchaseListener(new BillingManager2.PurchaseUpdateListener() {
                    @Override
                    public void onPurchase(Purchase purchase) {
                        if (target != null)
                            target.setAlpha(1f);

                        // Setting purchased before closing keeps onDestroyView from scheduling the
                        // rate notification.
                        purchased = true;
                        closeWithDelay();
                    }

                    @Override
                    public void onBillingResult(BillingResult billingResult) {
                        if (target != null)
                            target.setAlpha(1f);

                        // no error dialog when the user cancelled the purchase
                        if (getContext() != null && billingResult.getResponseCode() != 1) {
                            // The dialog text includes the billing result's debug message.
                            new MessageDialog2().showMessage(getContext(), getResources().getString(ResourceIds2.purchaseErrorTitle), getResources().getString(ResourceIds2.purchaseErrorMessage, billingResult.getDebugMessage()));
                        }
                    }
                });

                return false;
            }
        };

        // The buy button and the whole offer container share one callback, so tapping either one
        // starts the purchase.
        new AlphaTouchListener(rootView.findViewById(ViewIds.buyButton), true).setTouchListener(offerSelectedListener);
        new AlphaTouchListener(rootView.findViewById(ViewIds.offerContainer), true).setTouchListener(offerSelectedListener);
    }

    private void closeWithDelay() {
        if (getActivity() != null) {
            // The navigation event goes out at once, while the fragment stays on screen 1000 ms
            // longer before removeSelf runs.
            org.greenrobot.eventbus.EventBus.getDefault().post(new NavigationEvent(9));

            //start delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    removeSelf();
                }
            }, 1000);
        }
    }

    private void removeSelf() {
        // Checked again because the activity may be gone by the time the delayed task runs.
        if (getActivity() != null) {
            // commitAllowingStateLoss lets the removal go through even if the activity saved its
            // state during the delay.
            getActivity().getSupportFragmentManager().beginTransaction().remove(OfferFragment4.this).commitAllowingStateLoss();
        }
    }
}
