/*
 * Rebuilds a UserInfoList from a safe parcel. It reads field 1 as a typed list of phone factors
 * through TokenResponse.CREATOR and field 2 as a typed list of app factors through
 * ProviderUserInfo.CREATOR, and skips any other id.
 */
package auth.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import auth.credential.ProviderUserInfo;
import auth.credential.TokenResponse;

/** Reads a UserInfoList: the phone factors (field 1) and the app factors (field 2). */
public final class UserInfoListCreator implements Parcelable.Creator<UserInfoList> {
    @Override
    public UserInfoList createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // Either list stays null when its field is absent, so UserInfoList may receive null
        // instead of an empty list.
        java.util.List phone = null, app = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int id = SafeParcelReader.getFieldId(header);
            // Each list is read with the element type's own creator, so the element ids are
            // decided by TokenResponse and ProviderUserInfo.
            if (id == 1) phone = SafeParcelReader.createTypedList(parcel, header, TokenResponse.CREATOR);
            else if (id == 2) app = SafeParcelReader.createTypedList(parcel, header, ProviderUserInfo.CREATOR);
            else SafeParcelReader.skipUnknownField(parcel, header);
        }
        // Fails if reading did not stop exactly at the end that the header announced.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new UserInfoList(phone, app);
    }

    @Override
    public UserInfoList[] newArray(int size) {
        return new UserInfoList[size];
    }
}
