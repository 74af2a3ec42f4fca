// Stand-in for Play In-App Updates' AppUpdateOptions (not served here).
package com.google.android.play.core.appupdate;

public class AppUpdateOptions {
    private final int type;
    private AppUpdateOptions(int type) { this.type = type; }
    public static AppUpdateOptions defaultOptions(int appUpdateType) { return new AppUpdateOptions(appUpdateType); }
    public int appUpdateType() { return type; }
}
