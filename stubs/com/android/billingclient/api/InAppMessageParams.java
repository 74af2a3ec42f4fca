// Stand-in for Google Play Billing's InAppMessageParams (not served here).
package com.android.billingclient.api;

import java.util.HashSet;
import java.util.Set;

/**
 * The categories of in-app messages to show, kept as a set, so a category added twice counts once.
 */
public final class InAppMessageParams {
    public interface InAppMessageCategoryId { int UNKNOWN_IN_APP_MESSAGE_CATEGORY_ID = 0; int TRANSACTIONAL = 2; }
    final Set<Integer> categories = new HashSet<>();
    public static Builder newBuilder() { return new Builder(); }
    public static final class Builder {
        private final InAppMessageParams p = new InAppMessageParams();
        public Builder addInAppMessageCategoryToShow(int category) { p.categories.add(category); return this; }
        public Builder addAllInAppMessageCategoriesToShow() { p.categories.add(InAppMessageCategoryId.TRANSACTIONAL); return this; }
        public InAppMessageParams build() { return p; }
    }
}
