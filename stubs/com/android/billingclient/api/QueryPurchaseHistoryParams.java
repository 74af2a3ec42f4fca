// Stand-in for Google Play Billing's QueryPurchaseHistoryParams (not served here).
package com.android.billingclient.api;

public final class QueryPurchaseHistoryParams {
    String productType;
    public static Builder newBuilder() { return new Builder(); }
    public static final class Builder {
        private final QueryPurchaseHistoryParams p = new QueryPurchaseHistoryParams();
        public Builder setProductType(String type) { p.productType = type; return this; }
        /**
         * Builds with no product type set, where Play Billing throws.
         */
        public QueryPurchaseHistoryParams build() { return p; }
    }
}
