// Stand-in for the anjlab in-app billing v3 BillingProcessor (legacy Play billing; no store here): it
// initializes and answers "unpaid": no owned products and no transaction details.
package com.anjlab.android.iab.v3;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;

public class BillingProcessor {
    public interface IBillingHandler {
        void onPurchaseHistoryRestored();
        void onBillingError(int errorCode, Throwable error);
        void onBillingInitialized();
    }

    private final IBillingHandler handler;
    private boolean initialized;

    public BillingProcessor(Context context, String licenseKey, IBillingHandler handler) { this.handler = handler; }

    public void initialize() {
        initialized = true;
        if (handler != null) new Handler(Looper.getMainLooper()).post(handler::onBillingInitialized);
    }

    public boolean isInitialized() { return initialized; }
    public boolean loadOwnedPurchasesFromGoogle() { return false; }
    public List<String> listOwnedProducts() { return new ArrayList<>(); }
    public TransactionDetails getPurchaseTransactionDetails(String productId) { return null; }
}
