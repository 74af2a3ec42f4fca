/*
 * Holds the immutable result of a provider sign-in and writes it to a safe parcel. Reading it back
 * is left to OAuthCredentialCreator, which has to use the same field ids.
 */
package auth.credential;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/** The result of a provider sign-in: provider id, id token, access token, new-user flag and secret (fields 1, 2, 4, 5, 6). */
public class OAuthCredential extends AbstractSafeParcelable {
    public static final Parcelable.Creator CREATOR = new OAuthCredentialCreator();
    public final String providerId, idToken, accessToken, secret;
    public final boolean newUser;

    public OAuthCredential(String providerId, String idToken, String accessToken, boolean newUser, String secret) {
        this.providerId = providerId;
        this.idToken = idToken;
        this.accessToken = accessToken;
        this.newUser = newUser;
        this.secret = secret;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // beginObjectHeader reserves the header and finishObjectHeader fills in the length, so
        // every field write must sit between the two calls.
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeString(parcel, 1, providerId, false);
        SafeParcelWriter.writeString(parcel, 2, idToken, false);
        // No field 3 is written here, so the ids go 1, 2, 4, 5, 6, and a reader has to match each
        // field by id, not by position.
        SafeParcelWriter.writeString(parcel, 4, accessToken, false);
        SafeParcelWriter.writeBoolean(parcel, 5, newUser);
        // With false, a null string produces no field at all, so the reader leaves that value at
        // its default.
        SafeParcelWriter.writeString(parcel, 6, secret, false);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }
}
