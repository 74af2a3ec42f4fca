// Stand-in for Google Play Billing's Purchase (not served here): reads the purchase JSON as Play gives it.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    public interface PurchaseState { int UNSPECIFIED_STATE = 0; int PURCHASED = 1; int PENDING = 2; }

    private final String originalJson;
    private final String signature;
    final JSONObject json;
    /**
     * Mutable so this stub's acknowledgePurchase can mark the shared test purchase; a Play Billing
     * Purchase keeps the value read from its JSON.
     */
    boolean acknowledged;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        this.json = new JSONObject(jsonPurchaseInfo);
        this.acknowledged = json.optBoolean("acknowledged", true);
    }

    static List<String> products(JSONObject json) {
        List<String> list = new ArrayList<>();
        JSONArray ids = json.optJSONArray("productIds");
        if (ids != null) for (int i = 0; i < ids.length(); i++) list.add(ids.optString(i));
        else if (json.has("productId")) list.add(json.optString("productId"));
        return list;
    }

    public List<String> getProducts() { return products(json); }
    public String getOrderId() { return json.optString("orderId", null); }
    public String getPackageName() { return json.optString("packageName"); }
    public long getPurchaseTime() { return json.optLong("purchaseTime"); }
    public String getPurchaseToken() { return json.optString("token", json.optString("purchaseToken")); }
    public int getQuantity() { return json.optInt("quantity", 1); }
    public boolean isAutoRenewing() { return json.optBoolean("autoRenewing"); }
    public boolean isAcknowledged() { return acknowledged; }
    public String getOriginalJson() { return originalJson; }
    public String getSignature() { return signature; }
    public String getDeveloperPayload() { return json.optString("developerPayload"); }

    /** Play's JSON purchaseState: 0 purchased, 4 pending. */
    public int getPurchaseState() {
        switch (json.optInt("purchaseState", 1)) {
            case 0: return PurchaseState.PURCHASED;
            case 4: return PurchaseState.PENDING;
            default: return PurchaseState.UNSPECIFIED_STATE;
        }
    }

    public AccountIdentifiers getAccountIdentifiers() {
        String account = json.optString("obfuscatedAccountId", null), profile = json.optString("obfuscatedProfileId", null);
        return account == null && profile == null ? null : new AccountIdentifiers(account, profile);
    }

    @Override public String toString() { return "Purchase. Json: " + originalJson; }
}
