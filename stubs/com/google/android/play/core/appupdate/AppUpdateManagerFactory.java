// Stand-in for Play In-App Updates' AppUpdateManagerFactory (not served here).
package com.google.android.play.core.appupdate;

import android.content.Context;

public class AppUpdateManagerFactory {
    public static AppUpdateManager create(Context context) { return new AppUpdateManager(context); }
}
