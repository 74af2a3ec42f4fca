/*
 * Holds a phone number and SMS code credential for the "phone" provider and moves it between
 * processes as a safe parcel. CREATOR reads back fields 1 and 2, which are exactly what
 * writeToParcel writes. toProto passes the two values, the provider name and a caller-supplied
 * token on to zzait, and copy returns a new object with the same strings.
 */
package auth.credential;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.internal.firebase_auth_api.zzait;

/** Credential for the phone provider carrying phoneNumber and smsCode, written to a parcel in that order from field 1. */
public class PhoneAuthCredential extends AuthCredential {
    public String phoneNumber, smsCode;

    public static final Parcelable.Creator<PhoneAuthCredential> CREATOR = new Parcelable.Creator<PhoneAuthCredential>() {
        @Override
        public PhoneAuthCredential createFromParcel(Parcel source) {
            // Gives the end position of this object, so the loop below stops at its own fields
            // even if more data follows in the parcel.
            int end = SafeParcelReader.validateObjectHeader(source);
            String phoneNumber = null;
            String smsCode = null;
            while (source.dataPosition() < end) {
                int header = SafeParcelReader.readHeader(source);
                // Fields may come in any order. A missing field leaves its value null, and for a
                // repeated id the last one wins.
                switch (SafeParcelReader.getFieldId(header)) {
                    case 1:
                        phoneNumber = SafeParcelReader.createString(source, header);
                        break;
                    case 2:
                        smsCode = SafeParcelReader.createString(source, header);
                        break;
                    default:
                        // Moves past the unknown field's payload; otherwise the loop would read
                        // that payload as the next header.
                        SafeParcelReader.skipUnknownField(source, header);
                        break;
                }
            }
            // Fails if reading did not stop exactly at the end that the header announced.
            SafeParcelReader.ensureAtEnd(source, end);
            return new PhoneAuthCredential(phoneNumber, smsCode);
        }

        @Override
        public PhoneAuthCredential[] newArray(int size) {
            return new PhoneAuthCredential[size];
        }
    };

    public PhoneAuthCredential(String phoneNumber, String smsCode) {
        this.phoneNumber = phoneNumber;
        this.smsCode = smsCode;
    }

    /** Wraps the credential's values and provider, together with the given token, into a zzait. */
    public static zzait toProto(PhoneAuthCredential credential, String jwt) {
        // Rejects a null credential before its fields are read.
        Preconditions.checkNotNull(credential);
        // Positions 1 to 3 carry the number, the code and "phone", and the token goes in position
        // 7. All other positions are null.
        return new zzait(credential.phoneNumber, credential.smsCode, credential.getProvider(), null, null, null, jwt, null, null);
    }

    @Override
    public String getProvider() {
        return "phone";
    }

    @Override
    public String getSignInMethod() {
        return "phone";
    }

    @Override
    public final AuthCredential copy() {
        return new PhoneAuthCredential(phoneNumber, smsCode);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(dest);
        // The ids must stay in step with the cases in CREATOR: 1 is the phone number and 2 is the
        // SMS code.
        SafeParcelWriter.writeString(dest, 1, this.phoneNumber, false);
        SafeParcelWriter.writeString(dest, 2, this.smsCode, false);
        SafeParcelWriter.finishObjectHeader(dest, start);
    }
}
