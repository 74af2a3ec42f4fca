/*
 * Decides whether time-limited purchase offers are currently usable, and expires them as it
 * checks. Every check reads preferences through the public context field, which must be set before
 * any call. Most checks follow one pattern: read a stored flag or timestamp, treat it as live for
 * 24 hours measured with AppUtils.getTrueTimeMillis, reset it once that window has passed, and
 * also require isEligibleForOffers. Deep-link checks sort the stored SKU three ways, through
 * AppUtils.isSupportedCode, isKnownPlan and the two long plan codes, and each check clears the
 * stored offer only for its own kind.
 */
package app.notifications;

import android.content.Context;

import app.progress.SubscriptionManager;
import app.search.model.LessonInfo;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

public abstract class SubscriptionChecker {

    /**
     * Null until a subclass or caller assigns it; every method passes it to preference or utility
     * calls.
     */
    public Context context;

    /**
     * Resets the offer flags, the deep-link offer and the timestamps read by the checks below, so
     * the flag-based checks then see 0.
     */
    public void clearOffers() {
        AppPreferences.setOneSignalOffer(context, "offer", 0);
        AppPreferences.setOneSignalOffer(context, "offer_one", 0);
        AppPreferences.setOneSignalOffer(context, "trial", 0);
        AppPreferences.setOneSignalOffer(context, "offer6month", 0);
        AppPreferences.setOneSignalOffer(context, "offer_lifetime_one", 0);
        AppPreferences.setOneSignalOffer(context, "offer_lifetime", 0);
        AppPreferences.setOneSignalOffer(context, "offer_family_one", 0);
        AppPreferences.setDeepLinkOffer(context, null, 0, null, 0);
        AppPreferences.setLifetimeOffer(context, 0);
        AppPreferences.setOneSignalTimestamp(context, 0L);
        AppPreferences.setHotOffer(context, 0L);
        AppPreferences.setFamilyOffer(context, 0L);

    }

    public boolean hasActivePurchase() {

        String sku = AppPreferences.getDeepLinkOfferSku(context);
        long time = AppPreferences.getDeepLinkOfferTime(context);

        if (sku == null || time <= 0) {
            return false;
        }

        // The window is 86,400,000 ms, inclusive: an offer stored 23 hours ago is actual, and one
        // stored 25 hours ago is not.
        boolean isActual = (AppUtils.getTrueTimeMillis() - time) <= (24 * 60 * 60 * 1000);
        boolean isSupported = AppUtils.isSupportedCode(sku);

        // An expired supported SKU clears the deep-link offer; an expired unsupported one is left
        // for hasInactivePurchase to clear.
        if (isActual) {
            return isEligibleForOffers() && isSupported;
        } else if (isSupported) {
            AppPreferences.setDeepLinkOffer(context, null, 0, null, 0);
        }

        return false;
    }

    public boolean hasValidPurchase() {

        String sku = AppPreferences.getDeepLinkOfferSku(context);

        boolean flag = false;

        if (sku != null) {
            // This check and hasRecentPurchase each narrow hasActivePurchase by one more list
            // lookup, so they also clear an expired supported offer as a side effect.
            flag = sku != null && hasActivePurchase() && AppUtils.isProductListed(sku);
        }

        return flag;
    }

    public boolean hasRecentPurchase() {

        String sku = AppPreferences.getDeepLinkOfferSku(context);

        boolean flag = false;

        if (sku != null) {
            flag = sku != null && hasActivePurchase() && AppUtils.isInSecondaryList(sku);
        }

        return flag;
    }

