/*
 * Volley string request that sends a JSON body and authorizes itself with a Firebase ID token
 * taken from a token task. getBody encodes the body as UTF-8 to match the declared content type.
 * getHeaders reads the token from the task each time headers are built, so the task must already
 * have completed successfully when the request is queued, which UsernameTaskListener checks first.
 */
package app.profile;

import com.google.firebase.auth.GetTokenResult;

import com.google.android.gms.tasks.Task;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.android.volley.Response;

import com.android.volley.toolbox.StringRequest;

public class AuthJsonRequest extends StringRequest {

    public final String body;
    public final Task task;
    public final UsernameTaskListener taskListener;


    public AuthJsonRequest(UsernameTaskListener usernameTaskListener, int method, String url, Response.Listener listener, Response.ErrorListener errorListener, String body, Task task) {
        super(method, url, listener, errorListener);

        this.taskListener = usernameTaskListener;
        this.body = body;
        this.task = task;
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        // A null body sends no payload.
        if (body == null) {
            return null;
        }
        return body.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public Map getHeaders() {
        Map headers = new HashMap();
        // The header value is the word Bearer, a space, then the ID token from the completed task.
        headers.put("Authorization", "Bearer " + ((GetTokenResult) this.task.getResult()).getToken());
        return headers;
    }

}
