// Stand-in for Play Core's StateUpdatedListener (not served here).
package com.google.android.play.core.listener;

public interface StateUpdatedListener<StateT> {
    void onStateUpdate(StateT state);
}
