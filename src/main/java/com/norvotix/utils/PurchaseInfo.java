/*
 * Turns billing product details into a JSON object and reads subscription and one-time offers back
 * out of it, together with the purchase records stored alongside. The ProductDetails constructor
 * writes one JSON block per base plan and offer pair (or a single "details" or
 * "oneTimePurchaseOfferDetail" block). Each SubscriptionOffer is built from one of those blocks
 * plus the first matching entry of the "purchasedDetails" array. PurchaseInfo caches each offer in
 * its own field on first request. Any method that changes the purchase array drops those caches,
 * so the next getter call rebuilds the offer from the current JSON.
 */
package com.norvotix.utils;

import java.io.Serializable;
import java.util.ArrayList;


import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one product's JSON and the course it was loaded for. The course id decides which purchase
 * entry each offer picks up.
 */
public class PurchaseInfo {

    /**
     * With json null, every reader below returns its empty value: null, "", "0" or an empty offer.
     */
    public PurchaseInfo(){
        courseId = -1;
        json = null;
    }

    /**
     * Keeps the given JSON as it is. Nothing is parsed until an offer getter is called.
     */
    public PurchaseInfo(int courseId, JSONObject json){
        this.courseId = courseId;
        this.json = json;
    }
    /**
     * Copies the product's basic fields, then adds offer blocks keyed the way the offer getters
     * expect. For a subscription with no offer details, only the basic fields are stored. A
     * product that is not a subscription and has no one-time offer is also left with only the
     * basic fields. Throws JSONException from any put.
     */
    public PurchaseInfo(int courseId, ProductDetails skuDetails) throws JSONException {

        this.courseId = courseId;
        json = new JSONObject();

        json.put("productId", skuDetails.getProductId());
        json.put("productType", skuDetails.getProductType());
        json.put("description", skuDetails.getDescription());
        json.put("name", skuDetails.getName());
        json.put("title", skuDetails.getTitle());
        json.put("packageName", skuDetails.getPackageName());

        // The comparison ignores case, so any product whose type matches the SUBS constant in any
        // case takes the subscription path.
        if(skuDetails.getProductType().equalsIgnoreCase(BillingClient.ProductType.SUBS)){
            if(skuDetails.getSubscriptionOfferDetails() != null) {
                // Products in the app's own subscription list get a single block under "details".
                // buildOfferDetails is given "details" as the base-plan id and "default" as the
                // offer, and those names are stored in the block.
                if(AppUtils.getSubscriptionIds().contains(skuDetails.getProductId())){
                    JSONObject offerJson = buildOfferDetails(skuDetails, "details", "default");
                    json.put("details", offerJson);
                } else {
                    // Each row is the JSON key, the base plan id and the offer id. Row "m12d30"
                    // means base plan "p12m" with offer "30off". SubscriptionOffer.getSkuId maps a
                    // base plan and offer back to these same keys, so both tables must change
                    // together.
                    ArrayList<String[]> planOfferList = new ArrayList<>();
                    planOfferList.add(new String[]{"m1", "p1m", "default"});
                    planOfferList.add(new String[]{"m1t7", "p1m", "freetrial"});

                    planOfferList.add(new String[]{"m3", "p3m", "default"});
                    planOfferList.add(new String[]{"m3t7", "p3m", "freetrial"});

                    planOfferList.add(new String[]{"m6", "p6m", "default"});
                    planOfferList.add(new String[]{"m6d50", "p6m", "50off"});

                    planOfferList.add(new String[]{"m12", "p12m", "default"});
                    planOfferList.add(new String[]{"m12t3", "p12m", "freetrial3"});
                    planOfferList.add(new String[]{"m12t7", "p12m", "freetrial"});
                    planOfferList.add(new String[]{"m12d10", "p12m", "10off"});
                    planOfferList.add(new String[]{"m12d20", "p12m", "20off"});
                    planOfferList.add(new String[]{"m12d30", "p12m", "30off"});
                    planOfferList.add(new String[]{"m12d40", "p12m", "40off"});
                    planOfferList.add(new String[]{"m12d50", "p12m", "50off"});
                    planOfferList.add(new String[]{"m12d60", "p12m", "60off"});
                    planOfferList.add(new String[]{"m12d70", "p12m", "70off"});
                    planOfferList.add(new String[]{"m12p25", "p12m", "permanent-discount"});
                    planOfferList.add(new String[]{"m12p25t7", "p12m", "permanent-discount-trial"});

                    // Only pairs that buildOfferDetails matched are stored, because a miss returns
                    // an empty object with no productId. Pairs the product does not define leave
                    // no key, and their getters then yield offers with no price.
                    for(String[] item : planOfferList){
                        JSONObject offerJson = buildOfferDetails(skuDetails, item[1], item[2]);
                        if(!offerJson.isNull("productId")) {
                            json.put(item[0], offerJson);
                        }
                    }
                }
            }
        } else if(skuDetails.getOneTimePurchaseOfferDetails() != null) {

            // The type is always written as INAPP here, so isOwned and isActive on this offer take
            // their non-subscription branch.
            JSONObject oneTimeOffer = new JSONObject();
            oneTimeOffer.put("productId", skuDetails.getProductId());
            oneTimeOffer.put("productType", BillingClient.ProductType.INAPP);

            oneTimeOffer.put("formattedPrice", skuDetails.getOneTimePurchaseOfferDetails().getFormattedPrice());
            oneTimeOffer.put("priceAmountMicros", skuDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros());
            oneTimeOffer.put("priceCurrencyCode", skuDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode());

            json.put("oneTimePurchaseOfferDetail", oneTimeOffer);
        }
    }

