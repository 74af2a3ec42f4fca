// Stand-in for Cloud Functions for Firebase: HttpsCallableResult, the data a function answered.
package com.google.firebase.functions;

public class HttpsCallableResult {
    private final Object data;

    HttpsCallableResult(Object data) { this.data = data; }

    public Object getData() { return data; }
}
