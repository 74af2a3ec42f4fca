/*
 * Holds one provider's view of a user and exposes it through the UserInfo getters. It also moves
 * between processes as a safe parcel: writeToParcel writes six strings from an array with ids 1 to
 * 6 and the flag as id 7, and CREATOR reads them back by the same ids. The photo is stored as a
 * string and turned into a Uri only when it is asked for.
 */
package auth.internal;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.firebase.auth.UserInfo;

/**
 * A user's profile at one provider ("firebase" for the account itself): uid, provider id, name,
 * photo URL, e-mail, phone number (fields 1 to 6) and the verified flag (7).
 */
public class FirebaseUserInfo extends AbstractSafeParcelable implements UserInfo {
    public static final Parcelable.Creator<FirebaseUserInfo> CREATOR = new Parcelable.Creator<FirebaseUserInfo>() {
        @Override
        public FirebaseUserInfo createFromParcel(Parcel parcel) {
            int end = SafeParcelReader.validateObjectHeader(parcel);
            // Seven slots, so ids 1 to 6 index directly. Slot 0 is unused, and a missing field
            // stays null.
            String[] f = new String[7];
            // The flag stays false when field 7 is absent from the parcel.
            boolean verified = false;
            while (parcel.dataPosition() < end) {
                int header = SafeParcelReader.readHeader(parcel);
                int id = SafeParcelReader.getFieldId(header);
                if (id >= 1 && id <= 6) f[id] = SafeParcelReader.createString(parcel, header);
                else if (id == 7) verified = SafeParcelReader.readBoolean(parcel, header);
                else SafeParcelReader.skipUnknownField(parcel, header);
            }
            // Fails if reading did not stop exactly at the object end from the header.
            SafeParcelReader.ensureAtEnd(parcel, end);
            // The constructor's argument order is the id order: uid, provider id, name, photo URL,
            // e-mail, phone number.
            return new FirebaseUserInfo(f[1], f[2], f[3], f[4], f[5], f[6], verified);
        }

        @Override
        public FirebaseUserInfo[] newArray(int size) {
            return new FirebaseUserInfo[size];
        }
    };
    public final String uid, providerId, displayName, photoUrl, email, phoneNumber;
    public final boolean emailVerified;

    public FirebaseUserInfo(String uid, String providerId, String displayName, String photoUrl, String email, String phoneNumber, boolean emailVerified) {
        this.uid = uid;
        this.providerId = providerId;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
        this.email = email;
        this.phoneNumber = phoneNumber;
        this.emailVerified = emailVerified;
    }

    @Override public String getUid() { return uid; }
    @Override public String getProviderId() { return providerId; }
    @Override public String getDisplayName() { return displayName; }
    @Override public String getEmail() { return email; }
    @Override public String getPhoneNumber() { return phoneNumber; }
    @Override public boolean isEmailVerified() { return emailVerified; }

    public Uri getPhotoUri() {
        // A null or empty URL gives null, so callers get either no photo or a parsed Uri. For
        // example, "" gives null.
        return TextUtils.isEmpty(photoUrl) ? null : Uri.parse(photoUrl);
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        // The position in this array sets each field id, so reordering it breaks CREATOR's
        // reading.
        String[] f = {uid, providerId, displayName, photoUrl, email, phoneNumber};
        for (int i = 0; i < f.length; i++) SafeParcelWriter.writeString(parcel, i + 1, f[i], false);
        // The flag is a primitive, so it is always written as field 7, even when false.
        SafeParcelWriter.writeBoolean(parcel, 7, emailVerified);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }
}
