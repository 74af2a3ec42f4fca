/*
 * Reacts to the end of a FileDownloader transfer by recording a resources state through
 * AchievementManager. A completed download stores state 1 and then runs a resource check, and an
 * error stores state 0. The context for both calls is looked up from the owning FileDownloaderUtil
 * on each callback rather than held here.
 */
package com.norvotix.utils;

import android.content.Context;
import android.util.Log;

import achievements.AchievementManager;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;

/**
 * FileDownloadListener for the achievement resources: stores the resources state
 * and checks the resources once the download completes.
 */
public class AchievementDownloadListener extends FileDownloadListener {

    /**
     * The context used by completed and error is read through FileDownloaderUtil.getContextRef on
     * this owner.
     */
    private final FileDownloaderUtil owner;

    public AchievementDownloadListener(FileDownloaderUtil owner) {
        this.owner = owner;
    }

    @Override
    public void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
        String logData = "pending " + totalBytes + " " + soFarBytes;
    }

    @Override
    public void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
        String logData = "progress " + totalBytes + " " + soFarBytes;
    }

    @Override
    public void completed(BaseDownloadTask task) {
        // The state is stored before checkResources is called, so the check starts after the state
        // already reads 1.
        AchievementManager.setResourcesState((Context) FileDownloaderUtil.getContextRef(owner).get(), 1);
        new AchievementManager().checkResources((Context) FileDownloaderUtil.getContextRef(owner).get());
    }

    @Override
    public void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
    }

    @Override
    public void error(BaseDownloadTask task, Throwable e) {
        Log.e("kjhevbrjhybejrve", "error download Achievements " + e.getMessage());
        AchievementManager.setResourcesState((Context) FileDownloaderUtil.getContextRef(owner).get(), 0);
    }

    @Override
    public void warn(BaseDownloadTask task) {
    }
}
