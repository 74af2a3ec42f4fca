package auth.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class UserMetadataCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int validate = SafeParcelReader.validateObjectHeader(parcel);
        // Both timestamps default to 0 when their field is missing from the parcel.
        long lastSignInTimestamp = 0;
        long creationTimestamp = lastSignInTimestamp;
        while (parcel.dataPosition() < validate) {
            int header = SafeParcelReader.readHeader(parcel);
            int w = SafeParcelReader.getFieldId(header);
            // Field 1 is the last sign-in time and field 2 the creation time, matching
            // UserMetadata.writeToParcel. Any other id is skipped.
            if (w != 1) {
                if (w != 2) {
                    SafeParcelReader.skipUnknownField(parcel, header);
                } else {
                    creationTimestamp = SafeParcelReader.readLong(parcel, header);
                }
            } else {
                lastSignInTimestamp = SafeParcelReader.readLong(parcel, header);
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, validate);
        return new UserMetadata(lastSignInTimestamp, creationTimestamp);
    }

    @Override
    public final Object[] newArray(int i) {
        return new UserMetadata[i];
    }
}
