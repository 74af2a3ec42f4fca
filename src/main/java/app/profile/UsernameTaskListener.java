/*
 * Runs when the Firebase ID token task completes and, only if the task succeeded, posts the
 * username JSON to the change_username endpoint. The completed task is passed into
 * AuthJsonRequest, which reads the token from it for the Authorization header. The response and
 * error listeners receive this listener so they can reach the dialog.
 */
package app.profile;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;


import android.content.Context;

public class UsernameTaskListener implements OnCompleteListener {

    public final String finalName;
    public final String finalJsonString;
    public final EditNameDialog dialog;


    public UsernameTaskListener(EditNameDialog dialog, String name, String jsonString) {

        this.finalName = name;
        this.finalJsonString = jsonString;

        this.dialog = dialog;
    }

    @Override
    public void onComplete(final Task task) {
        if (task.isSuccessful()) {

            // Method 1 is Volley's POST. The base URL comes from the services.server.url system
            // property, with a local default.
            AuthJsonRequest jsonReq = new AuthJsonRequest(this, 1, System.getProperty("services.server.url", "http://localhost:8081") + "/username-service/change_username", new UsernameResponseListener(this, finalName), new UsernameErrorListener(this), finalJsonString, task);

            RequestQueue queue = com.norvotix.utils.AppUtils.requestQueue(EditNameDialog.getContext(dialog));

            // Initial timeout 0, at most one retry, backoff multiplier 1.0.
            jsonReq.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0F));

            queue.add(jsonReq);
        }
    }

}
