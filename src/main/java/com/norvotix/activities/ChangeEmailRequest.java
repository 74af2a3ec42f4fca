/*
 * Volley string request for the change-email call. It sends the body as UTF-8 JSON and authorizes
 * it with a bearer token from the finished token task.
 */
package com.norvotix.activities;

import com.google.firebase.auth.GetTokenResult;

import com.google.android.gms.tasks.Task;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.android.volley.Response;

import com.android.volley.toolbox.StringRequest;

public class ChangeEmailRequest extends StringRequest {
    public final String body;
    public final Task task;
    public final ChangeEmailCompleteListener listener;

    public ChangeEmailRequest(ChangeEmailCompleteListener listener, int method, String url, Response.Listener<String> responseListener, Response.ErrorListener errorListener, String body, Task task) {
        super(method, url, responseListener, errorListener);
        this.body = body;
        this.task = task;
        this.listener = listener;
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        // A null body sends no request body.
        return (body == null) ? null : body.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Volley asks for headers when it performs the request. The task must have succeeded by then,
     * as it does when the request is built from the success branch. The returned map holds only
     * the Authorization header.
     */
    @Override
    public Map getHeaders() {
        Map params = new HashMap();
        params.put("Authorization", "Bearer " + ((GetTokenResult) task.getResult()).getToken());
        return params;
    }
}
