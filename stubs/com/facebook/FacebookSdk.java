// Stand-in for the Facebook SDK: FacebookSdk; the SDK is never initialized here.
package com.facebook;

public final class FacebookSdk {
    public static boolean isInitialized() { return false; }
    public static String getApplicationId() { return null; }
}
