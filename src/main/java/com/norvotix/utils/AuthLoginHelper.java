/*
 * Signs the device into Firebase and reports either a uid or an error string to one registered
 * LoginCallback. With no current user it signs in anonymously. With an existing user it reloads
 * the profile, and if that reload fails while the network is up it falls back to a fresh anonymous
 * sign-in. Each successful anonymous sign-in runs LoginSetup before onSuccess, and only those
 * sign-ins pass true as the second argument. The callback is read from a lazily created holder
 * when each result arrives, and init must supply the context that signIn(LoginCallback) uses.
 */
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


    /**
     * onSuccess gets the uid from AppUtils.getFirebaseUid for the current user. onFailure gets "no
     * Internet", the task's exception message, or "unknown" when the task carries no exception.
     */
    public interface LoginCallback {
        void onSuccess(String firebaseUid, boolean isNewLogin);
        void onFailure(String error);
    }

    /**
     * Holds a single callback, and setting a new one replaces the old. Pending Firebase
     * completions report to whichever callback is set at the moment they finish.
     */
    public static class CallbackHolder {
        private LoginCallback callback;
    }

    private CallbackHolder callbackHolder;

    // signs in or refreshes the current user; the result goes to the registered callback
    public AuthLoginHelper signIn(Context context) {
        // With a null context nothing is attempted and no callback is invoked.
        if (context == null) {
            return this;
        }

        FirebaseAuth auth = FirebaseAuth.getInstance();

        if (auth.getCurrentUser() == null) {
            // No user existing, perform anonymous sign-in
            if(AppUtils.isNetworkAvailable(context) != 0) {
                auth.signInAnonymously()
                        .addOnCompleteListener(new OnCompleteListener<com.google.firebase.auth.AuthResult>() {
                            @Override
                            public void onComplete(@NonNull com.google.android.gms.tasks.Task<com.google.firebase.auth.AuthResult> task) {
                                if (task.isSuccessful()) {
                                    // LoginSetup runs before onSuccess. When no callback is
                                    // registered the sign-in still completes silently.
                                    new LoginSetup().run(context);
                                    // Pick firebase uid if we have it
                                    if (callbackHolder != null && callbackHolder.callback != null) {
                                        callbackHolder.callback.onSuccess(AppUtils.getFirebaseUid(context, auth.getCurrentUser()), true);
                                    }
                                } else if (callbackHolder != null && callbackHolder.callback != null) {
                                    callbackHolder.callback.onFailure(task.getException() != null ? task.getException().getMessage() : "unknown");
                                }
                            }
                        });
            } else {
                // no internet
                if (callbackHolder != null && callbackHolder.callback != null) {
                    // This failure is reported synchronously inside signIn, so a callback
                    // registered after the call never sees it.
                    callbackHolder.callback.onFailure("no Internet");
                }
            }
        } else {

            // User exists, check for updates
            if(AppUtils.isNetworkAvailable(context) != 0) {
                // reload refreshes the existing account. On success onSuccess gets false because
                // no new sign-in happened.
                auth.getCurrentUser()
                        .reload()
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull com.google.android.gms.tasks.Task<Void> task) {
                                if (task.isSuccessful()) {
                                    // User info refreshed with online data
                                    if (callbackHolder != null && callbackHolder.callback != null) {
                                        callbackHolder.callback.onSuccess(AppUtils.getFirebaseUid(context, auth.getCurrentUser()), false);
                                    }
                                } else {
                                    // Failed to update user info, but user still exists
                                    if (AppUtils.isNetworkAvailable(context) == 0) {
                                        if (callbackHolder != null && callbackHolder.callback != null) {
                                            callbackHolder.callback.onFailure("no Internet");
                                        }
                                    } else {
                                        // A reload that fails while online leads to a new
                                        // anonymous sign-in, reported like the first path with
                                        // isNewLogin true.
                                        auth.signInAnonymously()
                                                .addOnCompleteListener(new OnCompleteListener<com.google.firebase.auth.AuthResult>() {
                                                    @Override
                                                    public void onComplete(@NonNull com.google.android.gms.tasks.Task<com.google.firebase.auth.AuthResult> task) {
                                                        if (task.isSuccessful()) {
                                                            new LoginSetup().run(context);
                                                            // Pick firebase uid if we have it
                                                            if (callbackHolder != null && callbackHolder.callback != null) {
                                                                callbackHolder.callback.onSuccess(AppUtils.getFirebaseUid(context, auth.getCurrentUser()), true);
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

        // Returns at once; any Firebase result arrives later through its completion listener.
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

    /**
     * Kept for signIn(LoginCallback). It stays null until init is called, and until then that
     * overload only registers the callback.
     */
    private Context context;

    public AuthLoginHelper init(Context context) {
        this.context = context;
        return this;
    }

    // the callback is registered before signing in, so a result that arrives at once is not lost
    public AuthLoginHelper signIn(LoginCallback callback) {
        setLoginCallback(callback);
        return signIn(context);
    }
}
