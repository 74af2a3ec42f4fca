// Stand-in for Google Play Billing's PurchaseHistoryResponseListener (not served here).
package com.android.billingclient.api;

public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(BillingResult billingResult, java.util.List<PurchaseHistoryRecord> records);
}
