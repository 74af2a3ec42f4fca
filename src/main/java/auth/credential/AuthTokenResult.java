package auth.credential;

import com.google.firebase.auth.GetTokenResult;

import java.util.Map;

/**
 * An ID token with its decoded claims, as the auth internals build it.
 */
public class AuthTokenResult extends GetTokenResult {
    public AuthTokenResult(String token, Map<String, Object> claims) {
        super(token, claims);
    }
}
