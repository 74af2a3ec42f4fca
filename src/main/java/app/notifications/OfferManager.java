/*
 * Decides which discounted purchase offer, if any, the app presents, and shows it over the current
 * activity. getOfferType tests inherited checks of stored offer state in a fixed priority and
 * returns a numeric type; getLifetimeSku, getProductDetails, isPrimaryActive and isOfferEligible
 * all branch on that type, so its order governs them. Remote-config lifetime and yearly discounts
 * go through getOfferIndex and findLifetimeOffer, gated by per-index show and skip days kept in
 * preferences. showOfferDialog queries billing and adds an offer fragment, reporting through the
 * shared holder listener when it gives up. Each activate method calls clearOffers before writing a
 * new offer value, start time and opened flag.
 */
package app.notifications;

import achievements.RemoteConfigReader;

import android.content.Context;

import androidx.fragment.app.FragmentTransaction;

import app.progress.SubscriptionManager;
import app.resources.LayoutResourceIds;
import app.search.model.LessonInfo;

import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.BillingManager2;
import com.norvotix.utils.PurchaseInfo;

import model3.Setting;

import onboarding.OfferFragment4;
import onboarding.PurchaseOfferFragment;
import onboarding.SubscriptionOfferFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * The constructor stores the context in the inherited context field, which the preference and
 * manager lookups below read. getSpecialOffer checks that field for null; the other methods pass
 * it on unchecked.
 */
public class OfferManager extends SubscriptionChecker {


    public OfferManager(Context context) {
        this.context = context;
    }

    /**
     * Null until setListener or ensureHolder runs. The billing callbacks in showOfferDialog check
     * it and its listener for null before calling onComplete, so without a listener a failed query
     * is simply not reported.
     */
    public ListenerHolder holder;

    /**
     * Wraps the callback so that the anonymous billing listeners, which read holder when they
     * fire, see a listener set after showOfferDialog was called.
     */
    public static class ListenerHolder {
        public OfferCallback listener;
    }

    /**
     * Called by showOfferDialog on its failure paths: a billing error, a wrong product count or a
     * null setting while the activity is still live.
     */
    public interface OfferCallback {
        void onComplete();
    }

    /**
     * getProductDetails uses this deep-link SKU for offer types 2 and 3; getLifetimeSku uses it
     * for type 1.
     */
    public String getSkuName() {
        return AppPreferences.getDeepLinkOfferSku(context);
    }

    /**
     * Type 1 returns the deep-link SKU. Type 5 asks SubscriptionManager for a lifetime SKU,
     * preferring a nonzero offer_lifetime_one value (passed with true) over offer_lifetime (passed
     * with false). Every other type, and type 5 with both values zero, falls back to the fixed
     * lifetime product id.
     */
    public String getLifetimeSku() {
        int offerType = getOfferType();

        if (offerType == 1) {
            return AppPreferences.getDeepLinkOfferSku(context);
        }

        if (offerType == 5) {
            int oneOfferValue = AppPreferences.getOneSignalValue(context, "offer_lifetime_one");
            int offerValue = AppPreferences.getOneSignalValue(context, "offer_lifetime");

            if (oneOfferValue != 0 || offerValue != 0) {
                if (oneOfferValue != 0) {
                    return SubscriptionManager.getInstance(context).getLifetimeSku(true, oneOfferValue);
                } else {
                    return SubscriptionManager.getInstance(context).getLifetimeSku(false, offerValue);
                }
            }
        }

        return "com.fel.premium.lifetime.30off";
    }


    /**
     * Creates the holder on first use and afterwards returns the same instance, so repeated
     * setListener calls replace the listener rather than the holder.
     */
    public ListenerHolder ensureHolder() {
        if (holder == null) {
            holder = new ListenerHolder();
        }

        return holder;
    }


    /**
     * offer_one wins over offer when positive. For example, offer_one 0 and offer 3 give
     * getSubscriptionSku(3). Without a positive value, the offer6month and trial values are
     * checked in that order for fixed codes. Null means no code, and show() then displays nothing.
     */
    public String getOfferCode() {
        int offer = AppPreferences.getOneSignalValue(context, "offer_one");
        if (offer <= 0)
            offer = AppPreferences.getOneSignalValue(context, "offer");

        if (offer > 0) {
            return SubscriptionManager.getInstance(context).getSubscriptionSku(offer);
        } else if (AppPreferences.getOneSignalValue(context, "offer6month") > 0) {
            return "m6d50";
        } else if (AppPreferences.getOneSignalValue(context, "trial") > 0) {
            return "m12t7";
        }
        return null;
    }

