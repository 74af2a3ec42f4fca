/*
 * Download callback for the words file: once the download finishes, it rebuilds the group tables
 * with the alternate builder and posts DashboardEvent(2, 101) on the default EventBus.
 */
package app.database;

import android.content.Context;

import com.norvotix.utils.AppUtils;
import com.norvotix.utils.FileDownloaderUtil;

import app.model.dashboard.DashboardEvent;
import org.greenrobot.eventbus.EventBus;

public class WordsSyncCallback implements FileDownloaderUtil.DownloadCallback {
    public final LearningDatabase owner;

    public WordsSyncCallback(LearningDatabase owner) {
        this.owner = owner;
    }

    @Override
    public void onFinished() {
        AppUtils.rebuildGroupTablesAlternate((Context) owner.contextRef.get(), true);
        EventBus.getDefault().post(new DashboardEvent(2, 101));
    }
}
