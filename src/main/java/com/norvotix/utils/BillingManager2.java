/*
 * Wraps the Play Billing client in one shared instance that loads product and subscription
 * details, starts purchase flows and matches owned purchases against the local store kept by
 * SubscriptionManager. Loading runs as a chain: queryAllProducts calls initLifeTimeBilling, then
 * updateLifeTimeProducts builds two WordNode trees of lifetime offers, saves them and calls
 * restoreInAppPurchases, whose answer fires the lifetime listener. That listener then starts
 * initSubscriptionsBilling, which leads through querySubscriptions to refreshSubscriptionsDetails.
 * Buying runs from signInAndLaunch* to launch* and then to the billing flow, whose result comes
 * back in onPurchasesUpdated. There each purchase has its signature checked, may be checked again
 * on the server, and is then granted by processPurchase, which acknowledges or consumes it. The
 * methods share the weak context, the purchaseInProgress lock, the two lifetime trees and one-shot
 * listeners that are cleared after they fire.
 */
package com.norvotix.utils;

import achievements.PurchaseSecurity;
import achievements.RemoteConfigReader;

import cloud.CloudFunctions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import model3.Setting;

import app.dialog.MessageDialog2;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.norvotix.activities.BaseAuthActivity;

import com.google.common.collect.ImmutableList;

import app.progress.HintsRepository;
import app.progress.SubscriptionManager;

import app.resources.ResourceIds2;

import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.InAppMessageResponseListener;
import com.android.billingclient.api.InAppMessageParams;
import com.android.billingclient.api.InAppMessageResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.ProductDetailsResponseListener;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseData;
import com.anjlab.android.iab.v3.TransactionDetails;

import app.games.model.ScoreThresholds;
import app.games.model.WordNode;

/**
 * Implements PurchasesUpdatedListener and passes itself to the client builder, so every purchase
 * flow started through billingClient reports its outcome to onPurchasesUpdated below.
 */
public class BillingManager2 implements PurchasesUpdatedListener {

    /**
     * Created lazily by getInstance. Later calls reuse it and only swap the weak context, so the
     * BillingClient and the lifetime trees outlive any one screen.
     */
    public static BillingManager2 instance;

    /**
     * Lock against starting two flows at once. It is set at the start of a sign-in and purchase
     * flow and cleared by onPurchasesUpdated, reportPaymentError, setup failures, disconnects and
     * the external checkout path. While it is true, both signInAndLaunch methods return at once.
     */
    public boolean purchaseInProgress = false;

    /**
     * Held weakly so the singleton does not keep an Activity alive. Each use calls get() again,
     * and that returns null once the context has been collected.
     */
    public WeakReference<Context> contextRef;
    /**
     * Built once in the constructor from the first context. updateContext replaces only
     * contextRef, never this client.
     */
    public final BillingClient billingClient;
    /**
     * Local product and purchase store. Several methods reassign it from
     * SubscriptionManager.getInstance with the current context before they write.
     */
    public SubscriptionManager database;

    /**
     * Created lazily by getOrCreatePurchaseListener. Every call site checks both the holder and
     * its listener for null before it calls onPurchase or onBillingResult.
     */
    public PurchaseListenerHolder purchaseListener;
    /**
     * BillingProcessor from the anjlab library, used only for the legacy restore.
     * showRestoreDialog creates a new one each time it runs and hands it to RestoreTask.
     */
    public BillingProcessor dialog;

    /**
     * Root of the all-course lifetime tree. updateLifeTimeProducts places the .30off variant in
     * the down slot and the .50off variant in the next slot, and updatePremiumPurchase marks nodes
     * as owned.
     */
    public WordNode premiumLifetime;
    /**
     * Root of the single-course lifetime tree. Its discount variants from .10off to .70off sit in
     * the up, right, down, left, next, prev and parent slots, in that order.
     */
    public WordNode oneLifetime;
    /**
     * One-shot query callbacks. Each listener is called once, on success or error, and then set to
     * null, so a caller must register again before every query.
     */
    public CallbackHolder callbacks;

    /**
     * Returns the shared instance and creates it on the first call. On later calls the
     * BillingClient stays bound to the first context, and only the weak context reference may
     * change.
     */
    public static BillingManager2 getInstance(Context context) {
        if (instance == null) {
            instance = new BillingManager2(context);
        } else {
            instance.updateContext(context);
        }
        return instance;
    }

    /**
     * enablePendingPurchases must be called on the builder before build(). The client is not
     * connected here: each entry point checks isReady() and calls startConnection itself when
     * needed.
     */
    public BillingManager2(Context context) {
        this.contextRef = new WeakReference<Context>(context);
        this.billingClient = BillingClient.newBuilder(context)
            .setListener(this)
            .enablePendingPurchases()
            .build();
        // The store is fetched with the same context that built the client.
        this.database = SubscriptionManager.getInstance(context);
    }

    /**
     * Holds one listener per query kind. The success paths and sendError read the field for their
     * kind, call it, and then clear it.
     */
    public static class CallbackHolder {
        public ProductQueryListener productListener;
        public SubscriptionQueryListener subscriptionListener;
        public LifeTimeQueryListener lifeTimeListener;
    }

    /**
     * Holder for the listener that receives purchase results and failures. It is created on demand
     * so setPurchaseListener never meets a null holder.
     */
    public static class PurchaseListenerHolder {
        public PurchaseUpdateListener listener;
    }

    /**
     * Chooses which CallbackHolder listeners sendError notifies. ALL notifies all three; each
     * other value notifies only its own listener.
     */
    public enum ProductType {
        LIFE_TIME,
        SUBSCRIPTIONS,
        IN_APP,
        ALL
    }

    /**
     * Reports a billing failure code to a callable cloud function, at most once per 24 hours and
     * only for the codes that pass the filter below.
     */
    public void reportPaymentError(int result) {

        // Cleared before the filter, so even a code that is not reported still releases the
        // purchase lock.
        purchaseInProgress = false;

        // Codes -3, 0, 1, 7 and 8 are the library's SERVICE_TIMEOUT, OK, USER_CANCELED,
        // ITEM_ALREADY_OWNED and ITEM_NOT_OWNED, and none of them is reported. Reporting also
        // stops when AppUtils forbids it or when the last report was 86,400,000 ms (24 h) ago or
        // less. Example: after a report at t=1,000, an error at t=50,000,000 is dropped and one at
        // t=86,401,001 is sent.
        if (result == -3
            || result == 0
            || result == 1
            || result == 7
            || result == 8
            || !AppUtils.canReportErrors(contextRef.get())
            || AppUtils.currentTimeMillis() - AppPreferences.getLastPaymentErrorReportTime(contextRef.get()) <= 86400000L) {
            return;
        }

        // The payload holds only the numeric response code under error_code.
        Map<String, Object> params = new HashMap<>();
        params.put("error_code", result);
        // The report time is saved in the completion listener, which runs on success and on
        // failure alike, so even a failed call starts a new 24-hour window.
        CloudFunctions.getInstance()
            .getHttpsCallable("P458*51/68-*8989-+-ayment_Fail")
            .call(params)
            .addOnCompleteListener(task -> AppPreferences.setLastPaymentErrorReportTime(contextRef.get()));
    }

    /**
     * Receives every purchase-flow outcome from the billing client. With OK and a non-empty list,
     * each purchase with a valid signature is granted: hint and lifetime products only after
     * server validation, all other products at once. On failure the code is reported, unless a
     * hint purchase is in the batch, and the listener is told.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // The flow is over whatever the result, so a new purchase may begin.
        purchaseInProgress = false;
        if (billingResult.getResponseCode() == 0) {
            // An OK result with a null or empty list ends here, and no listener is called.
            if (purchases != null && !purchases.isEmpty()) {
                Reference<Context> ref = contextRef;
                // Without a live context the purchases are not processed in this call.
                if (ref != null && ref.get() != null) {
                    // The store is fetched again for the current context before processPurchase
                    // writes to it.
                    database = SubscriptionManager.getInstance(contextRef.get());
                    for (Purchase purchase : purchases) {
                        // A purchase whose signature fails against the app's billing key is
                        // skipped without any callback.
                        if (isSignatureValid(purchase.getOriginalJson(), purchase.getSignature())) {
                            // Only the first product id of a purchase decides its route. An id
                            // that AppUtils treats as neither hints nor lifetime goes straight to
                            // processPurchase.
                            if (!AppUtils.isHintsProduct(purchase.getProducts().get(0))
                                    && !AppUtils.isLifetimeProduct(purchase.getProducts().get(0))) {
                                // continue skips the server-validation block below for this
                                // purchase.
                                processPurchase(purchase);
                                continue;
                            }
                            // The token is saved before the network call. If validation never
                            // succeeds, restoreInAppPurchases later finds the token and sends it
                            // for validation again.
                            AppPreferences.savePendingPurchaseToken(contextRef.get(), purchase.getProducts().get(0), purchase.getPurchaseToken());
                            // Any successful HTTP answer counts as valid: the body is read but not
                            // examined. Success clears the pending token and grants the purchase.
                            validatePurchaseOnServer(contextRef.get(), purchase.getProducts().get(0), purchase.getPurchaseToken(), new Response.Listener() {
                                @Override
                                public void onResponse(Object responseObj) {
                                    String response = (String) responseObj;
                                    // The answer may arrive after the context was collected. In
                                    // that case the token stays saved for a later restore.
                                    if (contextRef.get() != null) {
                                        AppPreferences.removePendingPurchaseToken(contextRef.get(), purchase.getProducts().get(0));
                                        processPurchase(purchase);
                                    }
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    if (contextRef.get() != null) {
                                        // The failed attempt time is stored and the token stays
                                        // saved, so restore can try again.
                                        AppPreferences.setPurchasesLastTryTime(contextRef.get());
                                        if (purchaseListener != null && purchaseListener.listener != null) {
                                            // The listener receives the billing flow's original OK
                                            // result, not the Volley error.
                                            purchaseListener.listener.onBillingResult(billingResult);
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            }
        } else {
            // Failure path. If any purchase in the list is a hint product, the code is not
            // reported, but the listener is still told.
            if (purchases != null && !purchases.isEmpty()) {
                boolean hasHintsProduct = false;
                for (Purchase purchase : purchases) {
                    if (AppUtils.isHintsProduct(purchase.getProducts().get(0))) {
                        hasHintsProduct = true;
                    }
                }
                if (!hasHintsProduct) {
                    reportPaymentError(billingResult.getResponseCode());
                }
            } else {
                // With no list to inspect, the code always goes to reportPaymentError, which
                // applies its own filter.
                reportPaymentError(billingResult.getResponseCode());
            }
            // The listener hears of the failure whether or not it was reported.
            if (purchaseListener != null && purchaseListener.listener != null) {
                purchaseListener.listener.onBillingResult(billingResult);
            }
        }
    }

    /**
     * Stores the one-shot subscription listener and creates the holder if needed. Passing null
     * cancels a pending callback.
     */
    public void setSubscriptionListener(SubscriptionQueryListener listener) {
        CallbackHolder h = getOrCreateCallbacks();
        h.subscriptionListener = listener;
    }

