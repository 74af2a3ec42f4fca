/*
 * Volley string request for the revoke call: it sends the prepared JSON as a UTF-8 body with a
 * JSON content type, and authorizes with a bearer header built from the Firebase ID token held in
 * the given task.
 */
package app.store;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.GetTokenResult;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class RevokeRequest extends StringRequest {

    public final RevokeCompleteListener completeListener;
    public final Task<GetTokenResult> task;
    public final String requestBody;

    public RevokeRequest(RevokeCompleteListener completeListener, int method, String url, Response.Listener successListener, Response.ErrorListener errorListener, String requestBody, Task<GetTokenResult> task) {
        super(method, url, successListener, errorListener);
        this.requestBody = requestBody;
        this.task = task;
        this.completeListener = completeListener;
    }

    @Override
    public byte[] getBody() {
        // requestBody must be non-null; in the shown flow sendInvite builds it from a JSONObject.
        return requestBody.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        // The task must have succeeded, otherwise getResult throws; RevokeCompleteListener builds
        // this request only in its success branch.
        headers.put("Authorization", "Bearer " + task.getResult().getToken());
        return headers;
    }
}
