// Stand-in for Play In-App Updates' InstallState (not served here): the state of an update download.
package com.google.android.play.core.install;

public class InstallState {
    private final int status, error;
    private final long done, total;
    private final String packageName;

    public InstallState(int installStatus, long bytesDownloaded, long totalBytesToDownload, int installErrorCode, String packageName) {
        status = installStatus; done = bytesDownloaded; total = totalBytesToDownload; error = installErrorCode; this.packageName = packageName;
    }

    public int installStatus() { return status; }
    public long bytesDownloaded() { return done; }
    public long totalBytesToDownload() { return total; }
    public int installErrorCode() { return error; }
    public String packageName() { return packageName; }
}
