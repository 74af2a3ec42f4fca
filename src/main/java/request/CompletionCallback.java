/*
 * Binds a batch task, session, callback, cancellation flag, three request sets and a parent
 * request. When a response arrives, it hands all of them together with the response to the static
 * c_2.d.
 */
package request;

import com.facebook.a_2;
import com.facebook.c_2;
import com.facebook.j_2;

import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public final class CompletionCallback implements j_2.a_2 {

    public final c_2.d_2 batchTask;
    public final a_2 session;
    public final a_2.a_3 callback;
    /**
     * Kept by reference, like the three sets, so every holder of the same flag and sets shares one
     * object with this callback.
     */
    public final AtomicBoolean cancelled;
    public final Set pendingRequests;
    public final Set successes;
    public final Set failures;
    public final c_2 parentRequest;

    public CompletionCallback(c_2.d_2 batchTask, a_2 session, a_2.a_3 callback, AtomicBoolean cancelled, Set pendingRequests, Set successes, Set failures, c_2 parentRequest) {
        this.batchTask = batchTask;
        this.session = session;
        this.callback = callback;
        this.cancelled = cancelled;
        this.pendingRequests = pendingRequests;
        this.successes = successes;
        this.failures = failures;
        this.parentRequest = parentRequest;
    }

    @Override
    public final void a(j_2 response) {
        // The callback given to the constructor is passed on with the response.
        c_2.d(this.batchTask, this.session, this.callback, this.cancelled, this.pendingRequests, this.successes, this.failures, this.parentRequest, response);
    }
}
