// Stand-in for Play In-App Updates' AppUpdateInfo (not served here).
package com.google.android.play.core.appupdate;

public class AppUpdateInfo {
    private final String packageName;
    private final int availability, status, versionCode;

    AppUpdateInfo(String packageName, int availability, int status, int versionCode) {
        this.packageName = packageName; this.availability = availability; this.status = status; this.versionCode = versionCode;
    }

    public String packageName() { return packageName; }
    public int availableVersionCode() { return versionCode; }
    public int updateAvailability() { return availability; }
    public int installStatus() { return status; }
    /**
     * Ignores the type, unlike Play, which checks for that type's flow.
     */
    public boolean isUpdateTypeAllowed(int appUpdateType) { return availability == 2; }
}
