/*
 * Offers the yearly subscription with a trial. On creation it sets screen mode 1, posts
 * RangeInfo(6) and loads the offer from SubscriptionManager to fill in the trial days. The
 * subscribe button calls startPurchase, which installs a listener on the shared BillingManager2
 * and launches the subscription flow. A completed purchase sets purchased and closes the screen. A
 * failed one clears both flags and shows an error unless the user cancelled. Close, back and a
 * purchase all go through closeScreen, and onDestroyView reports purchased to the BoolCallback set
 * through setResultListener.
 */
package app.endgame;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.dialog.MessageDialog2;
import app.progress.SubscriptionManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.BillingManager2;
import com.norvotix.utils.PurchaseInfo;
import com.norvotix.widgets.textview.TextViewCustom;

import org.greenrobot.eventbus.EventBus;

import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import app.games.model.RangeInfo;

import achievements.AlphaTouchListener;

public class SubscriptionFragment extends Fragment {

    /**
     * Loaded in onViewCreated and used for both the trial-day texts and the billing launch.
     */
    public PurchaseInfo.SubscriptionOffer product;
    /**
     * Set just before the launch and cleared by either listener callback; while it is true,
     * further taps do nothing.
     */
    private boolean purchasing = false;
    /**
     * Only onPurchase sets it to true, so closing without buying or after an error reports false.
     */
    private boolean purchased = false;

    private ListenerHolder listenerHolder;

    private static class ListenerHolder {
        private BoolCallback listener;
    }

    public interface BoolCallback {
        void onResult(boolean result);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.subscriptionOfferLayout, container, false);
    }

    @Override
    public void onViewCreated(View fragmentView, Bundle savedInstanceState) {
        super.onViewCreated(fragmentView, savedInstanceState);

        if (getContext() != null) {
            AppUtils.setScreenMode((FragmentActivity) getContext(), 1);
            EventBus.getDefault().post(new RangeInfo(6));

            // Uses the yearly trial offer of that subscription product.
            product = SubscriptionManager.getInstance(getContext()).getProductDetails("com.fel.one.subscription").getYearlyTrial7Offer();

            TextViewCustom txtInfo = fragmentView.findViewById(ViewIds.trialInfoText);
            TextViewCustom txtContinue = fragmentView.findViewById(ViewIds.subscribeButton);
            View btnClose = fragmentView.findViewById(ViewIds.closeButton);

            // The same trial-day count fills the info text and the button label, so both always
            // show one number.
            txtInfo.setText(getContext().getResources().getString(ResourceIds2.trialInfo, String.valueOf(product.getTrialDays())));
            txtContinue.setText(getResources().getString(ResourceIds2.trialButton, String.valueOf(product.getTrialDays())));

            AlphaTouchListener btnTouchOrigin = new AlphaTouchListener(txtContinue, true);
            btnTouchOrigin.setClickListener(new AlphaTouchListener.AlphaClickCallback() {
                @Override
                public void onClicked(View v) {
                    startPurchase();
                }
            });

            AlphaTouchListener btnCloseTouch = new AlphaTouchListener(btnClose, true);
            btnCloseTouch.setClickListener(new AlphaTouchListener.AlphaClickCallback() {
                @Override
                public void onClicked(View v) {
                    closeScreen();
                }
            });
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();

            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        closeScreen();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Skipped when detached, so no screen-mode reset, removal or RangeInfo(7) happens then.
     */
    private void closeScreen() {
        if (getContext() != null) {
            AppUtils.resetScreenMode((FragmentActivity) getContext());
            AppUtils.replaceFragmentAnimated((FragmentActivity) getContext(), this);
            EventBus.getDefault().post(new RangeInfo(7));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Runs on every view destruction, passing whatever purchased holds at that moment.
        if (listenerHolder != null && listenerHolder.listener != null)
            listenerHolder.listener.onResult(purchased);
    }

    /**
     * Lazily creates the holder, so setResultListener works before the view exists.
     */
    ListenerHolder getListenerHolder() {
        if (listenerHolder != null)
            return listenerHolder;

        listenerHolder = new ListenerHolder();
        return listenerHolder;
    }

    public void setResultListener(final BoolCallback callback) {
        getListenerHolder().listener = callback;
    }

    private void startPurchase() {

        if(!purchasing) {

            // A connection status of 0 shows the connection error dialog instead, and purchasing
            // stays false.
            if (AppUtils.getConnectionStatus(getContext()) != 0) {
                purchasing = true;
                BillingManager2 billingManager = BillingManager2.getInstance(getContext());

                // The listener is replaced on the shared billing instance each time a purchase
                // starts.
                billingManager.setPurchaseListener(new BillingManager2.PurchaseUpdateListener() {
                    @Override
                    public void onPurchase(Purchase purchase) {
                        purchasing = false;
                        purchased = true;
                        closeScreen();
                    }

                    @Override
                    public void onBillingResult(BillingResult billingResult) {

                        purchasing = false;
                        purchased = false;

                        // No dialog when the user cancelled or the fragment is detached; otherwise
                        // the billing debug message fills the error text.
                        if (getContext() != null && billingResult.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED) {
                            new MessageDialog2().showMessage(getContext(), getContext().getResources().getString(ResourceIds2.purchaseErrorTitle),
                                    getContext().getResources().getString(ResourceIds2.purchaseErrorMessage, billingResult.getDebugMessage()));
                        }


                    }
                });

                // The cast needs the host context to be an Activity, since the billing flow is
                // launched from it.
                billingManager.signInAndLaunchSubscription((Activity) getContext(), product);
            } else
                new MessageDialog2().showMessage(getContext(), getResources().getString(ResourceIds2.connectionErrorTitle), getResources().getString(ResourceIds2.connectionErrorMessage));

        }

    }
}
