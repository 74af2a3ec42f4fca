/*
 * Decodes a TokenResponse from a parcel: uid at id 1, displayName at id 2, a long enrollment
 * timestamp at id 3 and phoneNumber at id 4.
 */
package auth.credential;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class TokenCreator
		implements Parcelable.Creator {
	@Override
	public final Object createFromParcel(Parcel parcel) {
		int end = SafeParcelReader.validateObjectHeader(parcel);
		String uid = null;
		String displayName = null;
		// When its field is missing, the timestamp defaults to 0 and each string to null.
		long enrollmentTimestamp = 0L;
		String phoneNumber = null;
		while (parcel.dataPosition() < end) {
			int header = SafeParcelReader.readHeader(parcel);
			int fieldId = SafeParcelReader.getFieldId(header);
			// These nested checks dispatch on the id; values outside 1 to 4 are skipped without
			// stopping the read.
			if (fieldId != 1) {
				if (fieldId != 2) {
					if (fieldId != 3) {
						if (fieldId != 4) {
							SafeParcelReader.skipUnknownField(parcel, header);
							continue;
						}
						phoneNumber = SafeParcelReader.createString(parcel, header);
						continue;
					}
					enrollmentTimestamp = SafeParcelReader.readLong(parcel, header);
					continue;
				}
				displayName = SafeParcelReader.createString(parcel, header);
				continue;
			}
			uid = SafeParcelReader.createString(parcel, header);
		}
		SafeParcelReader.ensureAtEnd(parcel, end);
		return new TokenResponse(uid, displayName, enrollmentTimestamp, phoneNumber);
	}

	@Override
	public final Object[] newArray(int size) {
		return new TokenResponse[size];
	}
}
