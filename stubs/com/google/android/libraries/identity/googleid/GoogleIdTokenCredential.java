// Stand-in for the Google ID library: a Google ID token read from a credential's data.
package com.google.android.libraries.identity.googleid;

import android.os.Bundle;

public class GoogleIdTokenCredential {
    public static final String TYPE_GOOGLE_ID_TOKEN_CREDENTIAL = "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL";
    private final String idToken;

    GoogleIdTokenCredential(String idToken) {
        this.idToken = idToken;
    }

    public static GoogleIdTokenCredential createFrom(Bundle data) {
        return new GoogleIdTokenCredential(data.getString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID_TOKEN"));
    }

    public String getIdToken() {
        return idToken;
    }
}
