/*
 * Holds an e-mail and password credential for the "password" provider and moves it between
 * processes as a safe parcel. CREATOR reads back fields 1 and 2, which are exactly the fields
 * writeToParcel writes. toProto passes the same two values, the provider name and a
 * caller-supplied token on to zzait, and copy returns a new object with the same two strings.
 */
package auth.credential;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.internal.firebase_auth_api.zzait;

/** Credential for the password provider carrying email and password, written to a parcel in that order from field 1. */
public class PasswordCredential extends AuthCredential {
    public String email, password;

    /**
     * Accepts the fields in any order. A field that is missing leaves its value null, and for a
     * repeated id the last one wins.
     */
    public static final Parcelable.Creator<PasswordCredential> CREATOR = new Parcelable.Creator<PasswordCredential>() {
        @Override
        public PasswordCredential createFromParcel(Parcel source) {
            int end = SafeParcelReader.validateObjectHeader(source);
            String email = null, password = null;
            while (source.dataPosition() < end) {
                int header = SafeParcelReader.readHeader(source);
                switch (SafeParcelReader.getFieldId(header)) {
                    case 1:
                        email = SafeParcelReader.createString(source, header);
                        break;
                    case 2:
                        password = SafeParcelReader.createString(source, header);
                        break;
                    default:
                        // Skipping moves the read position past the unknown field's payload;
                        // without it, the next pass would read that payload as a header.
                        SafeParcelReader.skipUnknownField(source, header);
                }
            }
            // Fails if reading did not stop exactly at the object end from the header.
            SafeParcelReader.ensureAtEnd(source, end);
            return new PasswordCredential(email, password);
        }

        @Override
        public PasswordCredential[] newArray(int size) {
            return new PasswordCredential[size];
        }
    };

    public PasswordCredential(String email, String password) {
        this.email = email;
        this.password = password;
    }

    /** Wraps the credential's values and provider, together with the given token, into a zzait. */
    public static zzait toProto(PasswordCredential credential, String jwt) {
        // Rejects a null credential before any of its fields is read.
        Preconditions.checkNotNull(credential);
        // Positions 1 to 3 carry the e-mail, the password and "password", and the token goes in
        // position 7. All other positions are null.
        return new zzait(credential.email, credential.password, credential.getProvider(), null, null, null, jwt, null, null);
    }

    @Override
    public String getProvider() {
        return "password";
    }

    @Override
    public String getSignInMethod() {
        return "password";
    }

    @Override
    public final AuthCredential copy() {
        // The copy shares the same String references, which is harmless because strings cannot be
        // changed.
        return new PasswordCredential(email, password);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(dest);
        // The field ids here must match the cases in CREATOR: 1 is the e-mail and 2 is the
        // password.
        SafeParcelWriter.writeString(dest, 1, this.email, false);
        SafeParcelWriter.writeString(dest, 2, this.password, false);
        SafeParcelWriter.finishObjectHeader(dest, start);
    }
}
