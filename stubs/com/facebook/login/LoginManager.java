// Stand-in for the Facebook SDK: LoginManager. Facebook can't be reached here, so a login ends in an error through the registered callback.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;

public class LoginManager {
    public static final int LOGIN_REQUEST_CODE = 64206;
    private static final LoginManager instance = new LoginManager();
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
        callbackManager.registerCallback(LOGIN_REQUEST_CODE, new CallbackManager() {
            @Override
            public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                // Any result other than RESULT_CANCELED reaches no callback.
                if (resultCode == Activity.RESULT_CANCELED && LoginManager.this.callback != null) {
                    LoginManager.this.callback.onCancel();
                }
                return true;
            }

            @Override
            public void registerCallback(int requestCode, CallbackManager ignored) {
            }
        });
    }

    /**
     * Never starts a login activity as the SDK does: a registered callback just gets onError on
     * the UI thread.
     */
    public void logIn(Activity activity, Collection<String> permissions) {
        if (callback != null) {
            activity.runOnUiThread(() -> callback.onError(new FacebookException("Facebook login is not available")));
        }
    }
}
