/*
 * Describes a phone second factor and writes it to a safe parcel. Its reading side is
 * TokenCreator, which UserInfoListCreator uses for the list in field 1.
 */
package auth.credential;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/** A phone second factor: its id, display name, enrolment time and phone number (fields 1 to 4). */
public class TokenResponse extends FactorInfo {
    public static final Parcelable.Creator CREATOR = new TokenCreator();
    public final String uid, displayName, phoneNumber;
    public final long enrollmentTimestamp;

    public TokenResponse(String uid, String displayName, long enrollmentTimestamp, String phoneNumber) {
        this.uid = uid;
        this.displayName = displayName;
        this.enrollmentTimestamp = enrollmentTimestamp;
        this.phoneNumber = phoneNumber;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeString(parcel, 1, uid, false);
        SafeParcelWriter.writeString(parcel, 2, displayName, false);
        // The timestamp is always written, even when 0. The string fields are left out when null.
        SafeParcelWriter.writeLong(parcel, 3, enrollmentTimestamp);
        // The phone number comes after the timestamp, in field 4, which matches the constructor's
        // argument order.
        SafeParcelWriter.writeString(parcel, 4, phoneNumber, false);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }
}
