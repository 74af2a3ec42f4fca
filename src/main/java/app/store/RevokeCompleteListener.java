/*
 * Second step of a member revoke: receives the refreshed Firebase ID token that sendInvite
 * requested and posts the prepared JSON body to the revoke endpoint. It wires a RevokeRequest to a
 * success and an error listener that share the loading dialog and context it was given, and
 * exposes the fragment to those listeners.
 */
package app.store;

import android.content.Context;

import androidx.annotation.NonNull;

import app.dialog.LoadingDialog2;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.GetTokenResult;

public class RevokeCompleteListener implements OnCompleteListener<GetTokenResult> {

    public final String requestBody;
    public final LoadingDialog2 loadingDialog;
    public final Context context;
    public final String email;
    public final FamilySharingFragment fragment;

    public RevokeCompleteListener(FamilySharingFragment fragment, LoadingDialog2 loadingDialog, Context context, String email, String requestBody) {
        this.loadingDialog = loadingDialog;
        this.context = context;
        this.email = email;
        this.requestBody = requestBody;
        this.fragment = fragment;
    }

    @Override
    public void onComplete(@NonNull Task<GetTokenResult> task) {
        // If no token is obtained, the loading dialog is dismissed and no request is sent.
        if (task.isSuccessful()) {
            String url = System.getProperty("services.server.url", "http://localhost:8081") + "/functions/family_sharing_purchase/revoke";
            Request jsonRequest = new RevokeRequest(this, Request.Method.POST, url,
                    new RevokeSuccessListener(this, loadingDialog, context, email),
                    new RevokeErrorListener(this, loadingDialog, context),
                    requestBody, task);
            // Unlike the member fetch, this request goes on the queue from AppUtils.requestQueue,
            // which the fragment's onDestroy does not stop.
            RequestQueue queue = com.norvotix.utils.AppUtils.requestQueue(context);
            jsonRequest.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            queue.add(jsonRequest);
        } else {
            loadingDialog.dismiss();
        }
    }
}
