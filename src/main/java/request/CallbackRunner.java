package request;

import com.facebook.AccessToken;
import com.facebook.AccessTokenManager;

/**
 * Runnable that asks its owner to refresh the current access token, without a callback.
 */
public final class CallbackRunner implements Runnable {
    public final AccessTokenManager owner;

    public CallbackRunner(AccessTokenManager owner, AccessToken.AccessTokenRefreshCallback callback) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.refreshCurrentAccessToken(null);
    }
}
