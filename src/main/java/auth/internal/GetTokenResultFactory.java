/*
 * Wraps a token string and its decoded claims in an AuthTokenResult, using an empty claims map
 * when JsonParser throws zzaag.
 */
package auth.internal;

import auth.credential.AuthTokenResult;

import com.google.android.gms.internal.firebase_auth_api.zzaag;

import java.util.HashMap;
import java.util.Map;

import com.google.android.gms.common.logging.Logger;

public abstract class GetTokenResultFactory {

    public static final Logger logger = new Logger("GetTokenResultFactory");

    public static AuthTokenResult createTokenResult(String token) {
        Map hashMap;
        try {
            // Only zzaag is caught. The exception checkNotEmpty raises for a null or empty token
            // propagates to the caller.
            hashMap = JsonParser.decodeTokenClaims(token);
        } catch (zzaag e) {
            logger.e("Error parsing token claims", e);
            hashMap = new HashMap();
        }
        return new AuthTokenResult(token, hashMap);
    }
}
