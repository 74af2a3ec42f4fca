// Stand-in for Google Play Billing's AcknowledgePurchaseParams (not served here).
package com.android.billingclient.api;

public final class AcknowledgePurchaseParams {
    String purchaseToken;
    public String getPurchaseToken() { return purchaseToken; }
    public static Builder newBuilder() { return new Builder(); }
    public static final class Builder {
        private final AcknowledgePurchaseParams p = new AcknowledgePurchaseParams();
        public Builder setPurchaseToken(String token) { p.purchaseToken = token; return this; }
        /**
         * Builds without a token, unlike Play Billing, whose build throws
         * IllegalArgumentException.
         */
        public AcknowledgePurchaseParams build() { return p; }
    }
}
