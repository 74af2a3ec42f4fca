/*
 * Success callback for the change-email request: it hides progress, saves the new address locally
 * when the server accepts it, and passes the response to the activity.
 */
package com.norvotix.activities;

import android.content.Context;

import com.norvotix.utils.AppPreferences;

import java.lang.ref.WeakReference;

import com.android.volley.Response;

public class ChangeEmailResponseListener implements Response.Listener<String> {
    public final WeakReference contextRef;
    public final String newEmail;
    public final ChangeEmailCompleteListener listener;


    public ChangeEmailResponseListener(ChangeEmailCompleteListener listener, WeakReference contextRef, String newEmail) {
        this.contextRef = contextRef;
        this.newEmail = newEmail;
        this.listener = listener;
    }

    @Override
    public void onResponse(String response) {
        handleResponse(response);
    }

    public void handleResponse(String response) {
        // When the context is gone the response is dropped, and progress is not hidden.
        if (contextRef.get() == null) {
            return;
        }

        listener.activity.hideProgress();

        // Only a response of "100", compared without case, updates the stored email; every
        // response still reaches handleServerResponse.
        if (response.equalsIgnoreCase("100")) {
            AppPreferences.setUserMail((Context) contextRef.get(), newEmail);
        }

        // Passes flow value 2; the verify flow passes 1 or 3.
        listener.activity.handleServerResponse((Context) contextRef.get(), response, 2);
    }
}
