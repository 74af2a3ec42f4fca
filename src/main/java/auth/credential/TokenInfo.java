/*
 * Abstract parcelable token record exposing the access and refresh tokens, a long expiry value,
 * the token type and a JSON form.
 */
package auth.credential;

import org.json.JSONObject;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

public abstract class TokenInfo
        extends AbstractSafeParcelable
{

    public abstract String getAccessToken();

    public abstract long getExpiresIn();

    public abstract String getRefreshToken();

    public abstract String getTokenType();

    public abstract JSONObject toJson();
}
