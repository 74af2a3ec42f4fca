// Stand-in for Google Play Billing's ConsumeParams (not served here).
package com.android.billingclient.api;

public final class ConsumeParams {
    String purchaseToken;
    public String getPurchaseToken() { return purchaseToken; }
    public static Builder newBuilder() { return new Builder(); }
    public static final class Builder {
        private final ConsumeParams p = new ConsumeParams();
        public Builder setPurchaseToken(String token) { p.purchaseToken = token; return this; }
        /**
         * Builds without a token; Play Billing's build throws IllegalArgumentException.
         */
        public ConsumeParams build() { return p; }
    }
}