    /**
     * Flat view of one offer block and, when one matches, one purchase record. Every field is
     * public and starts at a harmless default, so a failed or partial parse still leaves a usable
     * object.
     */
    public static final class SubscriptionOffer implements Serializable {
        public SubscriptionOffer(){}
        /**
         * Fills the price fields from json[basePlanId], then the purchase fields from the first
         * matching "purchasedDetails" entry. If json is null or has no productId, every field
         * keeps its default. Any exception ends the parse silently and keeps the fields read so
         * far. The courseId argument is used only for matching; this.courseId is set only from a
         * matched purchase.
         */
        public SubscriptionOffer(JSONObject json, String basePlanId, int courseId){
            if(json!=null && !json.isNull("productId")) {
                try {
                    // Read from the top-level object before the block lookup. An offer whose key
                    // is absent therefore still carries the product id but has no price.
                    productId = json.getString("productId");

                    if (!json.isNull(basePlanId)) {
                        JSONObject offerJson = json.getJSONObject(basePlanId);

                        if (!offerJson.isNull("basePlan")) {
                            this.basePlan = offerJson.getString("basePlan");
                        }

                        if (!offerJson.isNull("offer")) {
                            this.offer = offerJson.getString("offer");
                        }

                        if (!offerJson.isNull("formattedPrice")) {
                            formattedPrice = offerJson.getString("formattedPrice");
                        }

                        if (!offerJson.isNull("defaultFormattedPrice")) {
                            defaultFormattedPrice = offerJson.getString("defaultFormattedPrice");
                        }

                        if (!offerJson.isNull("priceAmountMicros")) {
                            priceMicros = offerJson.getLong("priceAmountMicros");
                        }

                        if(!offerJson.isNull("defaultPriceAmountMicros")){
                            defaultPriceMicros = offerJson.getLong("defaultPriceAmountMicros");
                        }

                        if (!offerJson.isNull("priceCurrencyCode")) {
                            currencyCode = offerJson.getString("priceCurrencyCode");
                        }

                        if (!offerJson.isNull("offerIdToken")) {
                            offerIdToken = offerJson.getString("offerIdToken");
                        }

                        if (!offerJson.isNull("productType")) {
                            productType = offerJson.getString("productType");
                        }
                    }

                    // Scans the purchase list and stops at the first entry that passes the check
                    // below, so the order of the array decides which purchase wins.
                    if (!json.isNull("purchasedDetails")) {
                        JSONArray purchases = json.getJSONArray("purchasedDetails");
                        for (int i = 0; i < purchases.length(); i++) {
                            JSONObject purchaseJson = purchases.getJSONObject(i);
                            // An entry matches when its course_id is 0 or equals courseId, and one
                            // more test passes. For the four subscription and family ids listed,
                            // its base_plan must equal this offer's basePlan. For the
                            // "oneTimePurchaseOfferDetail" and "details" keys, no plan check is
                            // needed. Example: with courseId 7 and key "m12", an entry
                            // {course_id:0, base_plan:"p12m"} matches, while {course_id:3} does
                            // not.
                            if(purchaseJson!=null && !purchaseJson.isNull("course_id")
                                    && (purchaseJson.getInt("course_id") == 0 || purchaseJson.getInt("course_id") == courseId)
                                    && ((productId.equalsIgnoreCase("com.fel.one.subscription") || productId.equalsIgnoreCase("com.fel.all.subscription") || productId.equalsIgnoreCase("com.fel.one.family") || productId.equalsIgnoreCase("com.fel.all.family"))
                                    && (!purchaseJson.isNull("base_plan") && basePlan.equalsIgnoreCase(purchaseJson.getString("base_plan"))) || basePlanId.equalsIgnoreCase("oneTimePurchaseOfferDetail") || basePlanId.equalsIgnoreCase("details"))) {

                                if(!purchaseJson.isNull("purchaseToken")){
                                    purchaseToken = purchaseJson.getString("purchaseToken");
                                }
                                if(!purchaseJson.isNull("state")){
                                    state = purchaseJson.getInt("state");
                                }
                                if(!purchaseJson.isNull("startDate")){
                                    startDate = purchaseJson.getLong("startDate");
                                }
                                if(!purchaseJson.isNull("endDate")){
                                    endDate = purchaseJson.getLong("endDate");
                                }
                                if(!purchaseJson.isNull("autoResume")){
                                    autoResume = purchaseJson.getInt("autoResume");
                                }
                                if(!purchaseJson.isNull("course_id")){
                                    this.courseId = purchaseJson.getInt("course_id");
                                }
                                if(!purchaseJson.isNull("document_id")){
                                    this.documentId = purchaseJson.getString("document_id");
                                }

                                if(!purchaseJson.isNull("family_type")){
                                    this.familyType = purchaseJson.getInt("family_type");
                                }
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
        }

        public String productId = "";
        public String basePlan = "";
        public String offer = "";
        public String formattedPrice = "";
        public String defaultFormattedPrice = "";
        /**
         * Held in micro-units as returned by the billing library, so 4.99 is stored as 4990000.
         */
        public long priceMicros = 0L;
        public long defaultPriceMicros = 0L;
        public String currencyCode = "";
        public String offerIdToken = "";
        /**
         * Unlike the other string fields this stays null when no purchase matched;
         * hasPurchaseToken covers both null and empty.
         */
        public String purchaseToken;
        public String productType = "";
        /**
         * Stays 0 when no purchase matched, which isOwned and isActive treat as not owned for
         * one-time products.
         */
        public int state;
        public String documentId = "";
        public int familyType = 0;
        /**
         * Both dates, like autoResume, are compared against AppUtils.getTrueTimeMillis in isOwned
         * and isActive.
         */
        public long startDate = 0L;
        public long endDate = 0L;
        public long autoResume = 0L;
        /**
         * Left at -1 unless a matched purchase entry supplies its course_id.
         */
        public int courseId = -1;

        public long getAutoResume() {
            return autoResume;
        }

        /**
         * True when productId is in the app's own subscription list, the same list the
         * PurchaseInfo constructor checks.
         */
        public boolean isInSkuList(){
           return  AppUtils.getSubscriptionIds().contains(productId);
        }

        public String getBasePlan() {
            return basePlan;
        }

        /**
         * Listed products take their length from AppUtils. Other products are read from the base
         * plan id: "p6m" gives 6. An empty or unknown plan, including "details", gives 0.
         */
        public int getMonths() {

            if(isInSkuList()){
                return AppUtils.getSubscriptionMonths(productId);
            }

            if (basePlan != null && !basePlan.isEmpty()) {
                switch (basePlan) {
                    case "p1m":
                        return 1;
                    case "p3m":
                        return 3;
                    case "p6m":
                        return 6;
                    case "p12m":
                        return 12;
                }
            }
            return 0;
        }

        public int getCourseId() {
            return courseId;
        }

        public long getDefaultPriceMicros() {
            return defaultPriceMicros;
        }

        /**
         * Lifetime products carry their discount in the product id, and the switch maps each
         * listed id to its percent. Other products read it from the offer name, so offer "40off"
         * gives 40. Unlisted ids, "default" and the trial offers give 0.
         */
        public int getDiscountPercent() {
            if (isLifetime()) {
                switch (productId) {
                    case "com.fel.one.premium.lifetime.10off":
                        return 10;
                    case "com.fel.one.premium.lifetime.20off":
                        return 20;
                    case "com.fel.one.premium.lifetime.30off":
                    case "com.fel.premium.lifetime.30off":
                        return 30;
                    case "com.fel.one.premium.lifetime.40off":
                        return 40;
                    case "com.fel.one.premium.lifetime.50off":
                    case "com.fel.premium.lifetime.50off":
                        return 50;
                    case "com.fel.one.premium.lifetime.60off":
                        return 60;
                    case "com.fel.one.premium.lifetime.70off":
                        return 70;
                }
            } else {
                switch (offer) {
                    case "10off":
                        return 10;
                    case "20off":
                        return 20;
                    case "30off":
                        return 30;
                    case "40off":
                        return 40;
                    case "50off":
                        return 50;
                    case "60off":
                        return 60;
                    case "70off":
                        return 70;
                }
            }
            return 0;
        }

        public String getDocumentId() {
            return documentId;
        }

        public long getEndDate() {
            return endDate;
        }

        public int getFamilyType() {
            return familyType;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public String getOffer() {
            return offer;
        }

        /**
         * Maps base plan and offer back to the JSON key used by the constructor table. Lifetime
         * ids are returned unchanged. For "p1m" and "p3m", any offer but "freetrial" maps to the
         * plain key, and for "p6m" any offer but "50off" does the same. For "p12m", an unlisted
         * offer such as "" falls through to "". Example: "p12m" with "permanent-discount-trial"
         * gives "m12p25t7".
         */
        public String getSkuId(){
            if (AppUtils.isSpecialType(productId)) {
                return productId;
            }
            switch (basePlan) {
                case "p1m":
                    if (offer.equalsIgnoreCase("freetrial"))
                        return "m1t7";
                    return "m1";
                case "p3m":
                    if (offer.equalsIgnoreCase("freetrial"))
                        return "m3t7";
                    return "m3";
                case "p6m":
                    if (offer.equalsIgnoreCase("50off"))
                        return "m6d50";
                    return "m6";
                case "p12m":
                    switch (offer) {
                        case "freetrial3":
                            return "m12t3";
                        case "freetrial":
                            return "m12t7";
                        case "10off":
                            return "m12d10";
                        case "20off":
                            return "m12d20";
                        case "30off":
                            return "m12d30";
                        case "40off":
                            return "m12d40";
                        case "50off":
                            return "m12d50";
                        case "60off":
                            return "m12d60";
                        case "70off":
                            return "m12d70";
                        case "permanent-discount":
                            return "m12p25";
                        case "permanent-discount-trial":
                            return "m12p25t7";
                        case "default":
                            return "m12";
                    }
                    break;
            }
            return "";
        }

        public String getOfferIdToken() {
            return offerIdToken;
        }

        public long getPriceMicros() {
            return priceMicros;
        }

        public String getCurrencyCode() {
            return currencyCode;
        }

        public String getProductId() {
            return productId;
        }

        public String getProductType() {
            return productType;
        }

        public String getPurchaseToken() {
            return purchaseToken;
        }

        public long getStartDate() {
            return startDate;
        }

        public int getState() {
            return state;
        }

        /**
         * Returns 3 only for "freetrial3". Every other offer, including non-trial ones, gives 7,
         * so check isFreeTrial first.
         */
        public int getTrialDays() {
            if (offer != null) {
                if (offer.equalsIgnoreCase("freetrial3"))
                    return 3;
                else
                    return 7;
            } else {
                return 7;
            }
        }

        /**
         * Subscriptions use the state and the trusted clock. State -1 is never owned. State 5
         * holds until autoResume when one is set, otherwise until endDate. State 2 holds until
         * endDate. States 0 and 4 are never owned, and every other state holds until endDate.
         * Products of any other type are owned for any state but 0.
         */
        public boolean isOwned() {
            if (getProductType().equalsIgnoreCase(BillingClient.ProductType.SUBS)) {
                if (state != -1) {
                    if(state == 5){
                        // owned until the end date, or until the scheduled resume time when one is set
                        return (autoResume == 0 && endDate > AppUtils.getTrueTimeMillis()) || (autoResume != 0 && autoResume > AppUtils.getTrueTimeMillis());
                    }
                    if (state == 2) {
                        return endDate > AppUtils.getTrueTimeMillis();
                    } else {
                        // With endDate 0, the default, this is false for every state handled here,
                        // because the end date is already past.
                        return !(state == 0 || state == 4 || endDate <= AppUtils.getTrueTimeMillis());
                    }
                } else {
                    return false;
                }
            } else {
                return !(state == 0);
            }
        }

        /**
         * A subscription counts as active while the same time window used in isOwned is still
         * open. States 5, 4 and 3 count as active even after it closes. State -1 is not special
         * here, unlike in isOwned.
         */
        public boolean isActive() {
            if (getProductType().equalsIgnoreCase(BillingClient.ProductType.SUBS)) {
                // active until the end date, or until the scheduled resume time when one is set
                if ((autoResume == 0 && endDate > AppUtils.getTrueTimeMillis()) || (autoResume != 0 && autoResume > AppUtils.getTrueTimeMillis())) {
                    return true;
                }

                return state == 5 || state == 4 || state == 3;
            } else {
                // For one-time products this gives the same answer as isOwned.
                return state != 0;
            }
        }

        /**
         * Both trial offer names count as trials, compared without regard to case.
         */
        public boolean isFreeTrial() {
            if (offer != null) {
                return offer.equalsIgnoreCase("freetrial3") || offer.equalsIgnoreCase("freetrial");
            } else {
                return false;
            }
        }

        /**
         * productId is filled even when the offer block is missing, so in practice this tests
         * whether a formatted price was found.
         */
        public boolean hasPrice() {
            return productId != null && !productId.isEmpty()
                    && formattedPrice != null && !formattedPrice.isEmpty();
        }

        /**
         * Compares against the two family product ids without regard to case.
         */
        public boolean isFamily() {
            return productId != null && (productId.equalsIgnoreCase("com.fel.one.family") || productId.equalsIgnoreCase("com.fel.all.family"));
        }

        public boolean hasPurchaseToken(){
            return purchaseToken != null && !purchaseToken.isEmpty();
        }

        /**
         * Lifetime means AppUtils classes the product id as special; getSkuId and
         * getDiscountPercent branch on the same test.
         */
        public boolean isLifetime() {
            return AppUtils.isSpecialType(productId);
        }

        /** An offer can still be taken when it has a price and was not bought. */
        public boolean isEligible() {
            return hasPrice() && !isOwned();
        }

    }

    /**
     * Wraps a product or a ready offer so that callers always get an offer back. The product takes
     * precedence when both are set.
     */
    public static final class OfferHolder implements Serializable {

        public PurchaseInfo productInfo;
        public SubscriptionOffer fallbackOffer;

        public OfferHolder(PurchaseInfo productInfo) {
            this.productInfo = productInfo;
        }

        public OfferHolder(SubscriptionOffer fallbackOffer) {
            this.fallbackOffer = fallbackOffer;
        }

        /**
         * A product yields its one-time offer. With neither field set, an empty offer is returned
         * instead of null.
         */
        public SubscriptionOffer getOffer() {
            if (productInfo != null) {
                return productInfo.getOneTimeOffer();
            } else if (fallbackOffer != null) {
                return fallbackOffer;
            } else {
                return new SubscriptionOffer();
            }
        }

    }

    /**
     * Product blocks plus the "purchasedDetails" array. Methods below change this object in place,
     * so every holder of the reference sees the changes.
     */
    public final JSONObject json;
    /**
     * Course used to pick purchase entries for every offer this object builds.
     */
    public final int courseId;

    /**
     * Returns the first purchase entry whose course_id is 0 or equals the argument, so a course-0
     * entry stands for every course. Returns null when json is null, nothing matches or a JSON
     * error occurs.
     */
    public final JSONObject findPurchasedDetail(int courseId){
        if(json!=null  && !json.isNull("purchasedDetails")) {
            try {
                // A single legacy "purchasedDetail" object is moved into the array. This happens
                // only when the array already exists, because of the outer check. Moving it also
                // clears the cached offers, through addPurchasedDetail.
                if (!json.isNull("purchasedDetail")) {
                    // добавляем данные в список
                    addPurchasedDetail(json.getJSONObject("purchasedDetail"));
                    // удаляем
                    json.remove("purchasedDetail");
                }

                if (!json.isNull("purchasedDetails")) {
                    JSONArray purchasedDetails = json.getJSONArray("purchasedDetails");

                    for (int i = 0; i < purchasedDetails.length(); i++) {
                        JSONObject detail = purchasedDetails.getJSONObject(i);
                        if(detail!=null && !detail.isNull("course_id")){
                            if(detail.getInt("course_id") == 0 || detail.getInt("course_id") == courseId){
                               return detail;
                            }
                        }
                    }
                }
            } catch (JSONException e) {
            }
        }
        return null;
    }

    /**
     * Returns the array under "purchasedDetails", or null when json or the key is absent or the
     * value is not an array.
     */
    public final JSONArray getPurchasedDetails(){
        if(json!=null  && !json.isNull("purchasedDetails")) {
            try {
                return json.getJSONArray("purchasedDetails");
            } catch (JSONException e) {
            }
        }
        return null;
    }

    /**
     * Cached offers, one per JSON key, each built on first use by its getter. They are null until
     * then, and after refresh, addPurchasedDetail or setPurchasedDetails.
     */
    public PurchaseInfo.SubscriptionOffer oneMonthOffer;
    public PurchaseInfo.SubscriptionOffer oneMonthTrialOffer;
    public PurchaseInfo.SubscriptionOffer threeMonthOffer;
    public PurchaseInfo.SubscriptionOffer threeMonthTrialOffer;
    public PurchaseInfo.SubscriptionOffer sixMonthOffer;
    public PurchaseInfo.SubscriptionOffer sixMonth50offOffer;

    public PurchaseInfo.SubscriptionOffer yearlyOffer;
    public PurchaseInfo.SubscriptionOffer yearlyTrial3Offer;
    public PurchaseInfo.SubscriptionOffer yearlyTrial7Offer;
    public PurchaseInfo.SubscriptionOffer yearly10offOffer;
    public PurchaseInfo.SubscriptionOffer yearly20offOffer;
    public PurchaseInfo.SubscriptionOffer yearly30offOffer;
    public PurchaseInfo.SubscriptionOffer yearly40offOffer;
    public PurchaseInfo.SubscriptionOffer yearly50offOffer;
    public PurchaseInfo.SubscriptionOffer yearly60offOffer;
    public PurchaseInfo.SubscriptionOffer yearly70offOffer;
    public PurchaseInfo.SubscriptionOffer yearlyPermanent25Offer;
    public PurchaseInfo.SubscriptionOffer yearlyPermanent25TrialOffer;

    public PurchaseInfo.SubscriptionOffer detailsOffer;
    public PurchaseInfo.SubscriptionOffer oneTimeOffer;

    /**
     * Built from the "details" block written for products in the app's own subscription list. Each
     * getter below follows this pattern with its own key.
     */
    public final PurchaseInfo.SubscriptionOffer getDetailsOffer(){
        if (detailsOffer == null) {
            detailsOffer = new SubscriptionOffer(json, "details", courseId);
        }
        return detailsOffer;
    }

    /**
     * Reads the block the constructor wrote for one-time products. The SubscriptionOffer lets any
     * course-matched purchase through for this key, without the plan check.
     */
    public PurchaseInfo.SubscriptionOffer getOneTimeOffer(){
        if (oneTimeOffer == null) {
            oneTimeOffer = new SubscriptionOffer(json, "oneTimePurchaseOfferDetail", courseId);
        }
        return oneTimeOffer;
    }

    /**
     * Key "m1" is base plan "p1m" with the default offer in the constructor table.
     */
    public PurchaseInfo.SubscriptionOffer getOneMonthOffer() {
        if (oneMonthOffer == null) {
            oneMonthOffer = new SubscriptionOffer(json, "m1", courseId);
        }
        return oneMonthOffer;
    }
    public PurchaseInfo.SubscriptionOffer getOneMonthTrialOffer() {
        if (oneMonthTrialOffer == null) {
            oneMonthTrialOffer = new SubscriptionOffer(json, "m1t7", courseId);
        }
        return oneMonthTrialOffer;
    }

    public PurchaseInfo.SubscriptionOffer getThreeMonthOffer() {
        if (threeMonthOffer == null) {
            threeMonthOffer = new SubscriptionOffer(json, "m3", courseId);
        }
        return threeMonthOffer;
    }

    public PurchaseInfo.SubscriptionOffer getThreeMonthTrialOffer() {
        if (threeMonthTrialOffer == null) {
            threeMonthTrialOffer = new SubscriptionOffer(json, "m3t7", courseId);
        }
        return threeMonthTrialOffer;
    }

    public PurchaseInfo.SubscriptionOffer getSixMonthOffer() {
        if (sixMonthOffer == null) {
            sixMonthOffer = new SubscriptionOffer(json, "m6", courseId);
        }
        return sixMonthOffer;
    }

    public PurchaseInfo.SubscriptionOffer getSixMonth50offOffer() {
        if (sixMonth50offOffer == null) {
            sixMonth50offOffer = new SubscriptionOffer(json, "m6d50", courseId);
        }
        return sixMonth50offOffer;
    }

    /**
     * resetYearlyOffer drops only this cache, unlike refresh.
     */
    public PurchaseInfo.SubscriptionOffer getYearlyOffer() {
        if (yearlyOffer == null) {
            yearlyOffer = new SubscriptionOffer(json, "m12", courseId);
        }
        return yearlyOffer;
    }

    public PurchaseInfo.SubscriptionOffer getYearlyTrial3Offer() {
        if (yearlyTrial3Offer == null) {
            yearlyTrial3Offer = new SubscriptionOffer(json, "m12t3", courseId);
        }
        return yearlyTrial3Offer;
    }

    public PurchaseInfo.SubscriptionOffer getYearlyTrial7Offer() {
        if (yearlyTrial7Offer == null) {
            yearlyTrial7Offer = new SubscriptionOffer(json, "m12t7", courseId);
        }
        return yearlyTrial7Offer;
    }

    public PurchaseInfo.SubscriptionOffer getYearly10offOffer() {
        if (yearly10offOffer == null) {
            yearly10offOffer = new SubscriptionOffer(json, "m12d10", courseId);
        }
        return yearly10offOffer;
    }

    public PurchaseInfo.SubscriptionOffer getYearly20offOffer() {
        if (yearly20offOffer == null) {
            yearly20offOffer = new SubscriptionOffer(json, "m12d20", courseId);
        }
        return yearly20offOffer;
    }

    public PurchaseInfo.SubscriptionOffer getYearlyPermanent25Offer() {
        if (yearlyPermanent25Offer == null) {
            yearlyPermanent25Offer = new SubscriptionOffer(json, "m12p25", courseId);
        }
        return yearlyPermanent25Offer;
    }

    public PurchaseInfo.SubscriptionOffer getYearlyPermanent25TrialOffer() {
        if (yearlyPermanent25TrialOffer == null) {
            yearlyPermanent25TrialOffer = new SubscriptionOffer(json, "m12p25t7", courseId);
        }
        return yearlyPermanent25TrialOffer;
    }

    public PurchaseInfo.SubscriptionOffer getYearly30offOffer() {
        if (yearly30offOffer == null) {
            yearly30offOffer = new SubscriptionOffer(json, "m12d30", courseId);
        }
        return yearly30offOffer;
    }

    public PurchaseInfo.SubscriptionOffer getYearly40offOffer() {
        if (yearly40offOffer == null) {
            yearly40offOffer = new SubscriptionOffer(json, "m12d40", courseId);
        }
        return yearly40offOffer;
    }

    public PurchaseInfo.SubscriptionOffer getYearly50offOffer() {
        if (yearly50offOffer == null) {
            yearly50offOffer = new SubscriptionOffer(json, "m12d50", courseId);
        }
        return yearly50offOffer;
    }

    public PurchaseInfo.SubscriptionOffer getYearly60offOffer() {
        if (yearly60offOffer == null) {
            yearly60offOffer = new SubscriptionOffer(json, "m12d60", courseId);
        }
        return yearly60offOffer;
    }

    public PurchaseInfo.SubscriptionOffer getYearly70offOffer() {
        if (yearly70offOffer == null) {
            yearly70offOffer = new SubscriptionOffer(json, "m12d70", courseId);
        }
        return yearly70offOffer;
    }


    /**
     * "0" is returned when json is null. A json that lacks the key gives "" through optString.
     */
    public final String getProductId(){
        return json!=null ? json.optString("productId") : "0";
    }

    public final String getProductType(){
        return json!=null ? json.optString("productType") : "";
    }

    /**
     * Three listed product ids need a named offer: a null offer id is refused for them. Any other
     * product accepts any offer, null included.
     */
    public final boolean isOfferAllowed(String productId, String offerName){
        if(productId.equalsIgnoreCase("com.fel.all.subscription.6month.50off")
                || productId.equalsIgnoreCase("com.fel.all.subscription.12month.30off")
                || productId.equalsIgnoreCase("com.fel.all.subscription.12month.50off")){
            return offerName!=null;
        }
        return true;
    }

    /**
     * Finds the pricing phases of the requested base plan and offer and returns them as a flat
     * JSON block. Products in the app's own subscription list take every allowed offer and ignore
     * basePlanId; others need both the base plan and the offer name to match. A null offer id
     * counts as "default". Returns an empty object when nothing matched, and later matches
     * overwrite earlier ones.
     */
    public final JSONObject buildOfferDetails(ProductDetails productDetail, String basePlanId, String offer) throws JSONException {

        JSONObject offerJson = new JSONObject();

        if(productDetail.getSubscriptionOfferDetails() != null) {
            // Decides the matching mode for the whole product: list members match by offer
            // presence, others by plan and offer name.
            boolean forSubscriptions = AppUtils.getSubscriptionIds().contains(productDetail.getProductId());

            for (ProductDetails.SubscriptionOfferDetails offerDetail : productDetail.getSubscriptionOfferDetails()) {

                boolean allowedOfferPeriod = forSubscriptions && isOfferAllowed(productDetail.getProductId(), offerDetail.getOfferId());
                boolean defaultUtil = offerDetail.getOfferId() == null && offer.equalsIgnoreCase("default");
                boolean offerUtil = offerDetail.getOfferId() != null && offer.equalsIgnoreCase(offerDetail.getOfferId());

                // For list members allowedOfferPeriod alone selects the offer, so the base plan id
                // is not compared.
                if(allowedOfferPeriod || (offerDetail.getBasePlanId().equalsIgnoreCase(basePlanId) && (defaultUtil || offerUtil))) {

                    for (ProductDetails.PricingPhase phase : offerDetail.getPricingPhases().getPricingPhaseList()) {

                        // An infinite phase is the regular price, and a finite one is a trial or
                        // discounted period.
                        boolean regularUtil = phase.getRecurrenceMode() == ProductDetails.RecurrenceMode.INFINITE_RECURRING;
                        boolean trialUtil = phase.getRecurrenceMode() == ProductDetails.RecurrenceMode.FINITE_RECURRING;

                        // For list members, a base offer takes every phase and a tagged offer
                        // takes only its finite phases; the regular phase is handled further down.
                        boolean util1 = forSubscriptions && (offerDetail.getOfferId()==null || trialUtil);
                        // For other products, "default" takes the regular phase of the plain base
                        // plan, and a named offer takes its finite phase. Example: "p12m"/"20off"
                        // writes the discounted finite phase here.
                        boolean util2 = !forSubscriptions && ((defaultUtil && regularUtil) || (offerUtil && trialUtil));

                        // The names written are the requested basePlanId and offer, not the
                        // library's ids, so the SubscriptionOffer constructor and getSkuId read
                        // back the table names.
                        if (util1 || util2) {

                            offerJson.put("productId", productDetail.getProductId());
                            offerJson.put("basePlan", basePlanId);
                            offerJson.put("offer", offer);
                            offerJson.put("productType", BillingClient.ProductType.SUBS);
                            offerJson.put("priceCurrencyCode", phase.getPriceCurrencyCode());
                            offerJson.put("formattedPrice", phase.getFormattedPrice());
                            offerJson.put("priceAmountMicros", phase.getPriceAmountMicros());
                            offerJson.put("offerIdToken", offerDetail.getOfferToken());
                        }

                        // the regular phase of a tagged offer carries the price after the offer ends
                        if(regularUtil && ((forSubscriptions && offerDetail.getOfferId()!=null) || (!forSubscriptions && offerUtil))){

                            // For trials the regular phase overwrites the price written from the
                            // finite phase, so a trial offer shows the price charged after the
                            // trial. Discounts keep the discounted price and record the regular
                            // one separately as default price.
                            if (offer.equalsIgnoreCase("freetrial3") || offer.equalsIgnoreCase("freetrial")) {
                                offerJson.put("priceAmountMicros", phase.getPriceAmountMicros());
                                offerJson.put("formattedPrice", phase.getFormattedPrice());
                            } else {
                                offerJson.put("defaultPriceAmountMicros", phase.getPriceAmountMicros());
                                offerJson.put("defaultFormattedPrice", phase.getFormattedPrice());
                            }
                        }
                    }
                }
            }
        }
        return offerJson;
    }

    /**
     * Removes entries whose course_id equals the argument exactly, so a course-0 entry stays
     * unless courseId is 0. Cached offers are not dropped here.
     */
    public void removePurchasedDetails(int courseId){
        if(json!=null) {
            try {

                if (!json.isNull("purchasedDetails")) {
                    JSONArray purchasedDetails = json.getJSONArray("purchasedDetails");

                    for (int i = 0; i < purchasedDetails.length(); i++) {
                        JSONObject detail = purchasedDetails.getJSONObject(i);

                        if(detail!=null && !detail.isNull("course_id") && detail.getInt("course_id") == courseId){
                            purchasedDetails.remove(i);
                        }
                    }

                }
            } catch (JSONException e) {
            }
        }
    }

    /**
     * True also when only a course-0 entry exists, since findPurchasedDetail treats that as a
     * match for every course.
     */
    public boolean hasCourse(int courseId){
        return findPurchasedDetail(courseId) != null;
    }

    public void resetYearlyOffer(){
        yearlyOffer = null;
    }

    /** Drops the cached offers so that the getters rebuild them from json. */
    public void refresh(){
        // Chained assignment sets all twenty cached offers to null in one statement.
        oneMonthOffer = oneMonthTrialOffer = threeMonthOffer = threeMonthTrialOffer = sixMonthOffer = sixMonth50offOffer = yearlyOffer
                = yearlyTrial3Offer = yearlyTrial7Offer = yearly10offOffer = yearly20offOffer = yearly30offOffer = yearly40offOffer
                = yearly50offOffer = yearly60offOffer = yearly70offOffer = yearlyPermanent25Offer = yearlyPermanent25TrialOffer
                = detailsOffer = oneTimeOffer = null;
    }

    /**
     * Removes the whole array but leaves the cached offers, which keep their old purchase fields
     * until refresh runs.
     */
    public void clearPurchasedDetails(){
        if(json!=null){
            json.remove("purchasedDetails");
        }
    }

    /**
     * Drops every cached offer, then stores the entry with at most one per course_id. An existing
     * entry for the same course is removed before the new one is appended at the end. Null json or
     * a null entry does nothing.
     */
    public void addPurchasedDetail(JSONObject purchasedDetail){
        if(json!=null && purchasedDetail!= null) {

            oneMonthOffer = null;
            oneMonthTrialOffer = null;
            threeMonthOffer = null;
            threeMonthTrialOffer = null;
            sixMonthOffer = null;
            sixMonth50offOffer = null;
            yearlyOffer = null;
            yearlyTrial3Offer = null;
            yearlyTrial7Offer = null;
            yearly10offOffer = null;
            yearly20offOffer = null;
            yearly30offOffer = null;
            yearly40offOffer = null;
            yearly50offOffer = null;
            yearly60offOffer = null;
            yearly70offOffer = null;
            yearlyPermanent25Offer = null;
            yearlyPermanent25TrialOffer = null;

            detailsOffer = null;
            oneTimeOffer = null;

            try {
                // With no array yet, a new one holding just this entry is stored.
                if (json.isNull("purchasedDetails")) {
                    JSONArray purchases = new JSONArray();
                    purchases.put(purchasedDetail);
                    json.putOpt("purchasedDetails", purchases);

                } else {
                    JSONArray purchasedDetails = json.getJSONArray("purchasedDetails");

                    for (int i = 0; i < purchasedDetails.length(); i++) {
                        JSONObject detail = purchasedDetails.getJSONObject(i);

                        // If the new entry has no course_id, getInt throws when it reaches an
                        // existing entry with one. The catch then ends the method, and the entry
                        // is not added.
                        if (detail!=null && !detail.isNull("course_id")
                                && detail.getInt("course_id") == purchasedDetail.getInt("course_id") ) {

                            purchasedDetails.remove(i);
                        }
                    }
                    // Appended last, so for the same course it comes after older entries of other
                    // courses in the scan order used by findPurchasedDetail.
                    purchasedDetails.put(purchasedDetail);



                    json.putOpt("purchasedDetails", purchasedDetails);
                }

            } catch (JSONException e) {
            }
        }
    }

    /**
     * Replaces the whole purchase array with the given one and drops the cached offers, so the
     * next getter reads the new entries.
     */
    public void setPurchasedDetails(JSONArray purchases) {

        if(json!=null && purchases!= null) {

            oneMonthOffer = null;
            oneMonthTrialOffer = null;
            threeMonthOffer = null;
            threeMonthTrialOffer = null;
            sixMonthOffer = null;
            sixMonth50offOffer = null;
            yearlyOffer = null;
            yearlyTrial3Offer = null;
            yearlyTrial7Offer = null;
            yearly10offOffer = null;
            yearly20offOffer = null;
            yearly30offOffer = null;
            yearly40offOffer = null;
            yearly50offOffer = null;
            yearly60offOffer = null;
            yearly70offOffer = null;
            yearlyPermanent25Offer = null;
            yearlyPermanent25TrialOffer = null;

            detailsOffer = null;
            oneTimeOffer = null;

            try {
                json.putOpt("purchasedDetails", purchases);
            } catch (JSONException e) {
            }
        }
    }

    /**
     * True when any entry belongs to a specific course other than this one; course-0 entries never
     * count. An absent array or a JSON error gives false.
     */
    public boolean hasOtherCoursePurchase(int courseId){

        if(json!=null) {
            try {
                if (json.isNull("purchasedDetails")) {
                    return false;
                } else {
                    JSONArray purchasedDetails = json.getJSONArray("purchasedDetails");

                    for (int i = 0; i < purchasedDetails.length(); i++) {
                        JSONObject detail = purchasedDetails.getJSONObject(i);
                        if(detail!=null) {
                            if (!detail.isNull("course_id") && detail.getInt("course_id") != 0 && detail.getInt("course_id") != courseId) {
                                return true;
                            }
                        }
                    }
                }
            } catch (JSONException e) {
            }
        }
        return false;
    }

    @Override
    public final String toString(){
        // Returns the JSON text, or "" when json is null.
        return json!= null ? json.toString() : "";
    }

    /**
     * Returns the first active offer in a fixed order: yearly, six-month, one-month, one-month
     * trial, three-month. The details offer is checked last. Three-month trial, six-month 50off
     * and the yearly discount and trial offers are never checked. With no active offer, a new
     * empty offer is returned instead of null. Each check goes through the caching getters, so
     * repeated calls do not reparse.
     */
    public SubscriptionOffer getBestOffer(){

        if(getYearlyOffer().isActive()){
            return getYearlyOffer();
        }

        if(getSixMonthOffer().isActive()){
            return getSixMonthOffer();
        }

        if(getOneMonthOffer().isActive()){
            return getOneMonthOffer();
        }

        if(getOneMonthTrialOffer().isActive()){
            return getOneMonthTrialOffer();
        }

        if(getThreeMonthOffer().isActive()){
            return getThreeMonthOffer();
        }

        // For the four subscription and family ids, the details offer is skipped; any other
        // product, for example one in the app's own subscription list, falls back to it.
        if(!getProductId().equalsIgnoreCase("com.fel.one.subscription")
                && !getProductId().equalsIgnoreCase("com.fel.all.subscription")
                && !getProductId().equalsIgnoreCase("com.fel.one.family")
                && !getProductId().equalsIgnoreCase("com.fel.all.family")) {
            if (getDetailsOffer().isActive()) {
                return getDetailsOffer();
            }
        }

        return new PurchaseInfo.SubscriptionOffer();
    }

}
