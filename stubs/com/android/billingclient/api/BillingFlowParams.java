// Stand-in for Google Play Billing's BillingFlowParams (not served here).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores values without Play Billing's build checks; this stub's launchBillingFlow reads only the
 * first product's details, ignoring offer token, account ids and update params.
 */
public final class BillingFlowParams {
    final List<ProductDetailsParams> products = new ArrayList<>();
    String accountId, profileId;
    SubscriptionUpdateParams update;

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private final BillingFlowParams p = new BillingFlowParams();
        public Builder setProductDetailsParamsList(List<ProductDetailsParams> list) { p.products.clear(); p.products.addAll(list); return this; }
        public Builder setObfuscatedAccountId(String id) { p.accountId = id; return this; }
        public Builder setObfuscatedProfileId(String id) { p.profileId = id; return this; }
        public Builder setSubscriptionUpdateParams(SubscriptionUpdateParams params) { p.update = params; return this; }
        public BillingFlowParams build() { return p; }
    }

    public static final class ProductDetailsParams {
        ProductDetails details;
        String offerToken;
        public static Builder newBuilder() { return new Builder(); }
        public static final class Builder {
            private final ProductDetailsParams p = new ProductDetailsParams();
            public Builder setProductDetails(ProductDetails details) { p.details = details; return this; }
            public Builder setOfferToken(String token) { p.offerToken = token; return this; }
            public ProductDetailsParams build() { return p; }
        }
    }

    public static final class SubscriptionUpdateParams {
        String oldToken;
        int mode;
        public static Builder newBuilder() { return new Builder(); }
        public static final class Builder {
            private final SubscriptionUpdateParams p = new SubscriptionUpdateParams();
            public Builder setOldPurchaseToken(String token) { p.oldToken = token; return this; }
            public Builder setSubscriptionReplacementMode(int mode) { p.mode = mode; return this; }
            public SubscriptionUpdateParams build() { return p; }
        }
    }
}
