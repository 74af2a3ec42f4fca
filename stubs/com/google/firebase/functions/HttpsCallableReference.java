// Stand-in for Cloud Functions for Firebase: HttpsCallableReference, one named function run by the local handlers.
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class HttpsCallableReference {
    private final String name;

    HttpsCallableReference(String name) { this.name = name; }

    public Task<HttpsCallableResult> call(Object data) {
        TaskCompletionSource<HttpsCallableResult> source = new TaskCompletionSource<>();
        cloud.CloudFunctions.getInstance().getHttpsCallable(name).call(data).addOnCompleteListener(t -> {
            // A failure passes on the handler's own exception unchanged, while Firebase reports a
            // FirebaseFunctionsException.
            if (t.isSuccessful()) source.setResult(new HttpsCallableResult(t.getResult().getData()));
            else source.setException(t.getException());
        });
        return source.getTask();
    }
}
