/*
 * Keeps a provider credential while a sign-in waits to be finished, and moves it between processes
 * as a safe parcel. The six strings use ids 1 to 6 in the same order on both sides: writeToParcel
 * writes them from an array, and CREATOR reads them into an array. toProto hands the same values
 * to zzait in a different order, together with a caller-supplied token.
 */
package auth.credential;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.internal.firebase_auth_api.zzait;

/**
 * A provider credential kept while a sign-in waits to be finished: provider id, id token, access
 * token, pending token, secret and nonce (fields 1 to 6).
 */
public class PendingCredential extends AuthCredential {
    public static final Parcelable.Creator<PendingCredential> CREATOR = new Parcelable.Creator<PendingCredential>() {
        @Override
        public PendingCredential createFromParcel(Parcel parcel) {
            int end = SafeParcelReader.validateObjectHeader(parcel);
            // Seven slots, so ids 1 to 6 index directly. Slot 0 is unused, and absent fields stay
            // null.
            String[] f = new String[7];
            while (parcel.dataPosition() < end) {
                int header = SafeParcelReader.readHeader(parcel);
                int id = SafeParcelReader.getFieldId(header);
                // For a repeated id, the last value wins. Ids outside 1 to 6 are skipped so that
                // the read position still advances.
                if (id >= 1 && id <= 6) f[id] = SafeParcelReader.createString(parcel, header);
                else SafeParcelReader.skipUnknownField(parcel, header);
            }
            SafeParcelReader.ensureAtEnd(parcel, end);
            // The constructor's argument order matches the ids: provider id, id token, access
            // token, pending token, secret, nonce.
            return new PendingCredential(f[1], f[2], f[3], f[4], f[5], f[6]);
        }

        @Override
        public PendingCredential[] newArray(int size) {
            return new PendingCredential[size];
        }
    };
    public final String providerId, idToken, accessToken, pendingToken, secret, nonce;

    public PendingCredential(String providerId, String idToken, String accessToken, String pendingToken, String secret, String nonce) {
        this.providerId = providerId;
        this.idToken = idToken;
        this.accessToken = accessToken;
        this.pendingToken = pendingToken;
        this.secret = secret;
        this.nonce = nonce;
    }

    /** Wraps the credential's tokens and provider, together with the given token, into a zzait. */
    public static zzait toProto(PendingCredential credential, String jwt) {
        Preconditions.checkNotNull(credential);
        // The order here differs from the parcel order. Position 1 is the id token, 2 the access
        // token, 3 the provider id, 4 the secret, 6 the nonce, 7 the given token and 8 the pending
        // token.
        return new zzait(credential.idToken, credential.accessToken, credential.providerId, credential.secret, null, credential.nonce, jwt, credential.pendingToken, null);
    }

    @Override
    public String getProvider() {
        // Unlike the fixed-provider credentials, both getProvider and getSignInMethod return the
        // stored provider id, which may be null.
        return providerId;
    }

    @Override
    public String getSignInMethod() {
        return providerId;
    }

    @Override
    public final AuthCredential copy() {
        return new PendingCredential(providerId, idToken, accessToken, pendingToken, secret, nonce);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(dest);
        // The position in this array sets each field id (providerId is 1, nonce is 6), so
        // reordering it breaks CREATOR's reading.
        String[] f = {providerId, idToken, accessToken, pendingToken, secret, nonce};
        for (int i = 0; i < f.length; i++) SafeParcelWriter.writeString(dest, i + 1, f[i], false);
        SafeParcelWriter.finishObjectHeader(dest, start);
    }
}
