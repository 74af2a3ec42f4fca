// Stand-in for Google Play Billing's PurchaseHistoryRecord (not served here): reads the record JSON.
package com.android.billingclient.api;

import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a purchase history record from its JSON; the token falls back from "token" to
 * "purchaseToken", and a missing quantity counts as 1.
 */
public class PurchaseHistoryRecord {
    private final String originalJson, signature;
    private final JSONObject json;

    public PurchaseHistoryRecord(String jsonPurchaseInfo, String signature) throws JSONException {
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        this.json = new JSONObject(jsonPurchaseInfo);
    }

    public List<String> getProducts() { return Purchase.products(json); }
    public long getPurchaseTime() { return json.optLong("purchaseTime"); }
    public String getPurchaseToken() { return json.optString("token", json.optString("purchaseToken")); }
    public int getQuantity() { return json.optInt("quantity", 1); }
    public String getOriginalJson() { return originalJson; }
    public String getSignature() { return signature; }
    public String getDeveloperPayload() { return json.optString("developerPayload"); }
}
