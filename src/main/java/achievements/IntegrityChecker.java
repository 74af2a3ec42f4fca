/*
 * Unless a stored flag shows the check already ran, the constructor reads the installing package
 * through the API that suits the device's version. It stores "verified" only when that package
 * matches STORE_PACKAGE, then sets the flag.
 */
package achievements;

import android.content.Context;
import android.os.Build;

import com.norvotix.utils.AppPreferences;

import logging.Logger;

/**
 * Checks once per install that the app came from the store and records the verdict.
 */
public class IntegrityChecker {
    public static final String STORE_PACKAGE = "com.android.vending";

    public IntegrityChecker(Context context) {
        if (AppPreferences.isIntegrityCheckCompleted(context)) {
            return;
        }
        String installer = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                installer = context.getPackageManager().getInstallSourceInfo(context.getPackageName()).getInstallingPackageName();
            } else {
                installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            }
        } catch (Exception e) {
            Logger.getInstance().logException(e);
        }
        AppPreferences.setIntegrityCheckResult(context, STORE_PACKAGE.equals(installer) ? "verified" : "unverified");
        AppPreferences.setIntegrityCheckCompleted(context);
    }
}
