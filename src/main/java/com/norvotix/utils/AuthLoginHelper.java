package com.norvotix.utils;

import achievements.LoginSetup;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.firebase.auth.FirebaseAuth;

/**
 * Helper that signs in to Firebase, anonymously when there is no current user,
 * and reports the outcome through a {@link LoginCallback}.
 */
public class AuthLoginHelper {


    public interface LoginCallback {
        void onSuccess(String firebaseUid, boolean isNewLogin);
        void onFailure(String error);
    }

    public static class CallbackHolder {
        private LoginCallback callback;
    }

    private CallbackHolder callbackHolder;

    // signs in or refreshes the current user; the result goes to the registered callback
    public AuthLoginHelper signIn(Context context) {
        if (context == null) {
            return this;
        }

        FirebaseAuth auth = FirebaseAuth.getInstance();

        if (auth.f() == null) {
            // No user existing, perform anonymous sign-in
            if(AppUtils.isNetworkAvailable(context) != 0) {
                auth.l()
                        .addOnCompleteListener(new OnCompleteListener<com.google.firebase.auth.AuthResult>() {
                            @Override
                            public void onComplete(@NonNull com.google.android.gms.tasks.Task<com.google.firebase.auth.AuthResult> task) {
                                if (task.isSuccessful()) {
                                    new LoginSetup().run(context);
                                    // Pick firebase uid if we have it
                                    if (callbackHolder != null && callbackHolder.callback != null) {
                                        callbackHolder.callback.onSuccess(AppUtils.getFirebaseUid(context, auth.f()), true);
                                    }
                                } else if (callbackHolder != null && callbackHolder.callback != null) {
                                    callbackHolder.callback.onFailure(task.getException() != null ? task.getException().getMessage() : "unknown");
                                }
                            }
                        });
            } else {
                // no internet
                if (callbackHolder != null && callbackHolder.callback != null) {
                    callbackHolder.callback.onFailure("no Internet");
                }
            }
        } else {

            // User exists, check for updates
            if(AppUtils.isNetworkAvailable(context) != 0) {
                auth.f()
                        .t0()
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull com.google.android.gms.tasks.Task<Void> task) {
                                if (task.isSuccessful()) {
                                    // User info refreshed with online data
                                    if (callbackHolder != null && callbackHolder.callback != null) {
                                        callbackHolder.callback.onSuccess(AppUtils.getFirebaseUid(context, auth.f()), false);
                                    }
                                } else {
                                    // Failed to update user info, but user still exists
                                    if (AppUtils.isNetworkAvailable(context) == 0) {
                                        if (callbackHolder != null && callbackHolder.callback != null) {
                                            callbackHolder.callback.onFailure("no Internet");
                                        }
                                    } else {
                                        auth.l()
                                                .addOnCompleteListener(new OnCompleteListener<com.google.firebase.auth.AuthResult>() {
                                                    @Override
                                                    public void onComplete(@NonNull com.google.android.gms.tasks.Task<com.google.firebase.auth.AuthResult> task) {
                                                        if (task.isSuccessful()) {
                                                            new LoginSetup().run(context);
                                                            // Pick firebase uid if we have it
                                                            if (callbackHolder != null && callbackHolder.callback != null) {
                                                                callbackHolder.callback.onSuccess(AppUtils.getFirebaseUid(context, auth.f()), true);
                                                            }
                                                        } else if (callbackHolder != null && callbackHolder.callback != null) {
                                                            callbackHolder.callback.onFailure(task.getException() != null ? task.getException().getMessage() : "unknown");
                                                        }
                                                    }
                                                });
                                    }
                                }
                            }
                        });
            } else {
                // no internet
                if (callbackHolder != null && callbackHolder.callback != null) {
                    callbackHolder.callback.onFailure("no Internet");
                }
            }
        }

        return this;
    }

    // lazily creates the callback holder
    public CallbackHolder getCallbacks() {
        if (callbackHolder != null) {
            return callbackHolder;
        }
        callbackHolder = new CallbackHolder();
        return callbackHolder;
    }

    public void setLoginCallback(LoginCallback callback) {
        getCallbacks().callback = callback;
    }
}
