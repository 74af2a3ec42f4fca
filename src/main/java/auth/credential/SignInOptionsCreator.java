/*
 * Builds SignInOptions from a parcel: the url and packageName strings at ids 2 and 3, then two
 * boolean flags at ids 4 and 5.
 */
package auth.credential;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class SignInOptionsCreator
		implements Parcelable.Creator {
	@Override
	public final Object createFromParcel(Parcel parcel) {
		int end = SafeParcelReader.validateObjectHeader(parcel);
		String url = null;
		String packageName = null;
		// When their fields are absent, both flags default to false and both strings to null.
		boolean installIfNotAvailable = false;
		boolean handleCodeInApp = false;
		while (parcel.dataPosition() < end) {
			int header = SafeParcelReader.readHeader(parcel);
			int fieldId = SafeParcelReader.getFieldId(header);
			// Id 1 has no branch here, so it falls through to the skip along with any unknown id;
			// only ids 2 to 5 are read.
			if (fieldId != 2) {
				if (fieldId != 3) {
					if (fieldId != 4) {
						if (fieldId != 5) {
							SafeParcelReader.skipUnknownField(parcel, header);
							continue;
						}
						handleCodeInApp = SafeParcelReader.readBoolean(parcel, header);
						continue;
					}
					installIfNotAvailable = SafeParcelReader.readBoolean(parcel, header);
					continue;
				}
				packageName = SafeParcelReader.createString(parcel, header);
				continue;
			}
			url = SafeParcelReader.createString(parcel, header);
		}
		SafeParcelReader.ensureAtEnd(parcel, end);
		return new SignInOptions(url, packageName, installIfNotAvailable, handleCodeInApp);
	}

	@Override
	public final Object[] newArray(int size) {
		return new SignInOptions[size];
	}
}