    public boolean hasInactivePurchase() {

        String sku = AppPreferences.getDeepLinkOfferSku(context);
        long time = AppPreferences.getDeepLinkOfferTime(context);

        // Known plans are excluded here and handled by hasActiveLongPlan; within 24 hours, only
        // SKUs that isSupportedCode rejects count.
        if (sku == null || time <= 0 || isKnownPlan(sku)) {
            return false;
        }

        boolean isActual = (AppUtils.getTrueTimeMillis() - time) <= (24 * 60 * 60 * 1000);
        boolean isKnown = AppUtils.isSupportedCode(sku);

        if (isActual) {
            return isEligibleForOffers() && !isKnown;
        } else if (!isKnown) {
            AppPreferences.setDeepLinkOffer(context, null, 0, null, 0);
        }

        return false;
    }

    public boolean hasActiveSubscription() {
        // Both subscription checks also require the stored product id to equal one fixed id,
        // ignoring case.
        return AppPreferences.getDeepLinkOfferSku(context) != null && hasInactivePurchase() && AppPreferences.getDeepLinkOfferProductId(context).equalsIgnoreCase("com.fel.all.subscription");
    }

    public boolean hasActiveSubscriptionPlan() {
        return AppPreferences.getDeepLinkOfferSku(context) != null && hasActiveLongPlan() && AppPreferences.getDeepLinkOfferProductId(context).equalsIgnoreCase("com.fel.all.subscription");
    }

    public boolean hasActiveLongPlan() {

        String sku = AppPreferences.getDeepLinkOfferSku(context);
        long time = AppPreferences.getDeepLinkOfferTime(context);

        if (sku == null || time <= 0 || !isKnownPlan(sku)) {
            return false;
        }

        boolean isActive = (AppUtils.getTrueTimeMillis() - time) <= (24 * 60 * 60 * 1000);

        if (isActive) {
            // Of the four known plans only m12t7 and m12t3 can pass, and only those two are
            // cleared once expired; m1t7 and m3t7 always return false here.
            return isEligibleForOffers() && (sku.equalsIgnoreCase("m12t7") || sku.equalsIgnoreCase("m12t3"));
        } else if (sku.equalsIgnoreCase("m12t7") || sku.equalsIgnoreCase("m12t3")) {
            AppPreferences.setDeepLinkOffer(context, null, 0, null, 0);
        }

        return false;
    }

    public final boolean isKnownPlan(String sku) {
        // sku must be non-null because a switch on a null String throws NullPointerException;
        // callers check for null first.
        switch (sku) {
            case "m1t7":
            case "m3t7":
            case "m12t3":
            case "m12t7":
                return true;
            default:
                return false;
        }
    }

    public final boolean isEligibleForOffers() {

        LessonInfo data = SubscriptionManager.getInstance(context).getSubscriptionStatus(AppUtils.getStoredLanguageId(context));

        new StringBuilder().append(data.getSelectedIndex()).append(" ").append(data.getStarCount());

        // Eligible when the selected index is non-zero and the star count is below 12: index 1
        // with 11 stars passes, 12 stars fails, and index 0 always fails.
        return data.getSelectedIndex() != 0 && data.getStarCount() < 12;
    }

    public boolean hasFamilyOffer() {

        int family = AppPreferences.getOneSignalValue(context, "offer_family_one");

        if (family != 0) {

            long familyTime = AppPreferences.getFamilyOffer(context);
            // Family offers use their own timestamp, separate from the one-signal timestamp that
            // the six-month, intro and trial checks share.
            boolean isNotExpired = (AppUtils.getTrueTimeMillis() - familyTime) <= (24 * 60 * 60 * 1000);

            if (!isNotExpired) {

                AppPreferences.setOneSignalOffer(context, "offer_family_one", 0);
            }

            return isNotExpired && isEligibleForOffers();
        } else {
            return false;
        }
    }

    public boolean hasSixMonthOffer() {

        int sixMonth = AppPreferences.getOneSignalValue(context, "offer6month");

        if (sixMonth != 0) {

            long timestamp = AppPreferences.getOneSignalTimestamp(context);
            boolean isNotExpired = (AppUtils.getTrueTimeMillis() - timestamp) <= (24 * 60 * 60 * 1000);

            if (!isNotExpired) {
                AppPreferences.setOneSignalOffer(context, "offer6month", 0);
            }

            return isNotExpired && isEligibleForOffers();
        } else {
            return false;
        }
    }

