/*
 * Rebuilds UserMetadata from a Parcel: id 1 holds the last sign-in timestamp, id 2 the creation
 * timestamp, and any other id is skipped.
 */
package auth.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class UserMetadataCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // Both timestamps stay 0 when their field is absent from the parcel.
        long lastSignInTimestamp = 0;
        long creationTimestamp = lastSignInTimestamp;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            if (fieldId != 1) {
                if (fieldId != 2) {
                    SafeParcelReader.skipUnknownField(parcel, header);
                } else {
                    creationTimestamp = SafeParcelReader.readLong(parcel, header);
                }
            } else {
                lastSignInTimestamp = SafeParcelReader.readLong(parcel, header);
            }
        }
        // Throws if reading did not end exactly at the recorded end position.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new UserMetadata(lastSignInTimestamp, creationTimestamp);
    }

    @Override
    public final Object[] newArray(int size) {
        return new UserMetadata[size];
    }
}
