// Stand-in for the Facebook SDK: CallbackManager, which hands activity results to the login callbacks registered with it.
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * Not part of the SDK's CallbackManager interface, whose implementation registers a separate
     * callback type per request code.
     */
    void registerCallback(int requestCode, CallbackManager callback);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                private final Map<Integer, CallbackManager> callbacks = new HashMap<>();

                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    CallbackManager callback = callbacks.get(requestCode);
                    return callback != null && callback.onActivityResult(requestCode, resultCode, data);
                }

                @Override
                public void registerCallback(int requestCode, CallbackManager callback) {
                    callbacks.put(requestCode, callback);
                }
            };
        }
    }
}
