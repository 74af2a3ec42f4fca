/*
 * Completion callback for the token task in the change-email flow. On success it builds a
 * ChangeEmailRequest that carries the body and the task, wires its response and error listeners,
 * and queues it. The context is held only weakly.
 */
package com.norvotix.activities;

import android.content.Context;

import app.resources.ResourceIds2;

import com.norvotix.utils.AppUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.lang.ref.WeakReference;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.DefaultRetryPolicy;


/**
 * Queues the change-email request once the token task succeeds, otherwise hides progress and
 * shows an error message.
 */
public class ChangeEmailCompleteListener implements OnCompleteListener {
    public final WeakReference contextRef;
    public final String newEmail;
    public final String body;
    public final BaseAuthActivity activity;

    public ChangeEmailCompleteListener(BaseAuthActivity parentActivity, WeakReference contextRef, String newEmail, String body) {
        this.contextRef = contextRef;
        this.newEmail = newEmail;
        this.body = body;
        this.activity = parentActivity;
    }

    @Override
    public void onComplete(Task task) {
        if (task.isSuccessful()) {
            // Method 1 is Volley's POST. The server base URL comes from the "services.server.url"
            // system property and defaults to localhost.
            Request request = new ChangeEmailRequest(this,
                    1,
                    System.getProperty("services.server.url", "http://localhost:8081") + "/auth-api/Register_Auth_Action/changeEmail",
                    new ChangeEmailResponseListener(this, contextRef, newEmail),
                    new ChangeEmailErrorListener(this, contextRef),
                    body, task);

            // If the context has been collected, the request is built but never queued, and no
            // callback runs.
            if (contextRef.get() != null) {
                RequestQueue queue = AppUtils.requestQueue((Context) contextRef.get());
                // Retry policy: initial timeout 0 ms, at most one retry, backoff multiplier 1.
                request.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1f));
                queue.add(request);
            }
        } else {
            activity.hideProgress();
            AppUtils.sendFeedbackEmail((Context) contextRef.get(), activity.getResources().getString(ResourceIds2.str_sendEmailError));
        }
    }
}
