/*
 * Volley error callback for the change-email request; it reaches the activity through the owning
 * ChangeEmailCompleteListener.
 */
package com.norvotix.activities;

import android.content.Context;

import app.resources.ResourceIds2;

import com.norvotix.utils.AppUtils;

import java.lang.ref.WeakReference;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * On any network error, progress is hidden and an error message is shown.
 */
public class ChangeEmailErrorListener implements Response.ErrorListener {
    public final WeakReference contextRef;
    public final ChangeEmailCompleteListener listener;

    public ChangeEmailErrorListener(ChangeEmailCompleteListener listener, WeakReference contextRef) {
        this.contextRef = contextRef;
        this.listener = listener;
    }

    /**
     * The VolleyError is not inspected, so every failure kind gets the same message.
     */
    @Override
    public void onErrorResponse(VolleyError volleyError) {
        listener.activity.hideProgress();
        AppUtils.sendFeedbackEmail((Context) contextRef.get(), listener.activity.getResources().getString(ResourceIds2.str_sendEmailError));
    }
}
