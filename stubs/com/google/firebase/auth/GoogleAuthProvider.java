// Stand-in for Firebase Auth: GoogleAuthProvider, Google credentials (the service can't be had here, so sign-in with them fails).
package com.google.firebase.auth;

public class GoogleAuthProvider {
    public static final String PROVIDER_ID = "google.com";
    public static AuthCredential getCredential(String idToken, String accessToken) { return new ProviderCredential(PROVIDER_ID, idToken, accessToken); }
}