    public boolean hasIntroOffer() {

        int offer = AppPreferences.getOneSignalValue(context, "offer");
        int offerOne = AppPreferences.getOneSignalValue(context, "offer_one");

        // Unlike the other offer checks, this one does not require eligibility. On expiry only one
        // key is reset: with both flags set, offer is cleared first and offer_one on the next
        // call.
        if (offer != 0 || offerOne != 0) {

            long timestamp = AppPreferences.getOneSignalTimestamp(context);
            boolean isNotExpired = (AppUtils.getTrueTimeMillis() - timestamp) <= 24 * 60 * 60 * 1000;

            if (!isNotExpired) {
                AppPreferences.setOneSignalOffer(context, offer == 0 ? "offer_one" : "offer", 0);
            }

            return isNotExpired;

        } else {
            return false;
        }
    }

    public boolean hasAnyLifetimeOffer() {
        // Short-circuits, so while the one-time lifetime offer is live, the plain lifetime offer
        // is neither checked nor expired in that call.
        return (hasLifetimeOneOffer() || hasLifetimeOffer());
    }

    public boolean hasLifetimeOffer() {

        int lifetime = AppPreferences.getOneSignalValue(context, "offer_lifetime");

        if (lifetime != 0) {

            // Both lifetime checks read the timestamp from getLifetimeOffer, so they expire at the
            // same moment.
            long targetTime = AppPreferences.getLifetimeOffer(context);
            boolean isNotExpired = (AppUtils.getTrueTimeMillis() - targetTime) <= (24 * 60 * 60 * 1000);

            new StringBuilder().append(lifetime).append(" ").append(targetTime).append(" ").append(isNotExpired);

            if (!isNotExpired) {
                AppPreferences.setOneSignalOffer(context, "offer_lifetime", 0);
            }

            return isNotExpired && isEligibleForOffers();

        } else {
            return false;
        }
    }

    public boolean hasLifetimeOneOffer() {

        int lifetime = AppPreferences.getOneSignalValue(context, "offer_lifetime_one");

        if (lifetime != 0) {

            long targetTime = AppPreferences.getLifetimeOffer(context);
            boolean isNotExpired = (AppUtils.getTrueTimeMillis() - targetTime) <= (24 * 60 * 60 * 1000);

            new StringBuilder().append(lifetime).append(" ").append(targetTime).append(" ").append(isNotExpired);

            if (!isNotExpired) {
                AppPreferences.setOneSignalOffer(context, "offer_lifetime_one", 0);
            }

            return isNotExpired && isEligibleForOffers();

        } else {
            return false;
        }
    }

    public boolean hasPromoOffer() {

        // The stored hot-offer value is itself the timestamp; 0 means no offer, and an expired
        // offer is reset to 0.
        long offer = AppPreferences.getHotOffer(context);

        if (offer != 0) {

            boolean isNotExpired = (AppUtils.getTrueTimeMillis() - offer) <= (24 * 60 * 60 * 1000);

            if (!isNotExpired) {
                AppPreferences.setHotOffer(context, 0L);
            }

            return isNotExpired && isEligibleForOffers();

        } else {
            return false;
        }
    }

    public boolean hasTrialOffer() {

        int offer = AppPreferences.getOneSignalValue(context, "trial");

        if (offer != 0) {

            long timestamp = AppPreferences.getOneSignalTimestamp(context);
            // Shares the one-signal timestamp with the intro and six-month checks, so those offers
            // expire together.
            boolean isNotExpired = (AppUtils.getTrueTimeMillis() - timestamp) <= (24 * 60 * 60 * 1000);

            if (!isNotExpired) {
                AppPreferences.setOneSignalOffer(context, "trial", 0);
            }

            return isNotExpired && isEligibleForOffers();
        } else {
            return false;
        }
    }
}
