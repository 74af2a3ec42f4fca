package app.profile;

import auth.credential.z_2;

import com.google.android.gms.tasks.Task;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import p5.o_2;

import q5.k_2;

/**
 * Request that posts the JSON body with a bearer token taken from the completed task.
 */
public class AuthJsonRequest extends k_2 {

    public final String body;
    public final Task task;
    public final UsernameTaskListener taskListener;


    public AuthJsonRequest(UsernameTaskListener usernameTaskListener, int method, String url, o_2.b_2 listener, o_2.a_2 errorListener, String body, Task task) {
        super(method, url, listener, errorListener);

        this.taskListener = usernameTaskListener;
        this.body = body;
        this.task = task;
    }

    @Override
    public String o() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] n() {
        // A null body sends no bytes. Otherwise the body is encoded as UTF-8, which matches the
        // declared charset.
        if (body == null) {
            return null;
        }
        return body.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public Map t() {
        Map headers = new HashMap();
        // getResult is only valid on a successful task. This request is only built after that
        // check.
        headers.put("Authorization", "Bearer " + ((z_2) this.task.getResult()).c());
        return headers;
    }

}
