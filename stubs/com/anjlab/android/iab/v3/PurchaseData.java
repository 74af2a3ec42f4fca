// Stand-in for the anjlab in-app billing v3 PurchaseData (legacy Play billing, not served here).
package com.anjlab.android.iab.v3;

public class PurchaseData {
    public String orderId, packageName, productId, purchaseToken;
    public long purchaseTime;
}
