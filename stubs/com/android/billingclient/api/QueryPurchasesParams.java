// Stand-in for Google Play Billing's QueryPurchasesParams (not served here).
package com.android.billingclient.api;

public final class QueryPurchasesParams {
    String productType;
    public static Builder newBuilder() { return new Builder(); }
    public static final class Builder {
        private final QueryPurchasesParams p = new QueryPurchasesParams();
        public Builder setProductType(String type) { p.productType = type; return this; }
        /**
         * Builds with no product type set, where Play Billing throws.
         */
        public QueryPurchasesParams build() { return p; }
    }
}
