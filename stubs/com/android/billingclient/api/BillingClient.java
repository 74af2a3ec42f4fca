// Stand-in for Google Play Billing's BillingClient (not served here): no store, so it answers "unpaid":
// no products, no purchases, and a purchase flow ends as USER_CANCELED. Only a test's own call to
// setTestPurchase gives it a purchase; nothing else sets one.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    public interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3, FEATURE_NOT_SUPPORTED = -2, SERVICE_DISCONNECTED = -1, OK = 0, USER_CANCELED = 1,
            SERVICE_UNAVAILABLE = 2, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4, DEVELOPER_ERROR = 5, ERROR = 6,
            ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8, NETWORK_ERROR = 12;
    }
    public interface ProductType { String INAPP = "inapp"; String SUBS = "subs"; }

    private static Purchase testPurchase;

    /** For tests only: the one purchase this client reports (null: none). */
    public static void setTestPurchase(Purchase purchase) { testPurchase = purchase; }

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready;

    BillingClient(PurchasesUpdatedListener listener) { this.listener = listener; }

    public static Builder newBuilder(Context context) { return new Builder(); }

    public static final class Builder {
        private PurchasesUpdatedListener listener;
        public Builder setListener(PurchasesUpdatedListener l) { listener = l; return this; }
        public Builder enablePendingPurchases() { return this; }
        public BillingClient build() { return new BillingClient(listener); }
    }

    private static BillingResult ok() { return BillingResult.of(BillingResponseCode.OK, ""); }

    public boolean isReady() { return ready; }

    public void startConnection(BillingClientStateListener l) {
        ready = true;
        main.post(() -> l.onBillingSetupFinished(ok()));
    }

    public void endConnection() { ready = false; }

    private List<Purchase> owned(String type) {
        Purchase p = testPurchase;
        List<Purchase> list = new ArrayList<>();
        if (p != null && (type == null || type.equals(p.json.optString("productType", type)))) list.add(p);
        return list;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener l) {
        main.post(() -> l.onProductDetailsResponse(ok(), new ArrayList<>()));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener l) {
        List<Purchase> list = owned(params.productType);
        main.post(() -> l.onQueryPurchasesResponse(ok(), list));
    }

    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener l) {
        List<PurchaseHistoryRecord> records = new ArrayList<>();
        for (Purchase p : owned(params.productType)) {
            try { records.add(new PurchaseHistoryRecord(p.getOriginalJson(), p.getSignature())); } catch (org.json.JSONException ignored) { }
        }
        main.post(() -> l.onPurchaseHistoryResponse(ok(), records));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        Purchase p = testPurchase;
        boolean match = p != null && !params.products.isEmpty() && params.products.get(0).details != null
            && p.getProducts().contains(params.products.get(0).details.getProductId());
        if (listener != null) {
            main.post(() -> listener.onPurchasesUpdated(
                BillingResult.of(match ? BillingResponseCode.OK : BillingResponseCode.USER_CANCELED, ""),
                match ? Collections.singletonList(p) : null));
        }
        return ok();
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener l) {
        Purchase p = testPurchase;
        boolean known = p != null && p.getPurchaseToken().equals(params.purchaseToken);
        if (known) p.acknowledged = true;
        main.post(() -> l.onAcknowledgePurchaseResponse(known ? ok() : BillingResult.of(BillingResponseCode.ITEM_NOT_OWNED, "")));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener l) {
        Purchase p = testPurchase;
        boolean known = p != null && p.getPurchaseToken().equals(params.purchaseToken);
        if (known) testPurchase = null;
        main.post(() -> l.onConsumeResponse(known ? ok() : BillingResult.of(BillingResponseCode.ITEM_NOT_OWNED, ""), params.purchaseToken));
    }

    public BillingResult showInAppMessages(Activity activity, InAppMessageParams params, InAppMessageResponseListener l) {
        main.post(() -> l.onInAppMessageResponse(new InAppMessageResult(InAppMessageResult.InAppMessageResponseCode.NO_ACTION_NEEDED, null)));
        return ok();
    }
}
