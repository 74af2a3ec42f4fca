// Stand-in for Firebase Auth: FacebookAuthProvider, Facebook credentials (the service can't be had here, so sign-in with them fails).
package com.google.firebase.auth;

public class FacebookAuthProvider {
    public static final String PROVIDER_ID = "facebook.com";
    public static AuthCredential getCredential(String accessToken) { return new ProviderCredential(PROVIDER_ID, accessToken, null); }
}
