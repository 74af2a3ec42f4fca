// Stand-in for the anjlab in-app billing v3 TransactionDetails (legacy Play billing, not served here).
package com.anjlab.android.iab.v3;

public class TransactionDetails {
    public final PurchaseInfo purchaseInfo;
    public TransactionDetails(PurchaseInfo info) { purchaseInfo = info; }
}
