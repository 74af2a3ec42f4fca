/*
 * Process-wide Android Application that keeps a replaceable launch activity and an active flag. On
 * every process start it applies night mode and locale, then sets up SDKs, the push handler,
 * notifications, the file downloader and the JSON network client, all inside a performance trace.
 * Onboarding progress decides whether the stored language is applied. The process name then
 * selects a per-process WebView data directory or the integrity check.
 */
package com.norvotix.activities;

import achievements.IntegrityChecker;
import achievements.LocaleUtils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

import notifications.NotificationSetup;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.google.firebase.perf.metrics.Trace;
import com.liulishuo.filedownloader.FileDownloader;

import logging.Logger;

import tracing.PerformanceTracer;

import network.NetworkClient;

import sdk.SdkInit;

import converters.JsonConverter;

import push.PushManager;

import handlers.HandlerFactory;

import java.util.Locale;

public class Application
        extends android.app.Application {
    public boolean active;
    public Class launchActivity;

    /**
     * When no launch activity has been set, MainActivity is used.
     */
    public Class getLaunchActivity() {
        if (launchActivity == null) {
            return MainActivity.class;
        }
        return launchActivity;
    }

    /**
     * Finds this process by matching its pid among running processes. It returns "" when no entry
     * matches or a lookup fails, and the failure is logged; onCreate then treats "" as a non-main
     * process.
     */
    public String getCurrentProcessName() {
        try {
            ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                for (ActivityManager.RunningAppProcessInfo appProcess : activityManager.getRunningAppProcesses()) {
                    if (appProcess.pid == android.os.Process.myPid()) {
                        return appProcess.processName;
                    }
                }
            }
        } catch (Exception e) {
            Logger.getInstance().logException(e);
        }

        return "";
    }

    public boolean isActive() {
        return active;
    }

    public void setLaunchActivity(Class cls) {
        String pkgName = cls.getName();
        this.launchActivity = cls;
    }

    public void deactivate() {
        active = false;
    }

    public void activate() {
        active = true;
    }

    @Override
    public void onCreate() {
        Trace myTrace = PerformanceTracer.startTrace("Application");
        super.onCreate();

        // A failure to apply night mode is ignored, and startup continues.
        try {
            AppUtils.applyNightMode(getApplicationContext());
        } catch (Exception ignored) {}

        AppUtils.applyLocaleToContext(this);

        // These three steps share one try, so an exception in SdkInit also skips the push handler
        // and notification registration.
        try {
            SdkInit.init(this);

            PushManager.getInstance().setHandler(HandlerFactory.create());

            new NotificationSetup().register(this);
        } catch (Exception e) {
            Logger.getInstance().logException(e);
        }

        // If the downloader setup throws, the network client is never built, and nothing is
        // logged.
        try {
            FileDownloader.setup(this);
            NetworkClient.setup(new NetworkClient.Builder(this)
                    .setConverter(new JsonConverter())
                    .build());
        } catch (Exception ignored) {
        }

        int lastVisitedOnboarding = AppPreferences.getLastVisitedOnboarding(this);
        // A stored counter of 1 needs onboarding level 1, anything else needs level 2. Example:
        // counter 3 with last visited 1 gives 1 >= 2, which is false, so the stored locale is not
        // applied.
        int openedOnboarding = AppUtils.getStoredCounter(this) == 1 ? 1 : 2;
        boolean visitOnboardingBefore = lastVisitedOnboarding >= openedOnboarding;

        if (visitOnboardingBefore) {
            //apply provided locale
            String lngCode = AppUtils.getLanguageCode(this, AppUtils.getLanguageId(this));
            Locale newLocale = AppUtils.getLocale(lngCode);
            LocaleUtils.setLocale(newLocale);
        }

        String processName = getCurrentProcessName();
        // From Android P, processes may not share a WebView data directory, so non-main processes
        // use their own name as a suffix.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && !getPackageName().equals(processName)) {
            WebView.setDataDirectorySuffix(processName);
        }

        if (getPackageName().equals(processName)) {
            new IntegrityChecker(this);
        }

        myTrace.stop();
    }
}