    /**
     * onSuccess receives the premiumLifetime root. restoreInAppPurchases passes it even when it is
     * null because no lifetime details were loaded.
     */
    public interface LifeTimeQueryListener {
        void onError(String message);

        void onSuccess(WordNode root);
    }

    /**
     * onSuccess receives the Setting list that querySubscriptions built, with owned-purchase
     * records already merged in by refreshSubscriptionsDetails.
     */
    public interface SubscriptionQueryListener {
        void onError(String message);

        void onSuccess(ArrayList<Setting> details);
    }

    /**
     * onSuccess receives PurchaseInfo entries in the order of the requested ids, built by
     * querySkuDetailsInApp.
     */
    public interface ProductQueryListener {
        void onError(String message);

        void onSuccess(ArrayList<PurchaseInfo> products);
    }

    /**
     * Stores the purchase listener in the lazily created holder. A new call replaces the old
     * listener.
     */
    public void setPurchaseListener(PurchaseUpdateListener listener) {
        PurchaseListenerHolder h = getOrCreatePurchaseListener();
        h.listener = listener;
    }

    /**
     * Returns the existing holder or creates one. All three listener setters go through here.
     */
    public final CallbackHolder getOrCreateCallbacks() {
        CallbackHolder h = callbacks;
        if (h != null) return h;
        callbacks = new CallbackHolder();
        return callbacks;
    }

    /**
     * Stores the one-shot listener for in-app product details.
     */
    public void setProductQueryListener(ProductQueryListener listener) {
        CallbackHolder h = getOrCreateCallbacks();
        h.productListener = listener;
    }

    /**
     * Returns the existing purchase-listener holder or creates one.
     */
    public final PurchaseListenerHolder getOrCreatePurchaseListener() {
        PurchaseListenerHolder h = purchaseListener;
        if (h != null) return h;
        purchaseListener = new PurchaseListenerHolder();
        return purchaseListener;
    }

    /**
     * Stores the one-shot lifetime listener. queryAllProducts sets it and clears it from inside
     * its own callbacks.
     */
    public void setLifeTimeQueryListener(LifeTimeQueryListener listener) {
        CallbackHolder h = getOrCreateCallbacks();
        h.lifeTimeListener = listener;
    }

    /**
     * onPurchase runs after a non-hint purchase is granted and after a hint purchase is consumed.
     * onBillingResult runs on flow failures, on setup failures and when server validation fails.
     */
    public interface PurchaseUpdateListener {
        void onPurchase(Purchase purchase);
        void onBillingResult(BillingResult billingResult);
    }

    /**
     * Points the singleton at a newer context without rebuilding the client.
     */
    public void updateContext(Context context) {
        // The reference is replaced only when it is empty, has been collected, or holds a
        // different object. Passing the same context keeps the existing WeakReference.
        if (contextRef == null || contextRef.get() == null || contextRef.get() != context) {
            contextRef = new WeakReference<Context>(context);
        }
    }

    /**
     * Loads lifetime products first. Only on their success does it load subscriptions, by chaining
     * one-shot listeners, so the two queries never run at the same time from here.
     */
    public void queryAllProducts(int courseType) {
        // With no live context the call does nothing and registers no listener.
        if (contextRef.get() == null) return;

        // Registered before initLifeTimeBilling starts, so that restoreInAppPurchases or
        // updatePurchases, which end the lifetime load, find it.
        setLifeTimeQueryListener(new LifeTimeQueryListener() {
            @Override
            public void onSuccess(WordNode root) {
                // Cleared first so this listener cannot fire twice in one load.
                setLifeTimeQueryListener(null);

                // This subscription listener only removes itself. By the time it runs,
                // refreshSubscriptionsDetails has already saved the details to the store.
                setSubscriptionListener(new SubscriptionQueryListener() {
                    @Override
                    public void onSuccess(ArrayList<Setting> details) {
                        setSubscriptionListener(null);
                    }

                    @Override
                    public void onError(String message) {
                        setSubscriptionListener(null);
                    }
                });
                // Reached only after lifetime success. A lifetime error leaves subscriptions
                // unloaded for this call.
                initSubscriptionsBilling(AppUtils.getSubscriptionProductIds(), courseType);
            }

            @Override
            public void onError(String message) {
                // On error only the registration is cleared, and nothing is retried.
                setLifeTimeQueryListener(null);
            }
        });
        // courseType passes through to restoreInAppPurchases, updatePurchases and the legacy
        // restore.
        initLifeTimeBilling(AppUtils.getLifetimeProductIds(), courseType);
    }

    ///Product///

