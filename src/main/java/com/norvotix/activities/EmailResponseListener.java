/*
 * Success callback for the verify-email request: it hides progress and forwards the raw response
 * to the activity.
 */
package com.norvotix.activities;

import android.content.Context;

import java.lang.ref.WeakReference;

import com.android.volley.Response;

public class EmailResponseListener implements Response.Listener<String> {
    public final WeakReference contextRef;
    public final boolean isRegistration;
    public final VerifyEmailCompleteListener listener;

    public EmailResponseListener(VerifyEmailCompleteListener listener, WeakReference contextRef, boolean isRegistration) {
        this.contextRef = contextRef;
        this.isRegistration = isRegistration;
        this.listener = listener;
    }

    @Override
    public void onResponse(String response) {
        handleResponse(response);
    }

    public void handleResponse(String response) {
        // When the context is gone the response is dropped, and progress stays visible.
        if (contextRef.get() == null) {
            return;
        }

        listener.activity.hideProgress();
        // Registration uses flow value 3 and a plain verify uses 1; change-email uses 2.
        listener.activity.handleServerResponse((Context) contextRef.get(), response,
                isRegistration ? 3 : 1);
    }
}
