/*
 * Handles the outcome of an OfferFragment3 purchase. On any result it restores full alpha on the
 * tapped view. A completed purchase advances the fragment's step flow. Any other result except
 * user cancel shows an error dialog, but only while the fragment still has a context.
 */
package onboarding;

import android.view.View;

import app.dialog.MessageDialog2;
import app.resources.ResourceIds2;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.norvotix.utils.BillingManager2;

public class OfferPurchaseListener implements BillingManager2.PurchaseUpdateListener {

    /**
     * May be null, so both callbacks check it before restoring alpha.
     */
    public final View view;
    public final OfferFragment3 offerFragment;

    public OfferPurchaseListener(OfferFragment3 offerFragment, View view) {
        this.view = view;
        this.offerFragment = offerFragment;
    }

    @Override
    public void onPurchase(Purchase purchaseInfo) {
        if (view != null) {
            view.setAlpha(1);
        }

        OfferFragment3.notifyPurchaseSuccess(offerFragment);

    }

    @Override
    public void onBillingResult(BillingResult billingResult) {
        if (view != null) {
            view.setAlpha(1);
        }

        // A user cancel shows nothing. The dialog text includes the billing debug message.
        if (offerFragment.getContext() != null && billingResult.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED) {
            new MessageDialog2().showMessage(offerFragment.getContext(), offerFragment.getResources().getString(ResourceIds2.purchaseErrorTitle), offerFragment.getResources().getString(ResourceIds2.purchaseErrorMessage, billingResult.getDebugMessage()));
        }
    }

}
