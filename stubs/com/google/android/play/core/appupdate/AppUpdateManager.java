// Stand-in for Play In-App Updates' AppUpdateManager (not served here): without a Play Store there is
// never an update, so the info says "not available" and a flow started anyway ends as canceled.
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import java.util.ArrayList;
import java.util.List;

public class AppUpdateManager {
    private final String packageName;
    private final List<InstallStateUpdatedListener> listeners = new ArrayList<>();

    AppUpdateManager(Context context) { packageName = context.getPackageName(); }

    public Task<AppUpdateInfo> getAppUpdateInfo() { return Tasks.forResult(new AppUpdateInfo(packageName, 1, 0, 0)); }
    public Task<Void> completeUpdate() { return Tasks.forException(new IllegalStateException("No update downloaded")); }
    public void registerListener(InstallStateUpdatedListener listener) { listeners.add(listener); }
    public void unregisterListener(InstallStateUpdatedListener listener) { listeners.remove(listener); }
    public Task<Integer> startUpdateFlow(AppUpdateInfo info, Activity activity, AppUpdateOptions options) { return Tasks.forResult(Activity.RESULT_CANCELED); }
}
