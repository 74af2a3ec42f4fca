// Stand-in for the anjlab in-app billing v3 PurchaseInfo (legacy Play billing, not served here).
package com.anjlab.android.iab.v3;

public class PurchaseInfo {
    public final String responseData, signature;
    public final PurchaseData purchaseData;
    public PurchaseInfo(String responseData, String signature, PurchaseData data) { this.responseData = responseData; this.signature = signature; purchaseData = data; }
}
