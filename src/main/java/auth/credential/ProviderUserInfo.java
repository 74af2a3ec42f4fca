/*
 * Describes an authenticator-app second factor and writes it to a safe parcel. Its reading side is
 * ProviderResultCreator, which UserInfoListCreator uses for the list in field 2.
 */
package auth.credential;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.internal.firebase_auth_api.zzair;

/** An authenticator-app second factor: its id, display name, enrolment time and app info (fields 1 to 4). */
public class ProviderUserInfo extends FactorInfo {
    public static final Parcelable.Creator CREATOR = new ProviderResultCreator();
    public final String uid, displayName;
    public final long enrollmentTimestamp;
    public final zzair appInfo;

    public ProviderUserInfo(String uid, String displayName, long enrollmentTimestamp, zzair appInfo) {
        this.uid = uid;
        this.displayName = displayName;
        this.enrollmentTimestamp = enrollmentTimestamp;
        this.appInfo = appInfo;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeString(parcel, 1, uid, false);
        SafeParcelWriter.writeString(parcel, 2, displayName, false);
        // The timestamp is a primitive, so it is written even when it is 0. Only the nullable
        // fields can be left out.
        SafeParcelWriter.writeLong(parcel, 3, enrollmentTimestamp);
        // Writes appInfo as a nested parcelable, passing the same flags on. With false, a null
        // appInfo writes no field 4 at all.
        SafeParcelWriter.writeParcelable(parcel, 4, appInfo, flags, false);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }
}
