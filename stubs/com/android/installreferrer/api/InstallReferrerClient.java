// Stand-in for the Play Install Referrer client (not served here): there is no Play Store, so a
// connection reports SERVICE_UNAVAILABLE and no referrer is read.
package com.android.installreferrer.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

public class InstallReferrerClient {
    public interface InstallReferrerResponse {
        int SERVICE_DISCONNECTED = -1, OK = 0, SERVICE_UNAVAILABLE = 1, FEATURE_NOT_SUPPORTED = 2, DEVELOPER_ERROR = 3, PERMISSION_ERROR = 4;
    }

    InstallReferrerClient() { }

    public static Builder newBuilder(Context context) { return new Builder(); }

    public static final class Builder {
        public InstallReferrerClient build() { return new InstallReferrerClient(); }
    }

    public boolean isReady() { return false; }

    public void startConnection(InstallReferrerStateListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onInstallReferrerSetupFinished(InstallReferrerResponse.SERVICE_UNAVAILABLE));
    }

    public void endConnection() { }

    public ReferrerDetails getInstallReferrer() throws RemoteException {
        throw new IllegalStateException("Not connected. Please start a connection before using the service.");
    }
}
