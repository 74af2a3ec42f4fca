// Stand-in for Play In-App Updates' InstallStatus (not served here).
package com.google.android.play.core.install.model;

public @interface InstallStatus {
    int UNKNOWN = 0, PENDING = 1, DOWNLOADING = 2, INSTALLING = 3, INSTALLED = 4, FAILED = 5, CANCELED = 6, DOWNLOADED = 11;
}
