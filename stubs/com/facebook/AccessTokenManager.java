// Stand-in for the Facebook SDK: AccessTokenManager; without the Facebook service a token refresh always fails.
package com.facebook;

public final class AccessTokenManager {
    private static final AccessTokenManager INSTANCE = new AccessTokenManager();
    private AccessToken current;

    public static AccessTokenManager getInstance() { return INSTANCE; }

    public AccessToken getCurrentAccessToken() { return current; }

    public void refreshCurrentAccessToken(AccessToken.AccessTokenRefreshCallback callback) {
        if (callback != null) callback.OnTokenRefreshFailed(new FacebookException(current == null ? "No current access token to refresh" : "Facebook is not available on this device"));
    }
}
