// Stand-in for Google Play Billing's BillingClient (not served here): a local catalogue of the app's products
// (USD prices), but it answers "unpaid": no purchases, and a purchase flow ends as USER_CANCELED. Only a
// test's own call to setTestPurchase gives it a purchase; nothing else sets one.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONObject;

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

    /**
     * The context is ignored, and the Builder's enablePendingPurchases does nothing; no Play
     * service is bound.
     */
    public static Builder newBuilder(Context context) { return new Builder(); }

    public static final class Builder {
        private PurchasesUpdatedListener listener;
        public Builder setListener(PurchasesUpdatedListener l) { listener = l; return this; }
        public Builder enablePendingPurchases() { return this; }
        public BillingClient build() { return new BillingClient(listener); }
    }

    private static BillingResult ok() { return BillingResult.of(BillingResponseCode.OK, ""); }

    public boolean isReady() { return ready; }

    /**
     * Becomes ready at once and always reports OK; unlike Play Billing, nothing can fail here and
     * onBillingServiceDisconnected is never called.
     */
    public void startConnection(BillingClientStateListener l) {
        ready = true;
        main.post(() -> l.onBillingSetupFinished(ok()));
    }

    public void endConnection() { ready = false; }

    /** What the store knows of a purchase token (the validation server asks it): the test's purchase, or null. */
    public static Purchase purchaseOf(String token) {
        Purchase p = testPurchase;
        return p != null && p.getPurchaseToken().equals(token) ? p : null;
    }

    /** The purchases the store knows of (the purchase history function asks it): the test's purchase, or none. */
    public static List<Purchase> knownPurchases() {
        Purchase p = testPurchase;
        return p != null ? Collections.singletonList(p) : new ArrayList<>();
    }

    private List<Purchase> owned(String type) {
        Purchase p = testPurchase;
        List<Purchase> list = new ArrayList<>();
        if (p != null && (type == null || type.equals(typeOf(p.getProducts().get(0))))) list.add(p);
        return list;
    }

    private static final String PKG = "com.fel.";

    /** The catalogue's product type of an id ("subs", "inapp"), or null for an unknown product. */
    static String typeOf(String id) {
        if (!id.startsWith(PKG)) return null;
        String rest = id.substring(PKG.length());
        if (rest.matches("(one|all)\\.(subscription|family)(\\.(12month(\\.(30|50)off)?|6month\\.50off|1month\\.trial))?")) return ProductType.SUBS;
        if (rest.matches("(one\\.)?premium\\.lifetime(\\.[1-7]0off)?|all\\.gamepackage[1-4]?")) return ProductType.INAPP;
        return null;
    }

    private static JSONObject phase(double price, String period, int mode, int cycles) throws Exception {
        return new JSONObject().put("priceAmountMicros", Math.round(price * 1_000_000)).put("priceCurrencyCode", "USD")
            .put("formattedPrice", String.format(Locale.US, "$%.2f", price)).put("billingPeriod", period)
            .put("recurrenceMode", mode).put("billingCycleCount", cycles);
    }

    private static JSONObject offer(String id, String plan, String offerId, JSONArray phases) throws Exception {
        return new JSONObject().put("basePlanId", plan).put("offerId", offerId)
            .put("offerIdToken", id + ":" + plan + ":" + offerId).put("pricingPhases", phases);
    }

    /** Product details as Play gives them: a month costs 9.99 (one course) or 14.99 (all courses), families double, longer plans less a month (yearly offers: trials, 10 to 70 off, a permanent quarter off); lifetime 20 months; hint packs 0.99 to 15.99. */
    static ProductDetails details(String id) throws Exception {
        String type = typeOf(id);
        JSONObject json = new JSONObject().put("productId", id).put("type", type).put("title", id).put("name", id)
            .put("description", id).put("packageName", "com.norvotix");
        double month = (id.contains(".one.") ? 9.99 : 14.99) * (id.contains("family") ? 2 : 1);
        java.util.regex.Matcher off = java.util.regex.Pattern.compile("\\.(\\d0)off").matcher(id);
        double share = off.find() ? 1 - Integer.parseInt(off.group(1)) / 100.0 : 1;
        if (ProductType.INAPP.equals(type)) {
            int pack = id.contains("gamepackage") ? id.charAt(id.length() - 1) - '0' : -1;
            double price = pack < 0 ? Math.floor(month * 20 * share) + 0.99 : pack > 4 ? 0.99 : (2 << (pack - 1)) - 0.01;
            return new ProductDetails(json.put("oneTimePurchaseOfferDetails", phase(price, null, 0, 0)).toString());
        }
        JSONArray offers = new JSONArray();
        int[] months = id.contains("family") ? new int[]{12} : new int[]{1, 3, 6, 12};
        if (id.matches(".*\\.\\d+month.*")) months = new int[]{Integer.parseInt(id.replaceAll(".*\\.(\\d+)month.*", "$1"))};
        for (int m : months) {
            String plan = "p" + m + "m", period = m == 12 ? "P1Y" : "P" + m + "M";
            // Prices are computed here rather than fetched from Play: for com.fel.one.subscription
            // the 3-month plan is floor(9.99 × 3 × 0.8 = 23.976) + 0.99 = 23.99.
            double price = Math.floor(month * m * (m == 1 ? 1 : m == 3 ? 0.8 : m == 6 ? 0.6 : 0.4)) + 0.99;
            JSONObject regular = phase(price, period, ProductDetails.RecurrenceMode.INFINITE_RECURRING, 0);
            boolean single = months.length == 1 && !id.endsWith("family");
            if (single && share < 1) offers.put(offer(id, plan, "intro", new JSONArray().put(phase(Math.floor(price * share) + 0.99, period, 2, 1)).put(regular)));
            else if (single && id.endsWith("trial")) offers.put(offer(id, plan, "freetrial", new JSONArray().put(phase(0, "P1W", 2, 1)).put(regular)));
            else offers.put(offer(id, plan, null, new JSONArray().put(regular)));
            if (m == 12 && !single) {
                offers.put(offer(id, plan, "freetrial", new JSONArray().put(phase(0, "P1W", 2, 1)).put(regular)));
                offers.put(offer(id, plan, "freetrial3", new JSONArray().put(phase(0, "P3D", 2, 1)).put(regular)));
                for (int d = 10; d <= 70; d += 10) offers.put(offer(id, plan, d + "off", new JSONArray().put(phase(Math.floor(price * (100 - d) / 100) + 0.99, period, 2, 1)).put(regular)));
                JSONObject permanent = phase(Math.floor(price * 0.75) + 0.99, period, 2, 1); // a quarter off
                offers.put(offer(id, plan, "permanent-discount", new JSONArray().put(permanent).put(regular)));
                offers.put(offer(id, plan, "permanent-discount-trial", new JSONArray().put(phase(0, "P1W", 2, 1)).put(permanent).put(regular)));
            }
            if (m == 6 && !single) offers.put(offer(id, plan, "50off", new JSONArray().put(phase(Math.floor(price / 2) + 0.99, period, 2, 1)).put(regular)));
        }
        return new ProductDetails(json.put("subscriptionOfferDetails", offers).toString());
    }

    /**
     * Answered from the local catalogue: a product whose requested type does not match typeOf is
     * dropped, and ITEM_UNAVAILABLE comes only when every requested product is dropped.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener l) {
        List<ProductDetails> list = new ArrayList<>();
        for (QueryProductDetailsParams.Product p : params.products) {
            if (p.productType.equals(typeOf(p.productId))) {
                try { list.add(details(p.productId)); } catch (Exception e) { throw new IllegalStateException(e); }
            }
        }
        BillingResult result = list.isEmpty() && !params.products.isEmpty() ? BillingResult.of(BillingResponseCode.ITEM_UNAVAILABLE, "") : ok();
        main.post(() -> l.onProductDetailsResponse(result, list));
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

    /**
     * No purchase screen is shown and OK is returned; the listener then gets OK with the test
     * purchase only if it lists the first product's id, otherwise USER_CANCELED with a null list.
     */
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

    /**
     * Consuming the test purchase clears it, so later queries in the same process report no
     * purchases.
     */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener l) {
        Purchase p = testPurchase;
        boolean known = p != null && p.getPurchaseToken().equals(params.purchaseToken);
        if (known) testPurchase = null;
        main.post(() -> l.onConsumeResponse(known ? ok() : BillingResult.of(BillingResponseCode.ITEM_NOT_OWNED, ""), params.purchaseToken));
    }

    /**
     * Shows nothing and always answers NO_ACTION_NEEDED.
     */
    public BillingResult showInAppMessages(Activity activity, InAppMessageParams params, InAppMessageResponseListener l) {
        main.post(() -> l.onInAppMessageResponse(new InAppMessageResult(InAppMessageResult.InAppMessageResponseCode.NO_ACTION_NEEDED, null)));
        return ok();
    }
}