    /**
     * Returns the first type whose check passes, so a user meeting several checks gets only the
     * earliest one. The numbers are not in check order: 8 is tested second, before 2. 0 means that
     * no check passed.
     */
    public int getOfferType() {
        if (hasActivePurchase()) {
            return 1;
        }
        if (hasRecentPurchase()) {
            return 8;
        }
        if (hasInactivePurchase()) {
            return 2;
        }
        if (hasValidPurchase()) {
            return 3;
        }
        if (hasActiveSubscription()) {
            return 5;
        }
        if (hasTrialOffer()) {
            return 6;
        }
        if (hasSixMonthOffer() || hasFamilyOffer()) {
            return 4;
        }
        if (hasIntroOffer()) {
            return 7;
        }

        // Type 11 takes precedence over the remote lifetime and yearly offers below whenever the
        // stored revert-trial start day equals today's day number.
        if (AppPreferences.getRevertTrialStartDay(context) == AppUtils.getCurrentDayNumber()) {
            return 11;
        }

        int offerIndex = getOfferIndex(context);
        PurchaseInfo.OfferHolder offer = findLifetimeOffer(context, offerIndex);
        // Types 10 and 9 need a priced offer from findLifetimeOffer and a stored show day for that
        // index that is today or later. For example, a show day of 100 on day 100 gives 0 and
        // passes; on day 101 the difference is 1, so the method returns 0. A never-set show day of
        // 0 fails on any positive day number.
        if (offer != null && (AppUtils.getCurrentDayNumber() - AppPreferences.getShakeShowDay(context, offerIndex)) <= 0) {
            if (offer.getOffer().isLifetime()) {
                return 10;
            } else {
                return 9;
            }
        }
        return 0;
    }

