// Stand-in for Firebase Crashlytics: plain, logs, keys and exceptions are only written to the log.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();
    private static final String TAG = "FirebaseCrashlytics";

    public static FirebaseCrashlytics getInstance() { return INSTANCE; }

    public void log(String message) { Log.d(TAG, message); }
    public void recordException(Throwable throwable) { Log.w(TAG, "recorded", throwable); }
    public void setCustomKey(String key, int value) { Log.d(TAG, key + "=" + value); }
    public void setCustomKey(String key, long value) { Log.d(TAG, key + "=" + value); }
    public void setCustomKey(String key, String value) { Log.d(TAG, key + "=" + value); }
}
