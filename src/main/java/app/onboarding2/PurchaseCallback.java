/*
 * Relays billing events to SubscriptionFragment2. A completed purchase is logged through the host
 * activity and flagged on the fragment, whose onResume then acts on it. Any billing result whose
 * response code is not 1 raises an error dialog that includes the library's debug message.
 */
package app.onboarding2;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.utils.BillingManager2;

import app.dialog.MessageDialog2;

import app.resources.ResourceIds2;

public class PurchaseCallback implements BillingManager2.PurchaseUpdateListener {
    public final SubscriptionFragment2 fragment;

    public PurchaseCallback(SubscriptionFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPurchase(Purchase purchase) {
        if (fragment.getActivity() instanceof BaseAuthActivity) {
            ((BaseAuthActivity) fragment.getActivity()).logOnboardingPaywallPurchase();
        }
        // SubscriptionFragment2.onResume reads this flag; nothing else happens here.
        fragment.purchased = true;
    }

    @Override
    public void onBillingResult(BillingResult billingResult) {
        // The dialog needs an attached activity; when the fragment is detached the result is
        // dropped.
        if (fragment.getActivity() != null && billingResult.getResponseCode() != 1) {
            new MessageDialog2().showMessage(
                    fragment.getActivity(), fragment.getResources().getString(ResourceIds2.purchaseErrorTitle),
                    fragment.getResources().getString(ResourceIds2.purchaseErrorMessage,
                            billingResult.getDebugMessage()));
        }
    }
}
