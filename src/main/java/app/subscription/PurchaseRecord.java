/*
 * Carries one purchase: the request code it was started with, what was bought, and flags for
 * trial, auto-renew and consumption. What was bought is a plan, a subscription offer or a lifetime
 * offer node. Each constructor fills a different subset and leaves the rest null or false, so
 * callers must read only the fields their constructor set. The receipt token and signature are
 * filled in afterwards through setters. findLifetimeOffer picks a related node from the stored
 * lifetime offer by product id.
 */
package app.subscription;

import com.norvotix.utils.PurchaseInfo;

import app.games.model.WordNode;

public class PurchaseRecord {
    public boolean consumed;
    public String receiptToken;
    public String receiptSignature;
    public int requestCode;
    public boolean autoRenew;
    public ProductPlan plan;
    public PurchaseInfo.SubscriptionOffer productInfo;
    public WordNode lifetimeOffer;
    public String orderId;
    public String countryCode;
    public String currency;
    public boolean trial;

    /**
     * Everything except the request code stays null or false until set.
     */
    public PurchaseRecord(int requestCode) {
        this.requestCode = requestCode;
        consumed = false;
    }

    public PurchaseRecord(int requestCode, ProductPlan plan, boolean trial, boolean consumed) {
        this.requestCode = requestCode;
        this.plan = plan;
        this.trial = trial;
        this.consumed = consumed;
    }

    /**
     * The only constructor that sets lifetimeOffer, which findLifetimeOffer needs.
     */
    public PurchaseRecord(int requestCode, WordNode lifetimeOffer, boolean trial, boolean consumed, boolean autoRenew) {
        this.requestCode = requestCode;
        this.lifetimeOffer = lifetimeOffer;
        this.trial = trial;
        this.consumed = consumed;
        this.autoRenew = autoRenew;
    }

    public PurchaseRecord(int requestCode, PurchaseInfo.SubscriptionOffer productInfo, boolean trial, boolean consumed, boolean autoRenew) {
        this.requestCode = requestCode;
        this.productInfo = productInfo;
        this.trial = trial;
        this.consumed = consumed;
        this.autoRenew = autoRenew;
    }

    public PurchaseRecord(int requestCode, PurchaseInfo.SubscriptionOffer productInfo, String orderId, String currency, boolean trial, boolean consumed, boolean autoRenew) {
        this.requestCode = requestCode;
        this.productInfo = productInfo;
        this.orderId = orderId;
        this.currency = currency;
        this.trial = trial;
        this.consumed = consumed;
        this.autoRenew = autoRenew;
    }

    /**
     * Fullest form: adds countryCode to the offer, order id and currency taken by the constructor
     * above.
     */
    public PurchaseRecord(int requestCode, PurchaseInfo.SubscriptionOffer productInfo, String orderId, String currency, String countryCode, boolean trial, boolean consumed, boolean autoRenew) {
        this.requestCode = requestCode;
        this.productInfo = productInfo;
        this.orderId = orderId;
        this.currency = currency;
        this.countryCode = countryCode;
        this.trial = trial;
        this.consumed = consumed;
        this.autoRenew = autoRenew;
    }

    public String getReceiptToken() {
        return receiptToken;
    }

    public String getReceiptSignature() {
        return receiptSignature;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public WordNode getLifetimeOffer() {
        return lifetimeOffer;
    }

    /**
     * Maps a discounted lifetime product id to a neighbour of the stored node; for example, either
     * 50off id returns getNextChild(). Ids not listed give null. productId must not be null, since
     * a switch on a null string throws, and lifetimeOffer must be set because it is dereferenced.
     */
    public WordNode findLifetimeOffer(String productId) {
        switch (productId) {
            case "com.fel.one.premium.lifetime.50off":
            case "com.fel.premium.lifetime.50off":
                return lifetimeOffer.getNextChild();

            case "com.fel.one.premium.lifetime.30off":
            case "com.fel.premium.lifetime.30off":
                return lifetimeOffer.getUpChild();

            case "com.fel.one.premium.lifetime.10off":
                return lifetimeOffer.getLeftChild();

            case "com.fel.one.premium.lifetime.20off":
                return lifetimeOffer.getRightChild();

            case "com.fel.one.premium.lifetime.40off":
                return lifetimeOffer.getDownChild();

            case "com.fel.one.premium.lifetime.60off":
                return lifetimeOffer.getPrevChild();

            case "com.fel.one.premium.lifetime.70off":
                return lifetimeOffer.getParentNode();
        }

        return null;
    }

    public String getCurrency() {
        return currency;
    }

    public String getOrderId() {
        return orderId;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public PurchaseInfo.SubscriptionOffer getProductInfo() {
        return productInfo;
    }

    public ProductPlan getPlan() {
        return plan;
    }

    public boolean isAutoRenew() {
        return autoRenew;
    }

    public boolean isConsumed() {
        return consumed;
    }

    public boolean isTrial() {
        return trial;
    }

    /**
     * No constructor fills the receipt token or signature, so they arrive through these setters or
     * the public fields.
     */
    public void setReceiptToken(String receiptToken) {
        this.receiptToken = receiptToken;
    }

    public void setReceiptSignature(String receiptSignature) {
        this.receiptSignature = receiptSignature;
    }

    /**
     * The only flag with a setter, so a record can be marked consumed after it is created.
     */
    public void setConsumed(boolean consumed) {
        this.consumed = consumed;
    }
}
