/*
 * Drives the verify-email flow after the ID-token fetch. On success it builds a VerifyEmailRequest
 * that carries the JSON body and the task, attaches an EmailResponseListener and an
 * EmailErrorListener, and queues it on the shared Volley queue. isRegistration chooses the flow
 * value the response listener reports. providerName and isLinked are used only in the failure log.
 * The context is held weakly, and each listener reaches the activity through this object.
 */
package com.norvotix.activities;

import android.content.Context;

import app.resources.ResourceIds2;

import com.norvotix.utils.AppUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import logging.Logger;

import java.lang.ref.WeakReference;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.DefaultRetryPolicy;


/**
 * Runs when the token fetch ends: on success it queues the verify request, on failure it logs the
 * flags and shows an error message.
 */
public class VerifyEmailCompleteListener implements OnCompleteListener {
    public final WeakReference contextRef;
    public final boolean isRegistration;
    public final String body;
    public final String providerName;
    public final boolean isLinked;
    public final BaseAuthActivity activity;

    public VerifyEmailCompleteListener(BaseAuthActivity parentActivity, WeakReference contextRef, boolean isRegistration, String body, String providerName, boolean isLinked) {
        this.contextRef = contextRef;
        this.isRegistration = isRegistration;
        this.body = body;
        this.providerName = providerName;
        this.isLinked = isLinked;
        this.activity = parentActivity;
    }

    @Override
    public void onComplete(Task task) {
        if (task.isSuccessful()) {
            // Method 1 is Volley's POST. The base URL comes from the "services.server.url" system
            // property and defaults to localhost.
            Request request = new VerifyEmailRequest(this,
                    1,
                    System.getProperty("services.server.url", "http://localhost:8081") + "/auth-api/Register_Auth_Action/verifyEmail",
                    new EmailResponseListener(this, contextRef, isRegistration),
                    new EmailErrorListener(this, contextRef),
                    body, task);

            // A collected context means the request is never queued and progress is not hidden.
            if (contextRef.get() != null) {
                RequestQueue queue = AppUtils.requestQueue((Context) contextRef.get());
                // Retry policy: initial timeout 0 ms, at most one retry, backoff multiplier 1.
                request.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1f));
                queue.add(request);
            }
        } else {
            // Logs the provider, linked flag and registration flag joined by "-", e.g.
            // "verifyEmail-fail:google-true-false".
            Logger.getInstance().error("verifyEmail-fail:" + providerName + "-" + isLinked + "-" + isRegistration);

            activity.hideProgress();
            AppUtils.sendFeedbackEmail((Context) contextRef.get(), activity.getResources().getString(ResourceIds2.str_sendEmailError));
        }
    }
}