    /**
     * When the revert-trial start day is today, the yearly trial-7 offer of the fixed subscription
     * product is returned, even if remote config disables special offers. Otherwise the offer is
     * picked from the remote special-offer list. The pick is stored, so later calls return the
     * same plan without reshuffling. Any failed gate returns null.
     */
    public PurchaseInfo.SubscriptionOffer getSpecialOffer() {
        if (context != null) {
            if (AppPreferences.getRevertTrialStartDay(context) == AppUtils.getCurrentDayNumber()) {
                return SubscriptionManager.getInstance(context).getProductDetails("com.fel.one.subscription").getYearlyTrial7Offer();
            }
            if (new RemoteConfigReader().isSpecialOfferEnabled(context)) {
                LessonInfo info = SubscriptionManager.getInstance(context).getSubscriptionStatus(AppUtils.getStoredLanguageId(context));
                new StringBuilder().append(info.getSelectedIndex()).append("");
                // && binds tighter than ||, so the last term holds only when offers are disabled
                // and a cross-course purchase exists together. An index such as 4 passes this
                // check but fails the next one and also ends at null; only -1 and 2 go on.
                if (info.getSelectedIndex() == 3 || info.getSelectedIndex() == 0 || info.getSelectedIndex() == 1 || info.getSelectedIndex() == 5
                        || !AppUtils.isOfferEnabled(context) && SubscriptionManager.getInstance(context).hasCrossCoursePurchase()) {
                    return null;
                }
                if (info.getSelectedIndex() == -1 || info.getSelectedIndex() == 2) {
                    ArrayList<String> offerSkus = new RemoteConfigReader().getSpecialOfferList(context);
                    new StringBuilder().append(offerSkus.isEmpty()).append("");
                    if (!offerSkus.isEmpty()) {
                        Set<String> purchasedSkus = AppPreferences.getAllUserPurchases(context);
                        // True when any stored purchase matches, ignoring case, one of the listed
                        // subscription ids. A null purchase set counts as no subscription.
                        boolean hasSubscription = false;
                        if (purchasedSkus != null) {
                            for (String sku : purchasedSkus) {
                                if (sku.equalsIgnoreCase("com.fel.one.subscription")
                                        || sku.equalsIgnoreCase("com.fel.all.subscription")
                                        || sku.equalsIgnoreCase("com.fel.one.family")
                                        || sku.equalsIgnoreCase("com.fel.all.family")
                                        || sku.equalsIgnoreCase("com.fel.all.subscription.1month.trial")
                                        || sku.equalsIgnoreCase("com.fel.all.subscription.12month")
                                        || sku.equalsIgnoreCase("com.fel.one.subscription.12month")) {
                                    hasSubscription = true;
                                    break;
                                }
                            }
                        }

                        // A key stored by an earlier call is reused as is, skipping the filtering
                        // and shuffling. If the filtering removes every key, nothing is stored, so
                        // the next call filters again.
                        String selectedSku = AppPreferences.getSpecialOfferSku(context);
                        if (selectedSku == null) {
                            int offerGroup = AppPreferences.getSpecialOfferGroup(context);
                            // Drop the offers that do not apply to this user before picking one at random
                            for (int i = offerSkus.size() - 1; i >= 0; i--) {
                                String sku = offerSkus.get(i);
                                // The loop runs backwards so that remove(i) shifts only entries
                                // that were already visited. Group 3 keeps one_lifetime_30, and
                                // every other group keeps one_lifetime. Subscribers lose the trial
                                // keys and non-subscribers the plain yearly keys. For example,
                                // [one_12_month, one_12_month_trial, one_lifetime] in group 3 with
                                // no subscription leaves only one_12_month_trial.
                                if (sku.equalsIgnoreCase("one_lifetime") && offerGroup == 3) {
                                    offerSkus.remove(i);
                                } else if (sku.equalsIgnoreCase("one_lifetime_30") && offerGroup != 3) {
                                    offerSkus.remove(i);
                                } else if (hasSubscription) {
                                    if (sku.equalsIgnoreCase("one_12_month_trial") || sku.equalsIgnoreCase("one_12_month_family_trial")) {
                                        offerSkus.remove(i);
                                    }
                                } else if (sku.equalsIgnoreCase("one_12_month") || sku.equalsIgnoreCase("one_12_month_family")) {
                                    offerSkus.remove(i);
                                }
                            }
                            if (!offerSkus.isEmpty()) {
                                // Shuffling and then taking index 0 picks one of the surviving
                                // keys at random; setSpecialOfferSku then fixes that choice for
                                // later calls.
                                Collections.shuffle(offerSkus);
                                selectedSku = offerSkus.get(0);
                                AppPreferences.setSpecialOfferSku(context, selectedSku);
                            }
                        }

                        if (selectedSku != null) {
                            // A stored key that matches none of these six cases returns null.
                            // Because the key stays stored, later calls also return null.
                            switch (selectedSku) {
                                case "one_12_month_family":
                                    return SubscriptionManager.getInstance(context).getProductDetails("com.fel.one.family").getYearlyOffer();
                                case "one_12_month":
                                    return SubscriptionManager.getInstance(context).getProductDetails("com.fel.one.subscription").getYearlyOffer();
                                case "one_lifetime_30":
                                    return SubscriptionManager.getInstance(context).getCourseLifetimeStatus().getLifetime30offPlan().getPurchaseOffer().getOneTimeOffer();
                                case "one_lifetime":
                                    return SubscriptionManager.getInstance(context).getCourseLifetimeStatus().getPurchaseOffer().getOneTimeOffer();
                                case "one_12_month_family_trial":
                                    return SubscriptionManager.getInstance(context).getProductDetails("com.fel.one.family").getYearlyTrial7Offer();
                                case "one_12_month_trial":
                                    return SubscriptionManager.getInstance(context).getProductDetails("com.fel.one.subscription").getYearlyTrial7Offer();
                                default:
                                    return null;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same result as the lookup in getOfferType, but using the given context, not the field.
     */
    public PurchaseInfo.OfferHolder getLifetimeOffer(Context context) {
        int index = getOfferIndex(context);
        return findLifetimeOffer(context, index);
    }

    /**
     * Worked example: skipDays 2, frequencyDays 3 and show day 100 make the offer due again from
     * day 107, because 107 − 100 = 7 exceeds 6. A frequency of 0 makes it due on any day after the
     * show day.
     */
    public final boolean isOfferDue(Context context, int index, int frequencyDays) {
        int skipDays = AppPreferences.getSkipShakeDays(context, index);
        int showDay = AppPreferences.getShakeShowDay(context, index);
        // Due when never shown, never skipped, or once skipDays * frequencyDays have passed since the last show
        return showDay == 0 || skipDays == 0 ||
                (AppUtils.getCurrentDayNumber() - showDay) > (skipDays * frequencyDays);
    }

    /**
     * Index 0 returns null at once. Otherwise the context must be non-null, the tenthLayoutId
     * integer resource must not be 1, the shake offer must be enabled remotely, there must be at
     * least two app sessions, and isOfferDue must pass. The key at the stored offer index of that
     * group's remote list then selects a lifetime plan or a yearly discount offer.
     */
    public PurchaseInfo.OfferHolder findLifetimeOffer(Context context, int index) {
        PurchaseInfo.OfferHolder result = null;

        if (index != 0) {
            RemoteConfigReader reader = new RemoteConfigReader();

            if (context != null && context.getResources().getInteger(LayoutResourceIds.tenthLayoutId) != 1 && reader.isShakeOfferShown(context) && AppPreferences.getStartAppSession(context) >= 2) {
                int frequencyDays = reader.getShakeOfferFrequency(context, index);
                ArrayList<String> offerSkus = reader.getShakeOfferList(context, index);
                new StringBuilder().append("index: ").append(AppPreferences.getShakeOfferIndex(context, index))
                        .append(", skipDays: ").append(AppPreferences.getSkipShakeDays(context, index))
                        .append(", showDay: ").append(AppPreferences.getShakeShowDay(context, index));
                if (isOfferDue(context, index, frequencyDays)) {


                    new StringBuilder().append("isLifeTimeOffer: ").append(index).append(" ").append(offerSkus.size())
                            .append(" ")
                            .append(TimeUnit.MILLISECONDS.toDays(AppUtils.getTrueTimeMillis() - AppPreferences.getFirstStartAppTimestamp(context)))
                            .append(" ").append(AppPreferences.getFirstStartAppTimestamp(context));
                    if (!offerSkus.isEmpty()) {
                        // Move to the stored show index once a full frequency period has passed since the last show
                        int lastSeenDay = AppPreferences.getShakeShowDay(context, index);
                        int currentDay = AppUtils.getCurrentDayNumber();
                        // With frequency 7 and show day 100, from day 107 on the stored show index
                        // is copied into the offer index before the lookup. A show day of 0 never
                        // triggers the copy.
                        if (lastSeenDay > 0 && (currentDay - lastSeenDay) >= frequencyDays) {
                            AppPreferences.setShakeOfferIndex(context, index,
                                    AppPreferences.getShakeOfferShowIndex(context, index));
                        }

                        // A negative stored index is clamped to 0, so the first key in the list is
                        // used.
                        int offerIndex = Math.max(0, AppPreferences.getShakeOfferIndex(context, index));


                        // An index at or past the list length, or a key that matches no case,
                        // leaves result null.
                        if (offerIndex < offerSkus.size()) {
                            new StringBuilder().append("offer: ").append(offerIndex).append(" ").append(offerSkus.get(offerIndex));
                            switch (offerSkus.get(offerIndex)) {
                                case "one_lifetime_10":
                                    result = new PurchaseInfo.OfferHolder(SubscriptionManager.getInstance(context).getCourseLifetimeStatus().getLifetime10offPlan().getPurchaseOffer());
                                    break;
                                case "one_lifetime_20":
                                    result = new PurchaseInfo.OfferHolder(SubscriptionManager.getInstance(context).getCourseLifetimeStatus().getLifetime20offPlan().getPurchaseOffer());
                                    break;
                                case "one_lifetime_30":
                                    result = new PurchaseInfo.OfferHolder(SubscriptionManager.getInstance(context).getCourseLifetimeStatus().getLifetime30offPlan().getPurchaseOffer());
                                    break;
                                case "one_lifetime_40":
                                    result = new PurchaseInfo.OfferHolder(SubscriptionManager.getInstance(context).getCourseLifetimeStatus().getLifetime40offPlan().getPurchaseOffer());
                                    break;
                                case "one_lifetime_50":
                                    result = new PurchaseInfo.OfferHolder(SubscriptionManager.getInstance(context).getCourseLifetimeStatus().getLifetime50offPlan().getPurchaseOffer());
                                    break;
                                case "one_lifetime_60":
                                    result = new PurchaseInfo.OfferHolder(SubscriptionManager.getInstance(context).getCourseLifetimeStatus().getLifetime60offPlan().getPurchaseOffer());
                                    break;
                                case "one_lifetime_70":
                                    result = new PurchaseInfo.OfferHolder(SubscriptionManager.getInstance(context).getCourseLifetimeStatus().getLifetime70offPlan().getPurchaseOffer());
                                    break;
                                case "one_12_month_10":
                                    result = new PurchaseInfo.OfferHolder(SubscriptionManager.getInstance(context).getProductDetails("com.fel.one.subscription").getYearly10offOffer());
                                    break;
                                case "one_12_month_20":
                                    result = new PurchaseInfo.OfferHolder(SubscriptionManager.getInstance(context).getProductDetails("com.fel.one.subscription").getYearly20offOffer());
                                    break;
                                case "one_12_month_30":
                                    result = new PurchaseInfo.OfferHolder(SubscriptionManager.getInstance(context).getProductDetails("com.fel.one.subscription").getYearly30offOffer());
                                    break;
                                case "one_12_month_40":
                                    result = new PurchaseInfo.OfferHolder(SubscriptionManager.getInstance(context).getProductDetails("com.fel.one.subscription").getYearly40offOffer());
                                    break;
                                case "one_12_month_50":
                                    result = new PurchaseInfo.OfferHolder(SubscriptionManager.getInstance(context).getProductDetails("com.fel.one.subscription").getYearly50offOffer());
                                    break;
                                case "one_12_month_60":
                                    result = new PurchaseInfo.OfferHolder(SubscriptionManager.getInstance(context).getProductDetails("com.fel.one.subscription").getYearly60offOffer());
                                    break;
                                case "one_12_month_70":
                                    result = new PurchaseInfo.OfferHolder(SubscriptionManager.getInstance(context).getProductDetails("com.fel.one.subscription").getYearly70offOffer());
                                    break;

                            }
                        }
                    }
                }
            }

        }

        // A found offer whose getOffer() has no price is also turned into null, so every caller,
        // including getOfferType, receives only priced offers.
        return (result == null || !result.getOffer().hasPrice()) ? null : result;
    }



    /**
     * Returns 0 to 4; 0 makes findLifetimeOffer return null. A cross-course purchase forces 0, as
     * does a selected index other than -1 and 2, unless that index is 1 with a nonzero lesson id
     * and no family plan. Index -1 or 2 with an active subscription gives 1, and without one 0.
     */
    public int getOfferIndex(Context context) {
        int index = 0;
        LessonInfo info = SubscriptionManager.getInstance(context).getSubscriptionStatus(AppUtils.getStoredLanguageId(context));

        boolean showSixMonthOffer = true;

        if (showSixMonthOffer && (SubscriptionManager.getInstance(context).hasCrossCoursePurchase() || (info.getSelectedIndex() != -1 && info.getSelectedIndex() != 2 && !(info.getSelectedIndex() == 1 && info.getLessonId() != 0 && !info.isFamilyPlan())))) {
            showSixMonthOffer = false;
        }

        if (showSixMonthOffer && ((info.getSelectedIndex() == -1 || info.getSelectedIndex() == 2) && AppUtils.hasActiveSubscription(context))) {
            index = 1;
        } else if (showSixMonthOffer && info.getSelectedIndex() == 1) {
            int days = 0;
            // The tablet branch measures the span in minutes against 3, while the other branch
            // uses days against 21. A negative span is clamped to 0 and therefore counts as short.
            if (AppUtils.isTabletLayout(context)) {
                days = (int) TimeUnit.MILLISECONDS.toMinutes(info.getEndTime() - info.getStartTime());
                boolean result = days <= 3;
                new StringBuilder().append(days).append(" ").append(info.getEndTime()).append(" ").append(info.getStartTime());
                if (result)
                    index = 3;
            } else {

                days = (info.getSelectedIndex() == -1) ? 0 : (int) TimeUnit.MILLISECONDS.toDays(info.getEndTime() - info.getStartTime());
                days = Math.max(0, days);

                if (days <= 21) {
                    index = 3;
                }
            }

            // When the span is not short, the star count decides. For example, a 30-day span with
            // 15 stars gives 4, and the same span with 8 stars gives 2.
            if (index == 0) {
                index = (info.getStarCount() < 12) ? 2 : 4;
            }
        }
        return index;
    }

    /**
     * Types 4 and 6 look up the getOfferCode SKU, and types 2 and 3 the deep-link SKU. For both,
     * hasOfferOne supplies the boolean flag. Type 7 returns the base plan offer of the fixed
     * all-courses product; every other type returns null.
     */
    public PurchaseInfo.SubscriptionOffer getProductDetails() {

        int offerType = getOfferType();
        if (offerType == 4 || offerType == 6) {
            if (hasOfferOne()) {
                return SubscriptionManager.getInstance(context).getSkuDetails(getOfferCode(), true);
            } else {
                return SubscriptionManager.getInstance(context).getSkuDetails(getOfferCode(), false);
            }
        } else if (offerType == 2 || offerType == 3) {
            if (hasOfferOne()) {
                return SubscriptionManager.getInstance(context).getSkuDetails(getSkuName(), true);
            } else {
                return SubscriptionManager.getInstance(context).getSkuDetails(getSkuName(), false);
            }
        } else if (offerType == 7) {
            return SubscriptionManager.getInstance(context).getPurchaseByProductId("com.fel.all.subscription").getBasePlan().getOffer();
        }
        return null;
    }

    /**
     * isPrimaryActive calls getOfferType, so each call re-runs the whole priority chain.
     */
    public boolean hasActiveOffer() {
        new StringBuilder().append(isPrimaryActive()).append(" ").append(hasOneSignalOffer()).append(" ").append(hasPromoOffer()).append(" ").append(hasTrialOffer());
        return (isPrimaryActive() || hasOneSignalOffer() || hasPromoOffer() || hasTrialOffer() || hasIntroOffer());
    }

    /**
     * For type 1 this re-evaluates hasActivePurchase, the same check that produced the type. Type
     * 5 defers to hasAnyLifetimeOffer, and every other type returns false.
     */
    public boolean isPrimaryActive() {

        int type = getOfferType();
        new StringBuilder().append(type).append("");
        if (type == 1) {
            return hasActivePurchaseOffer();
        } else if (type == 5) {
            return hasAnyLifetimeOffer();
        }

        return false;
    }

    /**
     * Type 10 counts as eligible by itself. Types other than 1, 5 and 10 are never eligible.
     */
    public boolean isOfferEligible() {
        int type = getOfferType();
        new StringBuilder().append(type).append("");
        if (type == 1) {
            return isActivePurchaseOfferEligible();
        } else if (type == 5) {
            return hasLifetimeOffer();
        } else {
            return type == 10;
        }
    }

    /** An offer sent by push: the six-month or the family offer, each within its 24 hours. */
    public boolean hasOneSignalOffer() {
        return hasSixMonthOffer() || hasFamilyOffer();
    }

    /** The deep-link purchase offer (type 1) is within its 24 hours and offers are allowed. */
    public boolean hasActivePurchaseOffer() {
        return hasActivePurchase();
    }

    /** As hasActivePurchaseOffer, and the offer's product is in the product list. */
    public boolean isActivePurchaseOfferEligible() {
        return hasValidPurchase();
    }

    /**
     * True when offer_one is positive, or when the deep-link product id equals the fixed
     * subscription id, ignoring case.
     */
    public boolean hasOfferOne() {
        new StringBuilder().append(AppPreferences.getOneSignalValue(context, "offer_one")).append(" ").append(AppPreferences.getDeepLinkOfferProductId(context));
        return  (AppPreferences.getOneSignalValue(context, "offer_one") > 0 || AppPreferences.getDeepLinkOfferProductId(context).equalsIgnoreCase("com.fel.one.subscription"));
    }

    /**
     * result[0] is a product id and result[1] an offer code, in the form show() builds them.
     * dialogIndex is the container id that receives the fragment. Each branch registers its
     * listener before starting its query.
     */
    public void showOfferDialog(BaseAuthActivity activity, int dialogIndex, String[] result) {
        BillingManager2 billingManager = BillingManager2.getInstance(activity);
        ArrayList ids = new ArrayList();

        if (AppUtils.isSupportedCode(result[1])) {
            billingManager.setProductQueryListener(new BillingManager2.ProductQueryListener() {
                @Override
                public void onSuccess(ArrayList list) {
                    // The in-app branch needs exactly two products. On a null list, any other
                    // count, or a finishing activity, no fragment is added, and onComplete fires
                    // only if the activity is still live.
                    if (list == null || list.size() != 2 || activity.isFinishing()) {
                        if (!activity.isFinishing() && holder != null && holder.listener != null) {
                            holder.listener.onComplete();
                        }
                    } else {
                        // Fragment work is posted to the UI thread. commitAllowingStateLoss lets
                        // the commit proceed even after the activity has saved its state.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                clearOffers();
                                FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
                                OfferFragment4 offer = new OfferFragment4();
                                // The first queried product (result[0]) becomes the base plan and
                                // the second (result[1]) the offer plan, matching the order in
                                // which the ids were added below.
                                PurchaseInfo base = (PurchaseInfo) list.get(0);

                                offer.setBasePlan(base);
                                offer.setOfferPlan((PurchaseInfo) list.get(1));
                                fragmentTransaction.add(dialogIndex, offer).commitAllowingStateLoss();
                            }
                        });
                    }
                }

                @Override
                public void onError(String message) {
                    if (holder != null && holder.listener != null) {
                        holder.listener.onComplete();
                    }
                }
            });


            ids.add(result[0]);
            ids.add(result[1]);
            billingManager.queryInAppProducts(ids);
        } else {
            billingManager.setSubscriptionListener(new BillingManager2.SubscriptionQueryListener() {
                @Override
                public void onSuccess(ArrayList settings) {
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Only the first returned setting is used, and a null one counts
                                // as failure.
                                Setting setting = (Setting) settings.get(0);

                                if (setting == null || activity.isFinishing()) {
                                    if (!activity.isFinishing() && holder != null && holder.listener != null) {
                                        holder.listener.onComplete();
                                    }
                                } else {
                                    FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();

                                    // clearOffers runs only inside a matching case. A code that
                                    // matches none adds no fragment, leaves the stored offers in
                                    // place and does not call onComplete.
                                    switch (result[1]) {
                                        case "m12d10":
                                        case "m12d20":
                                        case "m12d30":
                                        case "m12d40":
                                        case "m12d50":
                                        case "m12d60":
                                        case "m12d70":
                                            clearOffers();
                                            new StringBuilder().append(result[1]).append(" ").append(SubscriptionManager.getInstance(context).getSkuDetails(result[1], setting.getName().equalsIgnoreCase("com.fel.one.subscription")).getFormattedPrice());
                                            SubscriptionOfferFragment subscriptionFragment = new SubscriptionOfferFragment();
                                            subscriptionFragment.setCurrentPlan(setting.getConfig().getYearlyOffer());
                                            // The flag passed to getSkuDetails is true when the
                                            // setting's name equals the fixed subscription id. The
                                            // setting's yearly offer is shown as the current plan,
                                            // and the SKU for the code as the selected plan.
                                            subscriptionFragment.setSelectedPlan(SubscriptionManager.getInstance(context).getSkuDetails(result[1], setting.getName().equalsIgnoreCase("com.fel.one.subscription")));
                                            fragmentTransaction.add(dialogIndex, subscriptionFragment).commitAllowingStateLoss();
                                            break;
                                        case "m1t7":
                                        case "m3t7":
                                        case "m12t3":
                                        case "m12t7":
                                            clearOffers();
                                            PurchaseOfferFragment offer = new PurchaseOfferFragment();
                                            PurchaseInfo.SubscriptionOffer plan;
                                            // The remaining code in this group, m12t7, falls
                                            // through to the yearly trial-7 offer.
                                            if (result[1].equalsIgnoreCase("m1t7")) {
                                                plan = setting.getConfig().getOneMonthOffer();
                                            } else if (result[1].equalsIgnoreCase("m3t7")) {
                                                plan = setting.getConfig().getThreeMonthTrialOffer();
                                            } else if (result[1].equalsIgnoreCase("m12t3")) {
                                                plan = setting.getConfig().getYearlyTrial3Offer();
                                            } else {
                                                plan = setting.getConfig().getYearlyTrial7Offer();
                                            }
                                            offer.setPlan(plan);
                                            fragmentTransaction.add(dialogIndex, offer).commitAllowingStateLoss();
                                            break;
                                        case "m6d50":
                                            clearOffers();
                                            SubscriptionOfferFragment halfYearFragment = new SubscriptionOfferFragment();
                                            halfYearFragment.setCurrentPlan(setting.getConfig().getSixMonthOffer());
                                            halfYearFragment.setSelectedPlan(setting.getConfig().getSixMonth50offOffer());
                                            fragmentTransaction.add(dialogIndex, halfYearFragment).commitAllowingStateLoss();
                                            break;
                                    }
                                }
                            }
                        });
                    }
                }


                @Override
                public void onError(String error) {
                    if (holder != null && holder.listener != null) {
                        holder.listener.onComplete();
                    }

                }

            });
            // Only result[0] is queried. result[1] is read afterwards, in the callback, to choose
            // the fragment.
            billingManager.querySubscription(result[0]);
        }
    }

