// Stand-in for Google Play Billing's ProductDetails (not served here): read from the product JSON as Play gives it.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps a product's JSON and reads most fields from it on each call, a missing field giving an
 * empty string or 0; only the one-time offer and the subscription offers are parsed up front.
 */
public final class ProductDetails {
    public interface RecurrenceMode { int INFINITE_RECURRING = 1; int FINITE_RECURRING = 2; int NON_RECURRING = 3; }

    private final JSONObject json;
    private final OneTimePurchaseOfferDetails oneTime;
    private final List<SubscriptionOfferDetails> offers;

    ProductDetails(String jsonString) throws JSONException {
        json = new JSONObject(jsonString);
        JSONObject o = json.optJSONObject("oneTimePurchaseOfferDetails");
        oneTime = o == null ? null : new OneTimePurchaseOfferDetails(o);
        JSONArray a = json.optJSONArray("subscriptionOfferDetails");
        // Without a subscriptionOfferDetails array this list stays null, not empty, so callers
        // must check for null.
        offers = a == null ? null : new ArrayList<>();
        if (a != null) for (int i = 0; i < a.length(); i++) offers.add(new SubscriptionOfferDetails(a.getJSONObject(i)));
    }

    public String getProductId() { return json.optString("productId"); }
    public String getProductType() { return json.optString("type"); }
    public String getTitle() { return json.optString("title"); }
    public String getName() { return json.optString("name"); }
    public String getDescription() { return json.optString("description"); }
    public String getPackageName() { return json.optString("packageName"); }
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() { return oneTime; }
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() { return offers; }

    public static final class OneTimePurchaseOfferDetails {
        private final JSONObject j;
        OneTimePurchaseOfferDetails(JSONObject j) { this.j = j; }
        public String getFormattedPrice() { return j.optString("formattedPrice"); }
        public long getPriceAmountMicros() { return j.optLong("priceAmountMicros"); }
        public String getPriceCurrencyCode() { return j.optString("priceCurrencyCode"); }
    }

    public static final class SubscriptionOfferDetails {
        private final JSONObject j;
        private final PricingPhases phases;
        SubscriptionOfferDetails(JSONObject j) throws JSONException { this.j = j; phases = new PricingPhases(j.optJSONArray("pricingPhases")); }
        public String getBasePlanId() { return j.optString("basePlanId"); }
        /**
         * The null fallback makes a missing offerId give null, unlike the other string getters.
         */
        public String getOfferId() { return j.optString("offerId", null); }
        public String getOfferToken() { return j.optString("offerIdToken"); }
        public List<String> getOfferTags() {
            List<String> tags = new ArrayList<>();
            JSONArray a = j.optJSONArray("offerTags");
            if (a != null) for (int i = 0; i < a.length(); i++) tags.add(a.optString(i));
            return tags;
        }
        public PricingPhases getPricingPhases() { return phases; }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> list = new ArrayList<>();
        PricingPhases(JSONArray a) throws JSONException { if (a != null) for (int i = 0; i < a.length(); i++) list.add(new PricingPhase(a.getJSONObject(i))); }
        public List<PricingPhase> getPricingPhaseList() { return list; }
    }

    public static final class PricingPhase {
        private final JSONObject j;
        PricingPhase(JSONObject j) { this.j = j; }
        public int getBillingCycleCount() { return j.optInt("billingCycleCount"); }
        public String getBillingPeriod() { return j.optString("billingPeriod"); }
        public String getFormattedPrice() { return j.optString("formattedPrice"); }
        public long getPriceAmountMicros() { return j.optLong("priceAmountMicros"); }
        public String getPriceCurrencyCode() { return j.optString("priceCurrencyCode"); }
        public int getRecurrenceMode() { return j.optInt("recurrenceMode"); }
    }
}
