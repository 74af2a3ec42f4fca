// Stand-in for Firebase Auth: a provider credential (Google, Facebook) holding its token.
package com.google.firebase.auth;

final class ProviderCredential extends AuthCredential {
    final String provider, id, secret;

    ProviderCredential(String provider, String id, String secret) { this.provider = provider; this.id = id; this.secret = secret; }
    @Override public String getProvider() { return provider; }
    @Override public String getSignInMethod() { return provider; }
}