    /** Shows the offer in force, if any, over the current screen. */
    public void show() {
        // Nothing is shown when getOfferCode is null or the context is not a BaseAuthActivity.
        // isFlagEnabled chooses which of the two subscription product ids is queried.
        String code = getOfferCode();
        if (code != null && context instanceof BaseAuthActivity) {
            showOfferDialog((BaseAuthActivity) context, app.resources.ViewIds.promoOfferSource, new String[]{AppUtils.isFlagEnabled(context) ? "com.fel.one.subscription" : "com.fel.all.subscription", code});
        }
    }

    /**
     * Replaces any earlier listener. A single holder serves every pending showOfferDialog
     * callback.
     */
    public void setListener(OfferCallback listener) {
        ensureHolder().listener = listener;
    }

    /** Marks the offer in force as opened from its notification. */
    public void onOfferNotificationOpened() {
        // Only one flag is set to 1, in this priority: trial, six-month, family, lifetime, then
        // the generic opened flag.
        AppPreferences.setOneSignalOffer(context, hasTrialOffer() ? "trial_opened" : hasSixMonthOffer() ? "offer6month_opened"
                : hasFamilyOffer() ? "family_opened" : hasAnyLifetimeOffer() ? "life_time_opened" : "opened", 1);
    }

    /**
     * Once offer6month is 50, getOfferCode returns the six-month code, provided no offer_one or
     * offer value is positive. The opened flag starts at 0 until onOfferNotificationOpened runs.
     */
    public void activateSixMonthOffer() {
        clearOffers();
        AppPreferences.setOneSignalOffer(context, "offer6month", 50);
        AppPreferences.setOneSignalTimestamp(context, AppUtils.getTrueTimeMillis());
        AppPreferences.setOneSignalOffer(context, "offer6month_opened", 0);
    }

