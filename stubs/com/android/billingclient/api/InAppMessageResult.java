// Stand-in for Google Play Billing's InAppMessageResult (not served here).
package com.android.billingclient.api;

/**
 * A response code and purchase token, returned as given.
 */
public final class InAppMessageResult {
    public interface InAppMessageResponseCode { int NO_ACTION_NEEDED = 0; int SUBSCRIPTION_STATUS_UPDATED = 1; }
    private final int code;
    private final String token;
    public InAppMessageResult(int responseCode, String purchaseToken) { code = responseCode; token = purchaseToken; }
    public int getResponseCode() { return code; }
    public String getPurchaseToken() { return token; }
}
