package request;

import com.facebook.AccessToken;
import com.facebook.AccessTokenManager;

/**
 * Runnable that asks its owner to refresh the current access token, passing on the given callback.
 */
public final class CallbackRunner implements Runnable {
    public final AccessTokenManager owner;
    private final AccessToken.AccessTokenRefreshCallback callback;

    public CallbackRunner(AccessTokenManager owner, AccessToken.AccessTokenRefreshCallback callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public final void run() {
        this.owner.refreshCurrentAccessToken(this.callback);
    }
}