    /**
     * The family offer stores its start time through its own setter rather than the shared push
     * timestamp.
     */
    public void activateFamilyOffer() {
        clearOffers();
        AppPreferences.setOneSignalOffer(context, "offer_family_one", 30);
        AppPreferences.setFamilyOffer(context, AppUtils.getTrueTimeMillis());
        AppPreferences.setOneSignalOffer(context, "family_opened", 0);
    }

    /**
     * getLifetimeSku reads this price for type 5 only while offer_lifetime_one is 0.
     */
    public void activateLifetimeOffer(int price) {
        clearOffers();
        AppPreferences.setOneSignalOffer(context, "offer_lifetime", price);
        AppPreferences.setLifetimeOffer(context, AppUtils.getTrueTimeMillis());
        AppPreferences.setOneSignalOffer(context, "life_time_opened", 0);
    }

    /**
     * offer_lifetime_one takes precedence over offer_lifetime in getLifetimeSku. Both share one
     * start time and one opened flag.
     */
    public void activateLifetimeOneOffer(int price) {
        clearOffers();
        AppPreferences.setOneSignalOffer(context, "offer_lifetime_one", price);
        AppPreferences.setLifetimeOffer(context, AppUtils.getTrueTimeMillis());
        AppPreferences.setOneSignalOffer(context, "life_time_opened", 0);
    }

    /**
     * offerName is written as given. For example, activateOffer("offer_one", 3) makes getOfferCode
     * return getSubscriptionSku(3).
     */
    public void activateOffer(String offerName, int price) {
        clearOffers();
        AppPreferences.setOneSignalOffer(context, offerName, price);
        AppPreferences.setOneSignalTimestamp(context, AppUtils.getTrueTimeMillis());
        AppPreferences.setOneSignalOffer(context, "opened", 0);
    }

    /**
     * Unlike the other activate methods, this one sets its opened flag to 1.
     */
    public void activateTrial() {
        clearOffers();
        AppPreferences.setOneSignalOffer(context, "trial", 30);
        AppPreferences.setOneSignalTimestamp(context, AppUtils.getTrueTimeMillis());
        AppPreferences.setOneSignalOffer(context, "trial_opened", 1);
    }

    /**
     * Calls activateTrial and then resets trial_opened to 0, so the trial counts as not yet
     * opened.
     */
    public void startTrial() {
        activateTrial();
        AppPreferences.setOneSignalOffer(context, "trial_opened", 0);
    }
}