    public final void querySkuDetailsInApp(List<String> productIdsList) {
        // Returns silently, without an error callback, when the client is not ready.
        // queryInAppProducts is the entry point that connects first.
        if (billingClient != null && billingClient.isReady()) {
            // Every id is requested as an in-app ("inapp") product.
            List<QueryProductDetailsParams.Product> products = new ArrayList<>();
            for (String productId : productIdsList) {
                products.add(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(productId)
                            .setProductType("inapp")
                                .build());
            }

            QueryProductDetailsParams pql = QueryProductDetailsParams.newBuilder()
                    .setProductList(products)
                    .build();

            billingClient.queryProductDetailsAsync(pql, new ProductDetailsResponseListener() {
                @Override
                public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> skuDetailsList) {
                    int responseCode = billingResult.getResponseCode();
                    // An empty detail list counts as failure and goes to sendError with the
                    // response code, even when that code is OK.
                    if (responseCode == 0 && !skuDetailsList.isEmpty()) {
                        try {
                            ArrayList<PurchaseInfo> purchaseInfo = new ArrayList<>();
                            // The current child id is read once per response and stored in every
                            // PurchaseInfo.
                            int childId = AppUtils.getChildId(contextRef.get(), true);
                            // The outer loop over the requested ids keeps request order, and ids
                            // match ignoring case. Example: asking for [b, a] gives info for b
                            // then a, even if the details arrived as [a, b]. An id with no details
                            // is left out.
                            for (String prId : productIdsList) {
                                for (ProductDetails skuDetails : skuDetailsList) {
                                    if (skuDetails.getProductId().equalsIgnoreCase(prId)) {
                                        purchaseInfo.add(new PurchaseInfo(childId, skuDetails));
                                    }
                                }
                            }

                            // The product listener is one-shot: it is called with the list and
                            // then cleared.
                            CallbackHolder h = callbacks;
                            if (h != null && h.productListener != null) {
                                h.productListener.onSuccess(purchaseInfo);
                                h.productListener = null;
                            }
                        } catch (JSONException e) {
                            Objects.requireNonNull(e.getMessage());
                            e.printStackTrace();
                        }
                    } else {
                        // A failure reaches only the product listener, through sendError(IN_APP).
                        sendError(ProductType.IN_APP, "Error Code " + responseCode);
                    }
                }
            });
        }
    }

    /**
     * Connects when needed before querying in-app details. A setup error or a later disconnect
     * sends an IN_APP error, which does nothing if the product listener has already fired and been
     * cleared.
     */
    public void queryInAppProducts(List<String> productIdsList) {
        if (billingClient.isReady()) {
            querySkuDetailsInApp(productIdsList);
        } else {
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    int responseCode = billingResult.getResponseCode();
                    if (responseCode == 0) {
                        querySkuDetailsInApp(productIdsList);
                    } else {
                        sendError(ProductType.IN_APP, "Billing Service Not Work Correct! Error Code: " + responseCode);
                    }
                }


                @Override
                public void onBillingServiceDisconnected() {
                    sendError(ProductType.IN_APP, "Billing Service Disconnected");
                }
            });
        }
    }

    /** Where purchases are started from (1: main screen). */
    public int launchSource;

    /**
     * Stores where the next purchase starts from.
     */
    public void setLaunchSource(int launchSource) {
        this.launchSource = launchSource;
    }

    /** Connects to the billing service and then shows the store's pending in-app messages. */
    public void connect(Activity activity) {
        // With a ready client the messages show at once. Otherwise they show only after a
        // successful setup, and a setup error or a disconnect is dropped without notice.
        if (billingClient.isReady()) {
            showInAppMessage(activity);
        } else {
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == 0) {
                        showInAppMessage(activity);
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        }
    }

    public void showInAppMessage(Activity activity) {
        if (billingClient != null) {
            // Category 2 is the billing library's transactional in-app message category.
            InAppMessageParams inAppMessageParams = InAppMessageParams.newBuilder()
                    .addInAppMessageCategoryToShow(2)
                    .build();
            billingClient.showInAppMessages(activity, inAppMessageParams, new InAppMessageResponseListener() {
                        @Override
                        public void onInAppMessageResponse(InAppMessageResult inAppMessageResult) {
                            inAppMessageResult.getResponseCode();
                        }
                    });
        }
    }
    
    ///LifeTime///

    public final void updateLifeTimeProducts(List<String> lifeTimeProductIds, int courseType) {
        // Fetches lifetime in-app details, builds the two WordNode trees, saves them, and then
        // calls restoreInAppPurchases to apply ownership. Returns silently when the client is not
        // ready.
        if (billingClient != null && billingClient.isReady()) {

            List<QueryProductDetailsParams.Product> products = new ArrayList<>();
            for (String productId : lifeTimeProductIds) {
                products.add(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(productId)
                                .setProductType("inapp")
                                .build());
            }

            QueryProductDetailsParams pql = QueryProductDetailsParams.newBuilder()
                    .setProductList(products)
                    .build();

            billingClient.queryProductDetailsAsync(pql, new ProductDetailsResponseListener() {
                @Override
                public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> skuDetailsList) {
                    int responseCode = billingResult.getResponseCode();
                    // An empty detail list counts as failure and reaches only the in-app product
                    // listener.
                    if (responseCode == 0 && !skuDetailsList.isEmpty()) {

                        int childId = AppUtils.getChildId(contextRef.get(), true);

                        // The variants are gathered in locals and attached to the roots only after
                        // every detail has been scanned, so the order of the details does not
                        // matter.
                        WordNode oneLifetime30Off = null;
                        WordNode oneLifetime50Off = null;
                        WordNode oneLifetime20Off = null;
                        WordNode oneLifetime10Off = null;
                        WordNode oneLifetime30OffV2 = null;
                        WordNode oneLifetime40Off = null;
                        WordNode oneLifetime50OffV2 = null;
                        WordNode oneLifetime60Off = null;
                        WordNode oneLifetime70Off = null;
                        // Each detail is compared with every known id, ignoring case. At most one
                        // comparison can match, and a detail that matches none is dropped.
                        for (ProductDetails skuDetails : skuDetailsList) {
                            try {
                                if (skuDetails.getProductId().equalsIgnoreCase("com.fel.premium.lifetime")) {
                                    // premiumLifetime is replaced by a fresh, unowned node here.
                                    // Ownership comes later, when restoreInAppPurchases runs
                                    // updatePremiumPurchase.
                                    premiumLifetime = new WordNode(0, skuDetails.getProductId(), new PurchaseInfo(childId, skuDetails), false, false);
                                }
                                if (skuDetails.getProductId().equalsIgnoreCase("com.fel.premium.lifetime.30off")) {
                                    oneLifetime30Off = new WordNode(0, skuDetails.getProductId(), new PurchaseInfo(childId, skuDetails), false, false);
                                }
                                if (skuDetails.getProductId().equalsIgnoreCase("com.fel.premium.lifetime.50off")) {
                                    oneLifetime50Off = new WordNode(0, skuDetails.getProductId(), new PurchaseInfo(childId, skuDetails), false, false);
                                }
                                // The single-course ids are checked only when AppUtils classifies
                                // the id as a single-course lifetime product.
                                if (AppUtils.isOneLifetimeProduct(skuDetails.getProductId())) {
                                    if (skuDetails.getProductId().equalsIgnoreCase("com.fel.one.premium.lifetime")) {
                                        // The single-course base node gets the current child id as
                                        // its id. All other nodes built here get 0.
                                        oneLifetime = new WordNode(childId, skuDetails.getProductId(), new PurchaseInfo(childId, skuDetails), false, false);
                                    }
                                    if (skuDetails.getProductId().equalsIgnoreCase("com.fel.one.premium.lifetime.10off")) {
                                        oneLifetime10Off = new WordNode(0, skuDetails.getProductId(), new PurchaseInfo(childId, skuDetails), false, false);
                                    }
                                    if (skuDetails.getProductId().equalsIgnoreCase("com.fel.one.premium.lifetime.20off")) {
                                        oneLifetime20Off = new WordNode(0, skuDetails.getProductId(), new PurchaseInfo(childId, skuDetails), false, false);
                                    }
                                    if (skuDetails.getProductId().equalsIgnoreCase("com.fel.one.premium.lifetime.30off")) {
                                        oneLifetime30OffV2 = new WordNode(0, skuDetails.getProductId(), new PurchaseInfo(childId, skuDetails), false, false);
                                    }
                                    if (skuDetails.getProductId().equalsIgnoreCase("com.fel.one.premium.lifetime.40off")) {
                                        oneLifetime40Off = new WordNode(0, skuDetails.getProductId(), new PurchaseInfo(childId, skuDetails), false, false);
                                    }
                                    if (skuDetails.getProductId().equalsIgnoreCase("com.fel.one.premium.lifetime.50off")) {
                                        oneLifetime50OffV2 = new WordNode(0, skuDetails.getProductId(), new PurchaseInfo(childId, skuDetails), false, false);
                                    }
                                    if (skuDetails.getProductId().equalsIgnoreCase("com.fel.one.premium.lifetime.60off")) {
                                        oneLifetime60Off = new WordNode(0, skuDetails.getProductId(), new PurchaseInfo(childId, skuDetails), false, false);
                                    }
                                    if (skuDetails.getProductId().equalsIgnoreCase("com.fel.one.premium.lifetime.70off")) {
                                        oneLifetime70Off = new WordNode(0, skuDetails.getProductId(), new PurchaseInfo(childId, skuDetails), false, false);
                                    }
                                }

                                skuDetails.toString();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // A variant is attached only when its detail came back. The roots are
                        // fields, so a root missing from this response keeps whatever an earlier
                        // call left there and is saved again if it is non-null.
                        try {
                            if (premiumLifetime != null) {
                                if (oneLifetime30Off != null) {
                                    premiumLifetime.setDownChild(oneLifetime30Off);
                                }
                                if (oneLifetime50Off != null) {
                                    premiumLifetime.setNextChild(oneLifetime50Off);
                                }
                                // The root is handed to the store only after its children are
                                // attached.
                                database.saveAllPurchases(premiumLifetime);
                            }
                            if (oneLifetime != null) {
                                if (oneLifetime10Off != null) {
                                    oneLifetime.setUpChild(oneLifetime10Off);
                                }
                                if (oneLifetime20Off != null) {
                                    oneLifetime.setRightChild(oneLifetime20Off);
                                }
                                if (oneLifetime30OffV2 != null) {
                                    oneLifetime.setDownChild(oneLifetime30OffV2);
                                }
                                if (oneLifetime40Off != null) {
                                    oneLifetime.setLeftChild(oneLifetime40Off);
                                }
                                if (oneLifetime50OffV2 != null) {
                                    oneLifetime.setNextChild(oneLifetime50OffV2);
                                }
                                if (oneLifetime60Off != null) {
                                    oneLifetime.setPrevChild(oneLifetime60Off);
                                }
                                if (oneLifetime70Off != null) {
                                    oneLifetime.setParentNode(oneLifetime70Off);
                                }
                                database.saveAllPurchases(oneLifetime);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // When restore is available, a subscription check is due and the current
                        // course's stored status shows a non-zero attempt count, an empty product
                        // is inserted and that course's status is refreshed by force.
                        if (AppUtils.isRestoreAvailable(contextRef.get()) && AppUtils.isSubscriptionCheckNeeded(contextRef.get())) {
                            if (database.getSubscriptionStatus(AppUtils.getCurrentCourseId(contextRef.get())).getAttempts() != 0) {
                                database.insertNewProduct(null);
                                database.getForcedSubscriptionStatus(AppUtils.getCurrentCourseId(contextRef.get()));
                            }
                        }

                        // Restore always follows a successful detail load. This is the step that
                        // fires the lifetime listener in the end.
                        restoreInAppPurchases(courseType);
                    } else {
                        sendError(ProductType.IN_APP, "Error Code " + responseCode);
                    }
                }
            });
        }
    }

    /**
     * Connects when needed, then loads lifetime details. Errors here go to sendError(IN_APP),
     * which notifies the product listener, not the lifetime listener.
     */
    public void initLifeTimeBilling(List<String> lifeTimeProductIds, int courseType) {

        if (billingClient.isReady()) {
            updateLifeTimeProducts(lifeTimeProductIds, courseType);
        } else {
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    int responseCode = billingResult.getResponseCode();
                    if (responseCode == 0) {
                        updateLifeTimeProducts(lifeTimeProductIds, courseType);
                    } else {
                        sendError(ProductType.IN_APP, "Billing Service Not Work Correct! Error Code: " + responseCode);
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    sendError(ProductType.IN_APP, "Billing Service Disconnected");
                }
            });
        }
    }

    ///SUBSCRIPTION///

    public final void querySubscriptions(List<String> subscriptionsList, int courseType, boolean updateSubscriptions) {
        // Fetches subscription ("subs") details, merges each one with the stored Setting for that
        // product id, and hands the list to refreshSubscriptionsDetails. Returns silently when the
        // client is not ready.
        if (billingClient != null && billingClient.isReady()) {
            List<QueryProductDetailsParams.Product> products = new ArrayList<>();
            for (String productId : subscriptionsList) {
                products.add(QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(productId)
                                .setProductType("subs")
                                .build());
            }

            QueryProductDetailsParams pql = QueryProductDetailsParams.newBuilder()
                    .setProductList(products)
                    .build();

            billingClient.queryProductDetailsAsync(pql, new ProductDetailsResponseListener() {
                @Override
                public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> skuDetailsList) {

                    int responseCode = billingResult.getResponseCode();
                    // An empty detail list counts as failure and goes to the subscription
                    // listener.
                    if (responseCode == 0 && !skuDetailsList.isEmpty()) {
                        ArrayList<Setting> productDetails = new ArrayList<>();
                        // The current child id is read once and stored in every PurchaseInfo built
                        // for this response.
                        int childId = AppUtils.getChildId(contextRef.get(), true);
                        for (ProductDetails skuDetails : skuDetailsList) {
                            skuDetails.toString();

                            try {

                                // The stored Setting supplies earlier purchase details and the
                                // category. Any exception while reading it drops that product from
                                // the list without any callback.
                                Setting eductProduct = SubscriptionManager.getInstance(contextRef.get()).getPurchaseByProductId(skuDetails.getProductId());

                                PurchaseInfo info = new PurchaseInfo(childId, skuDetails);
                                // Purchase records kept in the store carry over to the new
                                // PurchaseInfo, so the fresh price data does not lose ownership
                                // history.
                                info.setPurchasedDetails(eductProduct.getPurchaseInfo().getPurchasedDetails());

                                productDetails.add(new Setting(skuDetails.getProductId(), info, 1, eductProduct.getCategory()));
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                                ex.toString();
                            } catch (Exception ex) {
                                ex.toString();
                            }
                        }

                        // Called even when every product failed and the list is empty, so store
                        // saving and syncing still run.
                        refreshSubscriptionsDetails(productDetails, courseType, updateSubscriptions);

                    } else {
                        sendError(ProductType.SUBSCRIPTIONS,"Error Code " + responseCode);
                    }
                }
            });
        }
    }

    /**
     * Always asks for the subscription-listener callback, because updateSubscriptions is true.
     */
    public final void querySubscriptionsBatch(List<String> productIds, int courseType) {
        querySubscriptions(productIds, courseType, true);
    }

    /**
     * Single-id query with course type 0, so refreshSubscriptionsDetails uploads nothing per
     * course.
     */
    public void querySubscription(String productId) {
        List<String> productIds = new ArrayList<>();
        productIds.add(productId);
        initSubscriptionsBilling(productIds,0);
    }

    /**
     * Runs querySubscriptions for one id without connecting first. The subscription listener is
     * notified only when isAdd is true; processPurchase passes false.
     */
    public final void updateLifeTimeProductsSingle(String productId, int courseType, boolean isAdd) {
        List<String> productIds = new ArrayList<>();
        productIds.add(productId);
        querySubscriptions(productIds, courseType, isAdd);
    }

    /**
     * Connects when needed, then loads subscription details. Setup errors and disconnects go to
     * the subscription listener.
     */
    public void initSubscriptionsBilling(List<String> subscriptionsList, int courseType) {
        if (billingClient.isReady()) {
            querySubscriptionsBatch(subscriptionsList, courseType);
        } else {
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    int responseCode = billingResult.getResponseCode();
                    if (responseCode == 0) {
                        querySubscriptionsBatch(subscriptionsList, courseType);
                    } else {
                        sendError(ProductType.SUBSCRIPTIONS,"Billing Service Not Work Correct! Error Code: " + responseCode);
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    sendError(ProductType.SUBSCRIPTIONS,"Billing Service Disconnected");
                }
            });
        }
    }

    //Billing Functions

    public void signInAndLaunchSubscription(Activity activity, PurchaseInfo.SubscriptionOffer advanceOffer) {
        // Does nothing without an activity or while a flow is running. A user blocked by
        // AppPreferences sees a dialog instead. Otherwise the lock is set, the user signs in, and
        // the subscription flow starts with the sign-in id.
        if (activity == null || purchaseInProgress) return;
        if (!AppPreferences.isPurchaseBlocked(activity)) {

            purchaseInProgress = true;

            new AuthLoginHelper().init(contextRef.get()).signIn(new AuthLoginHelper.LoginCallback() {
                @Override
                public void onSuccess(String userId, boolean isNewUser) {
                    if (billingClient.isReady()) {
                        launchSubscriptionPurchase(activity, userId, advanceOffer);
                    } else {
                        billingClient.startConnection(new BillingClientStateListener() {
                            @Override
                            public void onBillingSetupFinished(BillingResult billingResult) {
                                int responseCode = billingResult.getResponseCode();
                                if (responseCode == 0) {
                                    launchSubscriptionPurchase(activity, userId, advanceOffer);
                                } else {
                                    purchaseInProgress = false;
                                    // A setup error is reported only for non-hint products, but
                                    // the listener is told in both cases.
                                    if (!AppUtils.isHintsProduct(advanceOffer.getProductId())) {
                                        reportPaymentError(responseCode);
                                    }

                                    if (purchaseListener != null && purchaseListener.listener != null)
                                        purchaseListener.listener.onBillingResult(billingResult);
                                }
                            }

                            @Override
                            public void onBillingServiceDisconnected() {
                                // A disconnect only releases the lock, and no listener is told.
                                purchaseInProgress = false;
                            }
                        });
                    }
                }

                @Override
                public void onFailure(String error) {
                }
            });
        } else {
            // The blocked-purchase dialog is built inside runOnUiThread, with title, message and
            // button text taken from the activity's resources.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MessageDialog2 m = new MessageDialog2();
                    m.showDetailMessage(activity, activity.getResources().getString(ResourceIds2.purchaseBlockedTitle), activity.getResources().getString(ResourceIds2.purchaseBlockedMessage), activity.getResources().getString(ResourceIds2.okButton));
                }
            });
        }
    }

    /**
     * Same as signInAndLaunchSubscription, but with no purchase-block check and taking a
     * PurchaseInfo instead of a subscription offer.
     */
    public void signInAndLaunchInApp(Activity activity, PurchaseInfo productDetails) {
        if (activity == null || purchaseInProgress) return;

        purchaseInProgress = true;

        new AuthLoginHelper().init(contextRef.get()).signIn(new AuthLoginHelper.LoginCallback() {
            @Override
            public void onSuccess(String userId, boolean isNewUser) {
                if (billingClient.isReady()) {
                    launchInAppPurchase(activity, userId, productDetails);
                } else {
                    billingClient.startConnection(new BillingClientStateListener() {
                        @Override
                        public void onBillingSetupFinished(BillingResult billingResult) {
                            int responseCode = billingResult.getResponseCode();
                            if (responseCode == 0) {
                                launchInAppPurchase(activity, userId, productDetails);
                            } else {
                                purchaseInProgress = false;
                                if (!AppUtils.isHintsProduct(productDetails.getProductId())) {
                                    reportPaymentError(responseCode);
                                }

                                if (purchaseListener != null && purchaseListener.listener != null)
                                    purchaseListener.listener.onBillingResult(billingResult);
                            }
                        }

                        @Override
                        public void onBillingServiceDisconnected() {
                            purchaseInProgress = false;
                        }
                    });
                }
            }

            @Override
            public void onFailure(String error) {
            }
        });
    }

    /**
     * launchBillingFlow needs a ProductDetails object, so the one product is queried again with
     * its own type before the flow starts. A non-OK launch is handled below. An OK launch ends
     * later in onPurchasesUpdated.
     */
    public final void launchInAppPurchase(Activity activity, String accountID, PurchaseInfo productDetails) {
        if (activity == null) {
            purchaseInProgress = false;
            return;
        }

        ImmutableList products = ImmutableList.of(
                QueryProductDetailsParams.Product
                        .newBuilder()
                        .setProductId(productDetails.getProductId())
                        .setProductType(productDetails.getProductType())
                        .build());

        QueryProductDetailsParams pql = QueryProductDetailsParams.newBuilder()
                .setProductList(products)
                .build();

        billingClient.queryProductDetailsAsync(pql, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> skuDetailsList) {
                if (billingResult.getResponseCode() == 0 && !skuDetailsList.isEmpty()) {

                    // Only the first returned detail is used, because exactly one product was
                    // requested.
                    ImmutableList flowProducts = ImmutableList.of(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(skuDetailsList.get(0))
                                    .build());

                    // The account id is the sign-in id. The profile id is built by AppUtils from
                    // the context and the product id.
                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(flowProducts)
                            .setObfuscatedAccountId(accountID)
                            .setObfuscatedProfileId(AppUtils.buildInAppProfileId(contextRef.get(), productDetails.getProductId()))
                            .build();

                    int billingResult1 = billingClient.launchBillingFlow(activity, billingFlowParams).getResponseCode();
                    // On a non-OK launch, code 3 (BILLING_UNAVAILABLE) for a non-hint product
                    // starts the country check and external checkout. Any other code, and any code
                    // for a hint product, goes to reportPaymentError.
                    if (billingResult1 != 0) {
                        if (!AppUtils.isHintsProduct(productDetails.getProductId())) {
                            if (billingResult1 == 3) {
                                // The product's one-time offer is passed as the offer for the
                                // external checkout.
                                startCountryCheck(activity, accountID, productDetails.getOneTimeOffer());
                            } else {
                                reportPaymentError(billingResult1);
                            }
                        } else {
                            reportPaymentError(billingResult1);
                        }
                    }
                }
            }
        });
    }

    /**
     * Looks up the subscriptions the user owns. The first owned one, if any, is passed on as the
     * purchase to replace. An error or an empty list passes null, which starts a plain new
     * subscription.
     */
    public final void launchSubscriptionPurchase(Activity activity, String accountID, PurchaseInfo.SubscriptionOffer offer) {
        if (activity == null) {
            purchaseInProgress = false;
            return;
        }

        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                .setProductType("subs")
                .build(), new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> skuDetailsList) {
                if (billingResult.getResponseCode() == 0 && !skuDetailsList.isEmpty()) {
                    launchUpgradePurchase(activity, accountID, skuDetailsList.get(0), offer);
                } else {
                    launchUpgradePurchase(activity, accountID, null, offer);
                }
            }
        });
    }

    /**
     * Fetches the offer's product details and starts the flow with the offer token. When a
     * purchase was passed in, its token is added as the subscription to replace.
     */
    public final void launchUpgradePurchase(Activity activity, String accountID, Purchase purchase, PurchaseInfo.SubscriptionOffer offer) {
        billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder()
                .setProductType("subs")
                .build(), new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> skuDetailsList) {

                ImmutableList products = ImmutableList.of(
                    QueryProductDetailsParams.Product
                        .newBuilder()
                        .setProductId(offer.getProductId())
                        .setProductType("subs")
                        .build());

                QueryProductDetailsParams pql = QueryProductDetailsParams.newBuilder()
                    .setProductList(products)
                    .build();

                billingClient.queryProductDetailsAsync(pql,
                    new ProductDetailsResponseListener() {
                        @Override
                        public void onProductDetailsResponse(BillingResult mbillingResult, List<ProductDetails> skuDetailsList) {
                            if (mbillingResult.getResponseCode() == 0 && !skuDetailsList.isEmpty()) {

                                ImmutableList flowProducts = ImmutableList.of(
                                    BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(skuDetailsList.get(0))
                                        .setOfferToken(offer.getOfferIdToken())
                                        .build());

                                BillingFlowParams billingFlowParams;
                                // AppUtils builds the profile id from the context, product id,
                                // base plan and offer.
                                String obfuscatedAccountId = AppUtils.buildSubscriptionProfileId(contextRef.get(), offer.getProductId(), offer.getBasePlan(), offer.getOffer());
                                // Replacement parameters are added only when an owned subscription
                                // exists; otherwise the flow is a plain new purchase.
                                if (purchase != null) {
                                    // replacement mode 5: charge the full price of the new plan
                                    BillingFlowParams.SubscriptionUpdateParams subscriptionUpdateParams =
                                        BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                            .setOldPurchaseToken(purchase.getPurchaseToken())
                                            .setSubscriptionReplacementMode(5)
                                            .build();

                                    billingFlowParams = BillingFlowParams.newBuilder()
                                        .setProductDetailsParamsList(flowProducts)
                                        .setObfuscatedAccountId(accountID)
                                        .setSubscriptionUpdateParams(subscriptionUpdateParams)
                                        .setObfuscatedProfileId(obfuscatedAccountId)
                                        .build();
                                } else {
                                    billingFlowParams = BillingFlowParams.newBuilder()
                                        .setProductDetailsParamsList(flowProducts)
                                        .setObfuscatedAccountId(accountID)
                                        .setObfuscatedProfileId(obfuscatedAccountId)
                                        .build();
                                }

                                int billingResult1 = billingClient.launchBillingFlow(activity, billingFlowParams).getResponseCode();
                                // Same failure routing as launchInAppPurchase: code 3 for a
                                // non-hint product goes to the external checkout, and everything
                                // else is reported.
                                if (billingResult1 != 0) {
                                    if (!AppUtils.isHintsProduct(offer.getProductId())) {
                                        if (billingResult1 == 3) {
                                            startCountryCheck(activity, accountID, offer);
                                        } else {
                                            reportPaymentError(billingResult1);
                                        }
                                    } else {
                                        reportPaymentError(billingResult1);
                                    }
                                }
                            }
                        }
                    }
                );
            }
        });
    }

    /**
     * Grants one purchase. Purchased hint products are acknowledged (the acknowledge callback then
     * consumes them) or, if already acknowledged, consumed at once, and other states are left
     * alone. Other products set purchase flags, are acknowledged, refresh status and upload state,
     * notify the listener and query their details again.
     */
    public final void processPurchase(Purchase purchase) {
        String productId = purchase.getProducts().get(0);
        if (AppUtils.isHintsProduct(productId)) {
            // Purchase state 1 is the library's PURCHASED. A pending hint purchase is not touched
            // here.
            if (purchase.getPurchaseState() == 1) {
                if (!purchase.isAcknowledged()) {
                    acknowledgePurchase(purchase);
                } else {
                    Reference<Context> ref = contextRef;
                    if (ref != null && ref.get() != null) {
                        // Consuming needs a live context, because the follow-up credit in
                        // onPurchaseConsumed reads it.
                        consumePurchase(purchase, purchase.getPurchaseToken());
                    }
                }
            }
        } else {
            // Marks the user as having a purchase and stores purchase state 1.
            AppPreferences.setHasPurchase(contextRef.get(), true);
            // Logging happens only when the held context is a BaseAuthActivity.
            if (contextRef.get() instanceof BaseAuthActivity) {
                ((BaseAuthActivity) contextRef.get()).logPaidSubscribe(productId);
            }
            AppPreferences.setPurchaseState(contextRef.get(), 1);
            // Acknowledges only purchased, not-yet-acknowledged purchases. acknowledgePurchase
            // checks the same conditions again.
            if (purchase.getPurchaseState() == 1 && !purchase.isAcknowledged()) {
                acknowledgePurchase(purchase);
            }
            // Single-course subscription products refresh the status of the current course id, and
            // everything else refreshes course 0. Example: a single-course subscription bought
            // while course 12 is current refreshes course 12.
            database.getForcedSubscriptionStatus(AppUtils.isOneSubscriptionProduct(productId) ? AppUtils.getCurrentCourseId(contextRef.get()) : 0);
            if (AppUtils.isLifetimeProduct(productId)) {
                // Lifetime products reset upload state under the current course (single-course) or
                // 0, then upload with the fixed value 2. Other products reset upload state under
                // course 0.
                database.updateUploadedState(AppUtils.isOneLifetimeProduct(productId) ? AppUtils.getCurrentCourseId(contextRef.get()) : 0, productId, 0);
                database.uploadPurchaseForCourse(purchase, 2);
            } else {
                database.updateUploadedState(0, productId, 0);
            }
            if (purchaseListener != null && purchaseListener.listener != null) {
                purchaseListener.listener.onPurchase(purchase);
            }
            // Queries this id again through querySubscriptions with course 0 and no
            // subscription-listener callback, and clears any stored pending offer afterwards.
            updateLifeTimeProductsSingle(productId, 0, false);
            AppPreferences.setPendingOffer(contextRef.get(), null, 0L, null, 0);
        }
    }

    /**
     * Checks the purchase JSON against its signature using the billing key from resources. An
     * IOException counts as invalid. A live context is required to read the key.
     */
    public final boolean isSignatureValid(String signedData, String signature) {
        try {
            return PurchaseSecurity.verifyPurchase(contextRef.get().getResources().getString(ResourceIds2.billingKey), signedData, signature);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * POSTs a JSON body with product_id, package_name and purchase_token to the
     * purchase-validation path of the server named by the system property services.server.url, or
     * its default. The caller's listeners receive the result.
     */
    public void validatePurchaseOnServer(Context context, String productId,
                                         String purchaseToken,
                                         Response.Listener successListener,
                                         Response.ErrorListener failureListener) {
        try {
            JSONObject body = new JSONObject();
            body.put("product_id", productId);
            body.put("package_name", context.getPackageName());
            body.put("purchase_token", purchaseToken);

            // Volley method 1 is POST.
            StringRequest request =
                new StringRequest(
                    1,
                    System.getProperty("services.server.url", "http://localhost:8081") + "/purchase-validation/product",
                    successListener,
                    failureListener
                ) {
                @Override
                public byte[] getBody() {
                    // The body is sent as UTF-8 bytes of the JSON text, and the header below
                    // declares it as JSON.
                    try {
                        return body.toString().getBytes(StandardCharsets.UTF_8);
                    } catch (Exception e) {
                        return null;
                    }
                }

                @Override
                public java.util.Map<String, String> getHeaders() {
                    java.util.Map<String, String> headers = new java.util.HashMap<>();
                    headers.put("Content-Type", "application/json");
                    return headers;
                }
            };

            // A new request queue is created on every call.
            Volley.newRequestQueue(context).add(request);

        } catch (JSONException ignored) {
        }
    }

    //Paddle

    public final String buildPaddleUrl(String productId, int childId, String lifetimeCode, long purchaseToken, String Offer, int trialTime) {
        // Joins trial days, product, offer, token, child id and code with slashes, then appends a
        // hash of the same values without the trial days. Example: (p, 2, c, 5, o, 7) gives
        // 7/p/o/5/2/c/<hash>, placed after the fixed checkout base.
        String url = trialTime + "/" + productId + "/" + Offer + "/" + purchaseToken + "/" + childId + "/" + lifetimeCode + "/" + computeRequestHash(productId, childId, lifetimeCode, purchaseToken, Offer);
        return "https://checkout.example/purchase-paddle/" + url;
    }

    public final String computeRequestHash(String productId, int childId, String lifetimeCode, long purchaseToken, String offer) {
        // Joins the five values with no separator, adds a fixed suffix, and hashes the result with
        // AppUtils.hashString.
        return AppUtils.hashString(productId + childId + lifetimeCode + purchaseToken + offer + "HASH_SALT_PLACEHOLDER");
    }

    /**
     * Used when billing is unavailable. It looks up the user's country and, if remote config
     * supports that country, opens an external checkout URL. Otherwise it reports code 3.
     */
    public final void startCountryCheck(Activity activity, String lifetimeCode, PurchaseInfo.SubscriptionOffer advanceOffer) {
        fetchCountry(activity, new Response.Listener() {
            @Override
            public void onResponse(Object responseObj) {
                final String response = (String) responseObj;
                try {
                    // The lookup reply must be JSON with a country field. If it is missing or
                    // unparseable, a JSONException releases the lock and the method ends with no
                    // message.
                    JSONObject json = new JSONObject(response);
                    String country = json.getString("country");

                    // Remote config decides whether the country may use the external checkout.
                    if (new RemoteConfigReader().isCountrySupported(activity, country)) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The lock is released because the purchase goes on outside the
                                // app.
                                purchaseInProgress = false;
                                // The child id is 0 unless the product is a single-course lifetime
                                // product, a single-course subscription or in the premium id list.
                                // A product in none of those groups gets 0.
                                int childId = (!AppUtils.isOneLifetimeProduct(advanceOffer.getProductId())
                                        && !AppUtils.isOneSubscriptionProduct(advanceOffer.getProductId())
                                        && !AppUtils.getPremiumProductIds().contains(advanceOffer.getProductId())) ? 0
                                        : AppUtils.getChildId(contextRef.get(), true);
                                // The arguments are the account code, the child id, the plan key
                                // from subscriptionSku, price micros, currency code and trial
                                // days. Trial days are 3 for offer freetrial3, 7 for freetrial and
                                // 0 otherwise, compared ignoring case.
                                String url = buildPaddleUrl(
                                        lifetimeCode,
                                        childId,
                                        subscriptionSku(advanceOffer.getProductId(), advanceOffer.getBasePlan()),
                                        advanceOffer.getPriceMicros(),
                                        advanceOffer.getCurrencyCode(),
                                        advanceOffer.getOffer().equalsIgnoreCase("freetrial3") ? 3 : (advanceOffer.getOffer().equalsIgnoreCase("freetrial") ? 7 : 0)
                                );

                                Uri httpLink = Uri.parse(url);
                                // ACTION_VIEW passes the URL to whichever app handles web links.
                                activity.startActivity(new Intent(Intent.ACTION_VIEW, httpLink));
                            }
                        });
                    } else {
                        // For an unsupported country, reportPaymentError releases the lock and
                        // reports code 3, within its 24-hour limit.
                        reportPaymentError(3);
                    }
                } catch (JSONException e) {
                    purchaseInProgress = false;
                }
            }
        });
    }

    /**
     * Sends a GET (Volley method 0) to the country-lookup path, with no error listener. The retry
     * policy is a 0 ms initial timeout, one retry and a backoff multiplier of 1.
     */
    public final void fetchCountry(Context context, Response.Listener listener) {
        Request req =
                new StringRequest(
                        0,
                        System.getProperty("services.server.url", "http://localhost:8081") + "/country-lookup/",
                        listener,
                        null
                );

        req.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1f));
        AppUtils.requestQueue(context).add(req);
    }

    //Server Response

    public final void restoreInAppPurchases(final int farmType) {
        // Matches owned in-app purchases against local state. A purchase with no pending token is
        // handled locally: hints are consumed, and lifetime products are acknowledged, marked
        // owned and saved. A purchase with a pending token is validated on the server first.
        // Purchase history is loaded separately and ends in the legacy restore.
        if (billingClient != null) {
            QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType("inapp")
                .build();
            billingClient.queryPurchasesAsync(params, new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult mayNeedConsume, List<Purchase> purchases) {
                    // The loop runs only when something is owned. The lifetime listener below
                    // fires in every case.
                    if (!purchases.isEmpty()) {
                        for (int i = 0; i < purchases.size(); i++) {

                            final Purchase purchase = purchases.get(i);

                            // Purchases with an invalid signature are skipped, as in
                            // onPurchasesUpdated.
                            if (!isSignatureValid(purchase.getOriginalJson(), purchase.getSignature())) {
                                continue;
                            }

                            final String productId = purchases.get(i).getProducts().get(0);

                            // A saved token means onPurchasesUpdated started a server validation
                            // that never succeeded.
                            final String purchaseToken = AppPreferences.getPendingPurchaseToken(contextRef.get(), purchases.get(i).getProducts().get(0));

                            // No token, or an empty one, means no server round trip for this
                            // purchase.
                            if (purchaseToken == null || purchaseToken.isEmpty()) {
                                if (AppUtils.isHintsProduct(productId)) {
                                    consumeHintsPurchase(purchase);
                                }
                                if (AppUtils.isLifetimeProduct(productId)) {
                                    if (!purchase.isAcknowledged()) {
                                        acknowledgePurchase(purchase);
                                    }
                                    updatePremiumPurchase(purchase);
                                    // updatePurchases receives the whole list and runs once for
                                    // each lifetime purchase. When farmType is non-zero, it
                                    // uploads every purchase in the list for that course.
                                    updatePurchases(purchases, farmType);
                                }

                            } else if (AppUtils.isNetworkAvailable(contextRef.get()) != 0) {
                                // Runs only when the network check returns non-zero. The try time
                                // is stored before the request.
                                AppPreferences.setPurchasesLastTryTime(contextRef.get());

                                // No error listener is given, so a failed check leaves the token
                                // saved for the next restore.
                                validatePurchaseOnServer(contextRef.get(), productId, purchaseToken, new Response.Listener() {
                                    @Override
                                    public void onResponse(Object responseObj) {
                                        String response = (String) responseObj;
                                        if (contextRef.get() != null) {
                                            AppPreferences.removePendingPurchaseToken(contextRef.get(), productId);
                                            if (AppUtils.isHintsProduct(productId)) {
                                                consumeHintsPurchase(purchase);
                                                // The package's hint amounts from remote config are
                                                // added through addGamePackageHints.
                                                addGamePackageHints(purchase);
                                            }
                                            if (AppUtils.isLifetimeProduct(productId)) {
                                                if (!purchase.isAcknowledged()) {
                                                    acknowledgePurchase(purchase);
                                                }
                                                updatePremiumPurchase(purchase);
                                                updatePurchases(purchases, farmType);
                                            }
                                        }
                                    }
                                }, null);
                            }
                        }
                    }

                    // Runs as soon as the owned-purchases query answers, before any server check
                    // started above has finished. It passes premiumLifetime even when it is null
                    // or unowned.
                    CallbackHolder h = callbacks;
                    if (h != null && h.lifeTimeListener != null) {
                        h.lifeTimeListener.onSuccess(premiumLifetime);
                        h.lifeTimeListener = null;
                    }
                }
            });

            // The history query is independent of the owned query, and their callbacks may arrive
            // in either order.
            QueryPurchaseHistoryParams paramsHistory = QueryPurchaseHistoryParams.newBuilder()
                .setProductType("inapp")
                .build();
            billingClient.queryPurchaseHistoryAsync(paramsHistory, new PurchaseHistoryResponseListener() {
                @Override
                public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
                    if (purchaseHistoryRecordList != null && !purchaseHistoryRecordList.isEmpty()) {
                        handlePurchaseHistory(purchaseHistoryRecordList);
                    }
                    // The legacy restore is tried after every history answer, including empty or
                    // failed ones.
                    showRestoreDialog(farmType);
                }
            });
        }
    }

    /**
     * Acknowledges only purchased, not-yet-acknowledged purchases. For hint products the callback
     * then consumes the purchase, whatever code the acknowledgement returned.
     */
    public final void acknowledgePurchase(Purchase purchases) {
        if (billingClient != null && purchases != null && purchases.getPurchaseState() == 1 && !purchases.isAcknowledged()) {
            AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    if (AppUtils.isHintsProduct(purchases.getProducts().get(0))) {
                        consumePurchase(purchases, purchases.getPurchaseToken());
                    }
                }
            };
            AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchases.getPurchaseToken())
                .build();
            // Called without an isReady check, so it relies on a client already connected by the
            // caller's path.
            billingClient.acknowledgePurchase(params, acknowledgePurchaseResponseListener);
        }
    }

    /**
     * Maps a game-package id to a two-value pair from the remote-config ScoreThresholds, and
     * passes both values to HintsRepository.addHints. An id not in the switch uses 100 and 50.
     */
    public final void addGamePackageHints(Purchase purchase) {
        ScoreThresholds packages = new RemoteConfigReader().getGamePackages(contextRef.get());
        HintsRepository hintsRepository = new HintsRepository();
        String productId = purchase.getProducts().get(0);
        int firstValue;
        int secondValue;
        switch (productId) {
            case "com.fel.all.gamepackage1":
                firstValue = packages.gamePackage1[0];
                secondValue = packages.gamePackage1[1];
                break;
            case "com.fel.all.gamepackage2":
                firstValue = packages.gamePackage2[0];
                secondValue = packages.gamePackage2[1];
                break;
            case "com.fel.all.gamepackage3":
                firstValue = packages.gamePackage3[0];
                secondValue = packages.gamePackage3[1];
                break;
            case "com.fel.all.gamepackage4":
                firstValue = packages.gamePackage4[0];
                secondValue = packages.gamePackage4[1];
                break;
            case "com.fel.all.gamepackage":
                firstValue = packages.gamePackage[0];
                secondValue = packages.gamePackage[1];
                break;
            default:
                firstValue = 100;
                secondValue = 50;
                break;
        }
        // The pair goes in as (first, second), the same order used by onPurchaseConsumed.
        hintsRepository.addHints(contextRef.get(), firstValue, secondValue);
    }

    /**
     * Same hint handling as processPurchase: acknowledge first, with consumption following in its
     * callback, or consume at once if already acknowledged. Non-hint and non-purchased inputs do
     * nothing.
     */
    public final void consumeHintsPurchase(Purchase purchase) {
        if (AppUtils.isHintsProduct(purchase.getProducts().get(0)) && purchase.getPurchaseState() == 1) {
            if (!purchase.isAcknowledged()) {
                acknowledgePurchase(purchase);
            } else {
                consumePurchase(purchase, purchase.getPurchaseToken());
            }
        }
    }

    /**
     * For each product id of a purchased purchase, marks the matching lifetime-tree node as owned
     * and adds a purchase record built from the account id and token. A variant node is updated
     * only if updateLifeTimeProducts attached it.
     */
    public final void updatePremiumPurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == 1) {

            for (String productId : purchase.getProducts()) {

                // Empty roots are created when missing so the root checks below always have an
                // object. An empty root has no children, so only a base-product match can mark it.
                if (oneLifetime == null) {
                    oneLifetime = new WordNode();
                }
                if (premiumLifetime == null) {
                    premiumLifetime = new WordNode();
                }

                String premium = null;
                if (purchase.getAccountIdentifiers() != null && purchase.getAccountIdentifiers().getObfuscatedAccountId() != null) {
                    premium = purchase.getAccountIdentifiers().getObfuscatedAccountId();
                }

                if (productId.equalsIgnoreCase("com.fel.premium.lifetime")) {
                    premiumLifetime.setId(0);
                    premiumLifetime.setText(productId);
                    premiumLifetime.getPosition().addPurchasedDetail(buildPurchaseJson(premium, purchase.getPurchaseToken()));
                    premiumLifetime.setEnabled(true);
                }
                if (productId.equalsIgnoreCase("com.fel.premium.lifetime.30off") && premiumLifetime.getDownChild() != null) {
                    premiumLifetime.getDownChild().setId(0);
                    premiumLifetime.getDownChild().setText(productId);
                    premiumLifetime.getDownChild().getPosition().addPurchasedDetail(buildPurchaseJson(premium, purchase.getPurchaseToken()));
                    premiumLifetime.getDownChild().setEnabled(true);
                }
                if (productId.equalsIgnoreCase("com.fel.premium.lifetime.50off") && premiumLifetime.getNextChild() != null) {
                    premiumLifetime.getNextChild().setId(0);
                    premiumLifetime.getNextChild().setText(productId);
                    premiumLifetime.getNextChild().getPosition().addPurchasedDetail(buildPurchaseJson(premium, purchase.getPurchaseToken()));
                    premiumLifetime.getNextChild().setEnabled(true);
                }

                // The child id parsed from the account id becomes the single-course node's id,
                // with -1 mapped to 0. The node is enabled only if that id equals the current
                // child id. Example: parsed 4 with current child 4 is enabled; parsed 4 with
                // current child 7 keeps id 4 and stays disabled.
                if (productId.equalsIgnoreCase("com.fel.one.premium.lifetime")) {
                    int childIdRight = 0;
                    if (purchase.getAccountIdentifiers() != null && purchase.getAccountIdentifiers().getObfuscatedAccountId() != null) {
                        childIdRight = AppUtils.parseChildId(purchase.getAccountIdentifiers().getObfuscatedAccountId());
                    }
                    oneLifetime.setText(productId);
                    oneLifetime.setId(childIdRight != -1 ? childIdRight : 0);
                    oneLifetime.getPosition().addPurchasedDetail(buildPurchaseJson(premium, purchase.getPurchaseToken()));
                    oneLifetime.setEnabled(childIdRight == AppUtils.getChildId(contextRef.get(), true));
                }
                // Variant nodes take the parsed id as it is, -1 included, and are always enabled.
                if (productId.equalsIgnoreCase("com.fel.one.premium.lifetime.10off") && oneLifetime.getUpChild() != null) {
                    int childIdRight = 0;
                    if (purchase.getAccountIdentifiers() != null && purchase.getAccountIdentifiers().getObfuscatedAccountId() != null) {
                        childIdRight = AppUtils.parseChildId(purchase.getAccountIdentifiers().getObfuscatedAccountId());
                    }
                    oneLifetime.getUpChild().setId(childIdRight);
                    oneLifetime.getUpChild().setText(productId);
                    oneLifetime.getUpChild().getPosition().addPurchasedDetail(buildPurchaseJson(premium, purchase.getPurchaseToken()));
                    oneLifetime.getUpChild().setEnabled(true);
                }
                if (productId.equalsIgnoreCase("com.fel.one.premium.lifetime.20off") && oneLifetime.getRightChild() != null) {
                    int childIdRight = 0;
                    if (purchase.getAccountIdentifiers() != null && purchase.getAccountIdentifiers().getObfuscatedAccountId() != null) {
                        childIdRight = AppUtils.parseChildId(purchase.getAccountIdentifiers().getObfuscatedAccountId());
                    }
                    oneLifetime.getRightChild().setId(childIdRight);
                    oneLifetime.getRightChild().setText(productId);
                    oneLifetime.getRightChild().getPosition().addPurchasedDetail(buildPurchaseJson(premium, purchase.getPurchaseToken()));
                    oneLifetime.getRightChild().setEnabled(true);
                }
                if (productId.equalsIgnoreCase("com.fel.one.premium.lifetime.30off") && oneLifetime.getDownChild() != null) {
                    int childIdRight = 0;
                    if (purchase.getAccountIdentifiers() != null && purchase.getAccountIdentifiers().getObfuscatedAccountId() != null) {
                        childIdRight = AppUtils.parseChildId(purchase.getAccountIdentifiers().getObfuscatedAccountId());
                    }
                    oneLifetime.getDownChild().setId(childIdRight);
                    oneLifetime.getDownChild().setText(productId);
                    oneLifetime.getDownChild().getPosition().addPurchasedDetail(buildPurchaseJson(premium, purchase.getPurchaseToken()));
                    oneLifetime.getDownChild().setEnabled(true);
                }
                if (productId.equalsIgnoreCase("com.fel.one.premium.lifetime.40off") && oneLifetime.getLeftChild() != null) {
                    int childIdRight = 0;
                    if (purchase.getAccountIdentifiers() != null && purchase.getAccountIdentifiers().getObfuscatedAccountId() != null) {
                        childIdRight = AppUtils.parseChildId(purchase.getAccountIdentifiers().getObfuscatedAccountId());
                    }
                    oneLifetime.getLeftChild().setId(childIdRight);
                    oneLifetime.getLeftChild().setText(productId);
                    oneLifetime.getLeftChild().getPosition().addPurchasedDetail(buildPurchaseJson(premium, purchase.getPurchaseToken()));
                    oneLifetime.getLeftChild().setEnabled(true);
                }
                if (productId.equalsIgnoreCase("com.fel.one.premium.lifetime.50off") && oneLifetime.getNextChild() != null) {
                    int childIdRight = 0;
                    if (purchase.getAccountIdentifiers() != null && purchase.getAccountIdentifiers().getObfuscatedAccountId() != null) {
                        childIdRight = AppUtils.parseChildId(purchase.getAccountIdentifiers().getObfuscatedAccountId());
                    }
                    oneLifetime.getNextChild().setId(childIdRight);
                    oneLifetime.getNextChild().setText(productId);
                    oneLifetime.getNextChild().getPosition().addPurchasedDetail(buildPurchaseJson(premium, purchase.getPurchaseToken()));
                    oneLifetime.getNextChild().setEnabled(true);
                }
                if (productId.equalsIgnoreCase("com.fel.one.premium.lifetime.60off") && oneLifetime.getPrevChild() != null) {
                    int childIdRight = 0;
                    if (purchase.getAccountIdentifiers() != null && purchase.getAccountIdentifiers().getObfuscatedAccountId() != null) {
                        childIdRight = AppUtils.parseChildId(purchase.getAccountIdentifiers().getObfuscatedAccountId());
                    }
                    oneLifetime.getPrevChild().setId(childIdRight);
                    oneLifetime.getPrevChild().setText(productId);
                    oneLifetime.getPrevChild().getPosition().addPurchasedDetail(buildPurchaseJson(premium, purchase.getPurchaseToken()));
                    oneLifetime.getPrevChild().setEnabled(true);
                }
                if (productId.equalsIgnoreCase("com.fel.one.premium.lifetime.70off") && oneLifetime.getParentNode() != null) {
                    int childIdRight = 0;
                    if (purchase.getAccountIdentifiers() != null && purchase.getAccountIdentifiers().getObfuscatedAccountId() != null) {
                        childIdRight = AppUtils.parseChildId(purchase.getAccountIdentifiers().getObfuscatedAccountId());
                    }
                    oneLifetime.getParentNode().setId(childIdRight);
                    oneLifetime.getParentNode().setText(productId);
                    oneLifetime.getParentNode().getPosition().addPurchasedDetail(buildPurchaseJson(premium, purchase.getPurchaseToken()));
                    oneLifetime.getParentNode().setEnabled(true);
                }
            }
        }
    }

    /**
     * Shortcut that calls buildPurchaseJsonDetails with autoResume 0, endDate 0 and state 1.
     */
    public final JSONObject buildPurchaseJson(String jsonConfig, String premium) {
        return buildPurchaseJsonDetails(jsonConfig, premium, 0, 0, 1);
    }

    /**
     * Parses jsonConfig as a JSON object, or starts empty when it is null, then sets
     * purchaseToken, autoResume, endDate and state. A state of 0 is stored as 1 and other states
     * stay as given, so 0 becomes 1 and 2 stays 2. Any parse or put failure returns null.
     */
    public final JSONObject buildPurchaseJsonDetails(String jsonConfig, String premium, long autoResume, long endDate, int state) {
        try {
            JSONObject json;
            if (jsonConfig != null) {
                json = new JSONObject(jsonConfig);
            } else {
                json = new JSONObject();
            }
            json.put("purchaseToken", premium);
            json.put("autoResume", autoResume);
            json.put("endDate", endDate);
            json.put("state", state == 0 ? 1 : state);
            return json;
        } catch (JSONException e) {
            Objects.requireNonNull(e.getMessage());
            return null;
        }
    }

    /**
     * Saves each lifetime tree only if one of its nodes has a purchase token, and uploads every
     * purchase when courseId is non-zero. The lifetime listener fires only if the all-course root
     * is owned.
     */
    public final void updatePurchases(List<Purchase> purchases, int courseId) {
        database = SubscriptionManager.getInstance(contextRef.get());

        try {
            // The chained checks read the root's one-time offer first, then each attached child.
            // The first token found ends the check and triggers a save.
            if (oneLifetime != null
                    && (
                    oneLifetime.getPosition().getOneTimeOffer().getPurchaseToken() != null
                            || (oneLifetime.getUpChild() != null && oneLifetime.getUpChild().getPosition().getOneTimeOffer().getPurchaseToken() != null)
                            || (oneLifetime.getRightChild() != null && oneLifetime.getRightChild().getPosition().getOneTimeOffer().getPurchaseToken() != null)
                            || (oneLifetime.getDownChild() != null && oneLifetime.getDownChild().getPosition().getOneTimeOffer().getPurchaseToken() != null)
                            || (oneLifetime.getLeftChild() != null && oneLifetime.getLeftChild().getPosition().getOneTimeOffer().getPurchaseToken() != null)
                            || (oneLifetime.getNextChild() != null && oneLifetime.getNextChild().getPosition().getOneTimeOffer().getPurchaseToken() != null)
                            || (oneLifetime.getPrevChild() != null && oneLifetime.getPrevChild().getPosition().getOneTimeOffer().getPurchaseToken() != null)
                            || (oneLifetime.getParentNode() != null && oneLifetime.getParentNode().getPosition().getOneTimeOffer().getPurchaseToken() != null)
            )) {
                database.saveAllPurchases(oneLifetime);
            }
            if (premiumLifetime != null
                    && (
                    premiumLifetime.getPosition().getOneTimeOffer().getPurchaseToken() != null
                            || (premiumLifetime.getDownChild() != null && premiumLifetime.getDownChild().getPosition().getOneTimeOffer().getPurchaseToken() != null)
                            || (premiumLifetime.getNextChild() != null && premiumLifetime.getNextChild().getPosition().getOneTimeOffer().getPurchaseToken() != null)
            )) {
                database.saveAllPurchases(premiumLifetime);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        // courseId 0 skips the per-course upload.
        if (courseId != 0 && !purchases.isEmpty()) {
            for (Purchase p : purchases) {
                database.uploadPurchaseForCourse(p, courseId);
            }
        }

        // Fires only when the all-course base product is enabled. Otherwise the listener waits for
        // the call in restoreInAppPurchases, which always fires it.
        if (premiumLifetime != null && premiumLifetime.isEnabled()) {

            CallbackHolder h = callbacks;
            if (h != null && h.lifeTimeListener != null) {
                h.lifeTimeListener.onSuccess(premiumLifetime);
                h.lifeTimeListener = null;
            }
        }
    }

    /**
     * Consumes a token so a consumable product can be bought again, connecting first when needed.
     * Only a consume that returns code 0 reaches onPurchaseConsumed. A setup error or disconnect
     * drops the request.
     */
    public void consumePurchase(Purchase purchases, String purchaseToken) {
        final String sku = purchases.getProducts().get(0);
        // Both the first product id and the token must be non-null, or nothing happens.
        if (sku != null && purchaseToken != null) {
            ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                    .setPurchaseToken(purchaseToken)
                    .build();

            if (billingClient.isReady()) {
                billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult result, String purchaseToken) {
                        if (result.getResponseCode() == 0) {
                            onPurchaseConsumed(purchases);
                        }
                    }
                });
            } else {
                billingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        int responseCode = billingResult.getResponseCode();
                        if (responseCode == 0) {
                            billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                                @Override
                                public void onConsumeResponse(BillingResult result, String purchaseToken) {
                                    if (result.getResponseCode() == 0) {
                                        onPurchaseConsumed(purchases);
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                    }
                });
            }
        }
    }

    /**
     * Merges owned subscriptions into the Setting list, acknowledges them, uploads them per
     * course, saves the list, refreshes the store and fires the subscription listener. A separate
     * history query records past purchases.
     */
    public final void refreshSubscriptionsDetails(ArrayList<Setting> productDetails, int courseType, boolean updateSubscriptions) {
        if (billingClient != null) {
            QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType("subs")
                .build();
            billingClient.queryPurchasesAsync(params, new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                    // With no owned subscriptions the merge, acknowledge and upload steps are
                    // skipped, but saving and refreshing below still run.
                    if (!purchases.isEmpty()) {
                        for (Purchase purchase : purchases) {
                            if (purchase != null) {
                                purchase.getOriginalJson();
                                for (Setting subscriptionDetail : productDetails) {
                                    if (subscriptionDetail != null && !purchase.getProducts().isEmpty()) {
                                        for (String productId : purchase.getProducts()) {
                                            // Every product id of every owned purchase is compared
                                            // with every Setting, ignoring case, so the work grows
                                            // with purchases × settings × ids.
                                            if (productId.equalsIgnoreCase(subscriptionDetail.getProductId())) {

                                                String premium = null;
                                                if (purchase.getAccountIdentifiers() != null) {
                                                    premium = purchase.getAccountIdentifiers().getObfuscatedAccountId();
                                                }

                                                if (premium != null) {

                                                    // A Setting whose stored offer is inactive is marked
                                                    // inactive before the record is added.
                                                    if (!subscriptionDetail.getPurchaseInfo().getDetailsOffer().isActive()) {
                                                        subscriptionDetail.setActive(false);
                                                    }

                                                    // The record uses the stored offer's autoResume and
                                                    // end date (pickSecondValue returns its second
                                                    // argument). It uses the stored state unless that is
                                                    // 0, in which case the purchase state is used:
                                                    // stored 0 with purchase state 1 gives 1.
                                                    subscriptionDetail.getPurchaseInfo()
                                                            .addPurchasedDetail(buildPurchaseJsonDetails(premium,
                                                                            purchase.getPurchaseToken(),
                                                                            subscriptionDetail.getPurchaseInfo().getDetailsOffer().getAutoResume(),
                                                                            pickSecondValue(purchase.getPurchaseTime(), subscriptionDetail.getPurchaseInfo().getDetailsOffer().getEndDate()),
                                                                            selectNonZero(subscriptionDetail.getPurchaseInfo().getDetailsOffer().getState(), purchase.getPurchaseState())
                                                                    )
                                                            );
                                                }
                                            }
                                        }
                                    }
                                }

                                // Purchased subscriptions not yet acknowledged are acknowledged
                                // here.
                                if (!purchase.isAcknowledged() && purchase.getPurchaseState() == 1) {
                                    acknowledgePurchase(purchase);
                                }
                            }
                        }

                        // courseType 0 skips the per-course upload.
                        if (courseType != 0) {
                            for (Purchase p : purchases) {
                                database.uploadPurchaseForCourse(p, courseType);
                            }
                        }
                    }

                    try {
                        // The list is saved whether or not anything is owned.
                        database.saveProducts(productDetails);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // With no owned subscriptions the store also runs syncProductDetails.
                    if (purchases.isEmpty()) {
                        database.syncProductDetails();
                    }

                    // refreshFromFirebase runs after every answer to the purchases query.
                    database.refreshFromFirebase();

                    // Only queries started with updateSubscriptions true notify.
                    // querySubscriptionsBatch passes true, and updateLifeTimeProductsSingle passes
                    // its isAdd flag.
                    if (updateSubscriptions && callbacks != null && callbacks.subscriptionListener != null) {
                        callbacks.subscriptionListener.onSuccess(productDetails);
                        callbacks.subscriptionListener = null;
                    }
                }
            });

            QueryPurchaseHistoryParams paramsHistory = QueryPurchaseHistoryParams.newBuilder()
                .setProductType("subs")
                .build();
            // Subscription history goes through the same handlePurchaseHistory as in-app history.
            billingClient.queryPurchaseHistoryAsync(paramsHistory, new PurchaseHistoryResponseListener() {
                @Override
                public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
                    if (purchaseHistoryRecordList != null && !purchaseHistoryRecordList.isEmpty()) {
                        for (PurchaseHistoryRecord purchase : purchaseHistoryRecordList) {
                            if (purchase != null) {
                                purchase.getOriginalJson();
                            }
                        }
                        handlePurchaseHistory(purchaseHistoryRecordList);
                    }
                }
            });
        }
    }

    /**
     * Maps a product and billing period to a plan key. Single-course lifetime gives one_lifetime
     * and all-course lifetime gives all_lifetime. The single-course subscription id with p1m, p3m,
     * p6m or p12m gives one_1month to one_12month; any other product gives all_1month to
     * all_12month. Period matching is case-sensitive, and an unknown period gives all_lifetime.
     * Example: (other, p3m) gives all_3month.
     */
    public final String subscriptionSku(String product, String billingPeriod) {
        if (AppUtils.isOneLifetimeProduct(product)) {
            return "one_lifetime";
        } else if (AppUtils.isAllLifetimeProduct(product)) {
            return "all_lifetime";
        } else if (product.equalsIgnoreCase("com.fel.one.subscription")) {
            switch (billingPeriod) {
                case "p1m":
                    return "one_1month";
                case "p3m":
                    return "one_3month";
                case "p6m":
                    return "one_6month";
                case "p12m":
                    return "one_12month";
            }
        } else {
            switch (billingPeriod) {
                case "p1m":
                    return "all_1month";
                case "p3m":
                    return "all_3month";
                case "p6m":
                    return "all_6month";
                case "p12m":
                    return "all_12month";
            }
        }
        return "all_lifetime";
    }

    /**
     * Returns second as it is.
     */
    public final long pickSecondValue(long first, long second) {
        return second;
    }

    /**
     * Returns first unless it is 0. Example: (0, 2) gives 2 and (3, 2) gives 3.
     */
    public final int selectNonZero(int first, int second) {
        return first == 0 ? second : first;
    }

    /**
     * Runs after a successful consume. Hint products add the pair from AppUtils.getHintsForProduct
     * to HintsRepository, store it and notify onPurchase. The three all-course lifetime ids
     * instead mark course 0 as uploaded.
     */
    public final void onPurchaseConsumed(Purchase purchase) {
        final String sku = purchase.getProducts().get(0);
        if (sku != null) {
            if (AppUtils.isHintsProduct(sku)) {
                int[] spendGems = AppUtils.getHintsForProduct(contextRef.get(), sku);

                new HintsRepository().addHints(contextRef.get(), spendGems[0], spendGems[1]);

                AppPreferences.saveHints(contextRef.get(), spendGems);

                if (purchaseListener != null && purchaseListener.listener != null)
                    purchaseListener.listener.onPurchase(purchase);
            } else if (sku.equalsIgnoreCase("com.fel.premium.lifetime")
                    || sku.equalsIgnoreCase("com.fel.premium.lifetime.30off")
                    || sku.equalsIgnoreCase("com.fel.premium.lifetime.50off")
            ) {
                SubscriptionManager.getInstance(contextRef.get()).markUploaded(0);
            }
        }
    }

    /**
     * Delivers an error to the listener or listeners matching the type and clears each one it
     * calls. ALL reaches all three.
     */
    public final void sendError(ProductType productType, String message) {
        if (productType == ProductType.ALL || productType == ProductType.SUBSCRIPTIONS) {
            CallbackHolder h = callbacks;
            if (h != null && h.subscriptionListener != null) {
                h.subscriptionListener.onError(message);
                h.subscriptionListener = null;
            }
        }
        if (productType == ProductType.ALL || productType == ProductType.LIFE_TIME) {
            CallbackHolder h = callbacks;
            if (h != null && h.lifeTimeListener != null) {
                h.lifeTimeListener.onError(message);
                h.lifeTimeListener = null;
            }
        }
        if (productType == ProductType.ALL || productType == ProductType.IN_APP) {
            CallbackHolder h = callbacks;
            if (h != null && h.productListener != null) {
                h.productListener.onError(message);
                h.productListener = null;
            }
        }
    }

    /**
     * Records every product id found in history as a user purchase and resets the discount time
     * and trial flag when those all-course offers were never used. Then, if the user has neither
     * premium nor subscription access, has recorded purchases and the current course is inactive,
     * it marks the subscription expired.
     */
    public final void handlePurchaseHistory(List<PurchaseHistoryRecord> purchaseHistoryRecordList) {

        // The store is fetched again for the current context before the expiry check reads it.
        database = SubscriptionManager.getInstance(contextRef.get());

        if (!purchaseHistoryRecordList.isEmpty()) {
            for (PurchaseHistoryRecord purchase : purchaseHistoryRecordList) {
                purchase.getOriginalJson();
                for (String prodID : purchase.getProducts()) {
                    AppPreferences.addUserPurchase(contextRef.get(), prodID);
                }
            }

            // hasUsedOffer is asked only after all history ids have been added, so purchases from
            // this history count.
            if (!AppPreferences.hasUsedOffer(contextRef.get(), "com.fel.all.subscription", "30off")) {
                AppPreferences.setDiscountOfferTime(contextRef.get(), 0L);
            }
            if (!AppPreferences.hasUsedOffer(contextRef.get(), "com.fel.all.subscription", "freetrial")) {
                AppPreferences.setOfferFlag(contextRef.get(), "trial", 0);
            }

            boolean trialAvailable = !AppPreferences.hasUsedOffer(contextRef.get(), "com.fel.all.subscription", "freetrial");
            if (!trialAvailable) {
                trialAvailable = !AppPreferences.hasUsedOffer(contextRef.get(), "com.fel.all.subscription", "freetrial3");
            }
            if (!trialAvailable && AppPreferences.hasUsedOffer(contextRef.get(), "com.fel.all.subscription", "freetrial")) {
                AppPreferences.hasUsedOffer(contextRef.get(), "com.fel.one.subscription", "freetrial");
            }
        }

        try {
            // Expiry depends only on local flags, the recorded purchase set and the store's status
            // for the current course.
            if (!AppPreferences.hasPremiumAccess(contextRef.get()) && !AppPreferences.hasSubscriptionAccess(contextRef.get())) {
                final Set<String> courses = AppPreferences.getAllUserPurchases(contextRef.get());
                if (courses != null && !courses.isEmpty()
                        && !SubscriptionManager.getInstance(contextRef.get()).isActiveForCourse(AppUtils.getCurrentCourseId(contextRef.get()))) {

                    AppPreferences.markSubscriptionExpired(contextRef.get());

                    for (String sku : courses) {
                        // Only ids containing ".subscription." are logged as unsubscribed.
                        if (sku.contains(".subscription.")) {
                            ((BaseAuthActivity) contextRef.get()).logPaidUnsubscribe(sku);
                        }
                    }
                }
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * When restore is available, creates a BillingProcessor with the billing key and, once it is
     * initialized, runs RestoreTask. No UI is built here. Errors and restore notices from the
     * processor lead to no action.
     */
    public void showRestoreDialog(int courseType) {
        if (AppUtils.isRestoreAvailable(contextRef.get())) {
            dialog = new BillingProcessor(contextRef.get(), contextRef.get().getResources().getString(ResourceIds2.billingKey), new BillingProcessor.IBillingHandler() {
                @Override
                public void onBillingError(int code, Throwable source) {
                }

                @Override
                public void onPurchaseHistoryRestored() {
                }

                @Override
                public void onBillingInitialized() {
                    // THREAD_POOL_EXECUTOR lets the task run at once instead of waiting behind
                    // other AsyncTasks on the default serial executor.
                    new RestoreTask(dialog, contextRef.get(), courseType).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
            // Initialization is asynchronous, and onBillingInitialized above starts the task when
            // it completes.
            dialog.initialize();
        }
    }

    /**
     * Loads owned purchases through the legacy library in the background. Then, on the main
     * thread, it records legacy SKUs and their order ids and uploads each purchase to the store
     * with restoreMode, the course type.
     */
    public static class RestoreTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Weak, so a finished screen's processor can be collected while the task runs.
         */
        public final WeakReference<BillingProcessor> dialogRef;
        public final WeakReference<Context> contextRef;
        public final int restoreMode;

        public RestoreTask(BillingProcessor helper, Context context, int mode) {
            this.dialogRef = new WeakReference<>(helper);
            this.contextRef = new WeakReference<>(context);
            this.restoreMode = mode;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Returns the result of loadOwnedPurchasesFromGoogle, or false when the processor has
            // been collected or is not initialized.
            if (dialogRef.get() != null && dialogRef.get().isInitialized()) {
                return dialogRef.get().loadOwnedPurchasesFromGoogle();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean purchaseExist) {
            super.onPostExecute(purchaseExist);

            // The processor is checked again, because being weakly held it may be gone once the
            // background step ends.
            if (purchaseExist && dialogRef.get() != null && dialogRef.get().isInitialized()) {
                ArrayList<String> skuRestore = new ArrayList<>(dialogRef.get().listOwnedProducts());

                if (!skuRestore.isEmpty()) {
                    ArrayList<PurchaseData> pendingPurchases = new ArrayList<>();

                    for (String sku : skuRestore) {
                        // Only SKUs that AppUtils classifies as legacy are restored, and each is
                        // recorded as a user purchase even when it has no transaction details.
                        if (AppUtils.isLegacySku(sku)) {
                            AppPreferences.addUserPurchase(contextRef.get(), sku);

                            TransactionDetails details = dialogRef.get().getPurchaseTransactionDetails(sku);
                            // Only complete transaction details are queued, and only their order
                            // ids are recorded.
                            if (details != null && details.purchaseInfo != null && details.purchaseInfo.purchaseData != null) {
                                pendingPurchases.add(details.purchaseInfo.purchaseData);
                                AppPreferences.addUserPurchaseOrder(contextRef.get(), details.purchaseInfo.purchaseData.orderId);
                            }
                        }
                    }

                    if (!pendingPurchases.isEmpty()) {
                        SubscriptionManager db = SubscriptionManager.getInstance(contextRef.get());
                        for (PurchaseData pp : pendingPurchases) {
                            // The product row is created if missing before the purchase is
                            // uploaded with restoreMode.
                            db.insertProductIfMissing(pp.productId);
                            db.uploadPendingPurchase(pp, restoreMode);
                        }
                    }
                }
            }
        }
    }
}
