// Stand-in for Cloud Functions for Firebase: calls go to the app's local function handlers (cloud.CloudFunctions).
package com.google.firebase.functions;

public class FirebaseFunctions {
    private static final FirebaseFunctions INSTANCE = new FirebaseFunctions();

    public static FirebaseFunctions getInstance() { return INSTANCE; }

    public HttpsCallableReference getHttpsCallable(String name) { return new HttpsCallableReference(name); }
}
