/*
 * Checks downloaded archives through AsyncTaskRunner's doInBackground and onResult hooks. The
 * Boolean outcome goes both to the base onResult and to an optional ResultCallback. doInBackground
 * passes its params on as lists of download tasks, and only the first list is processed, each path
 * going to AppUtils.extractArchive.
 */
package com.norvotix.utils;

import achievements.AsyncTaskRunner;

import com.liulishuo.filedownloader.BaseDownloadTask;

import java.util.ArrayList;

public class ResourceCheckTask extends AsyncTaskRunner {

    // notified with the check result
    private FileDownloaderUtil.ResultCallback callback;

    public void setListener(FileDownloaderUtil.ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResult(Object result) {
        notifyResult((Boolean) result);
    }

    public void notifyResult(Boolean result) {
        super.onResult(result);
        if (callback != null) {
            callback.onResult(result);
        }
    }

    @Override
    public Object doInBackground(Object[] params) {
        return verifyAllResources((ArrayList<BaseDownloadTask>[]) params);
    }

    // extracts every downloaded archive; false when no list is given or one fails
    public Boolean verifyAllResources(ArrayList<BaseDownloadTask>... tasks) {
        // An empty first list passes the check and yields true, and any lists after the first are
        // ignored.
        if (tasks != null && tasks.length > 0) {
            for (BaseDownloadTask downloadTask : tasks[0]) {
                if (!AppUtils.extractArchive(downloadTask.getPath()))
                    return false;
            }
            return true;
        }
        return false;
    }
}
