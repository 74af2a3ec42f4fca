// Stand-in for Google Play Billing's QueryProductDetailsParams (not served here).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class QueryProductDetailsParams {
    final List<Product> products = new ArrayList<>();

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private final QueryProductDetailsParams p = new QueryProductDetailsParams();
        /**
         * Accepts an empty list or products of mixed types, which Play Billing rejects with an
         * IllegalArgumentException.
         */
        public Builder setProductList(List<Product> list) { p.products.clear(); p.products.addAll(list); return this; }
        public QueryProductDetailsParams build() { return p; }
    }

    public static final class Product {
        String productId, productType;
        public static Builder newBuilder() { return new Builder(); }
        public static final class Builder {
            private final Product p = new Product();
            public Builder setProductId(String id) { p.productId = id; return this; }
            public Builder setProductType(String type) { p.productType = type; return this; }
            public Product build() { return p; }
        }
    }
}
