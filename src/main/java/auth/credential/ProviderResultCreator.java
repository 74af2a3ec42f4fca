/*
 * Decodes a ProviderUserInfo from a parcel: the strings uid and displayName at ids 1 and 2, a long
 * timestamp at id 3 and a nested zzair at id 4.
 */
package auth.credential;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.internal.firebase_auth_api.zzair;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ProviderResultCreator
		implements Parcelable.Creator {
	@Override
	public final Object createFromParcel(Parcel parcel) {
		int end = SafeParcelReader.validateObjectHeader(parcel);
		// When fields are absent, the timestamp stays 0, and the strings and the zzair stay null.
		long enrollmentTimestamp = 0L;
		String uid = null;
		String displayName = null;
		zzair appInfo = null;
		while (parcel.dataPosition() < end) {
			int header = SafeParcelReader.readHeader(parcel);
			int fieldId = SafeParcelReader.getFieldId(header);
			// These chained inequality tests act as a switch over ids 1 to 4; any other id is
			// skipped.
			if (fieldId != 1) {
				if (fieldId != 2) {
					if (fieldId != 3) {
						if (fieldId != 4) {
							SafeParcelReader.skipUnknownField(parcel, header);
							continue;
						}
						// The nested object is rebuilt by zzair.CREATOR from its own section of
						// the parcel, which has its own header.
						appInfo = (zzair) SafeParcelReader.createParcelable(parcel, header, zzair.CREATOR);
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
		return new ProviderUserInfo(uid, displayName, enrollmentTimestamp, appInfo);
	}

	@Override
	public final Object[] newArray(int size) {
		return new ProviderUserInfo[size];
	}
}
