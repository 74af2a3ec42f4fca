// Stand-in for Google Analytics for Firebase: plain, events and properties are only written to the log.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import java.util.Map;

public final class FirebaseAnalytics {
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();
    private static final String TAG = "FirebaseAnalytics";

    public static FirebaseAnalytics getInstance(Context context) { return INSTANCE; }

    /**
     * Only writes a debug log line; unlike Analytics, no event name or parameter is checked,
     * stored or uploaded.
     */
    public void logEvent(String name, Bundle params) { Log.d(TAG, "event " + name + " " + params); }
    public void setUserId(String id) { Log.d(TAG, "user id " + id); }
    public void setUserProperty(String name, String value) { Log.d(TAG, "user property " + name + "=" + value); }
    public void setAnalyticsCollectionEnabled(boolean enabled) { Log.d(TAG, "collection " + enabled); }
    public void setConsent(Map<ConsentType, ConsentStatus> consent) { Log.d(TAG, "consent " + consent); }
    public void resetAnalyticsData() { Log.d(TAG, "reset"); }

    public enum ConsentType { AD_STORAGE, ANALYTICS_STORAGE, AD_USER_DATA, AD_PERSONALIZATION }
    public enum ConsentStatus { GRANTED, DENIED }

    public static class Event { public static final String SCREEN_VIEW = "screen_view"; }
    public static class Param { public static final String SCREEN_NAME = "screen_name"; }
}
