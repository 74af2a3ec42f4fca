// Stand-in for Play In-App Updates' InstallStateUpdatedListener (not served here).
package com.google.android.play.core.install;

import com.google.android.play.core.listener.StateUpdatedListener;

public interface InstallStateUpdatedListener extends StateUpdatedListener<InstallState> {
}
