/*
 * Decodes a NameValuePair from a parcel whose string fields are id 1 for the name and id 2 for the
 * value.
 */
package auth.credential;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class NameValuePairCreator
		implements Parcelable.Creator {
	@Override
	public final Object createFromParcel(Parcel parcel) {
		int end = SafeParcelReader.validateObjectHeader(parcel);
		String name = null;
		String value = null;
		while (parcel.dataPosition() < end) {
			int header = SafeParcelReader.readHeader(parcel);
			int fieldId = SafeParcelReader.getFieldId(header);
			// These nested id checks act as a switch: id 2 sets value, any id other than 1 or 2 is
			// skipped, and id 1 falls through to set name.
			if (fieldId != 1) {
				if (fieldId != 2) {
					SafeParcelReader.skipUnknownField(parcel, header);
					continue;
				}
				value = SafeParcelReader.createString(parcel, header);
				continue;
			}
			name = SafeParcelReader.createString(parcel, header);
		}
		SafeParcelReader.ensureAtEnd(parcel, end);
		return new NameValuePair(name, value);
	}

	@Override
	public final Object[] newArray(int size) {
		return new NameValuePair[size];
	}
}
