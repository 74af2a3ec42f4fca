// Stand-in for the Facebook SDK: AccessToken; Facebook login can't be had here, so no token is ever current.
package com.facebook;

public final class AccessToken {
    private final String token;

    public AccessToken(String token) { this.token = token; }

    public String getToken() { return token; }

    public interface AccessTokenRefreshCallback {
        void OnTokenRefreshed(AccessToken accessToken);
        void OnTokenRefreshFailed(FacebookException exception);
    }
}
