package auth.credential;

import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.ParcelReader;

/**
 * Reads a name from field 1 and a value from field 2.
 */
public final class NameValuePairCreator
		implements Parcelable.Creator {
	@Override
	public final Object createFromParcel(Parcel parcel) {
		int end = ParcelReader.validateHeader(parcel);
		String name = null;
		String value = null;
		while (parcel.dataPosition() < end) {
			int header = ParcelReader.readHeader(parcel);
			int fieldId = ParcelReader.getFieldId(header);
			if (fieldId != 1) {
				if (fieldId != 2) {
					// Unknown ids are skipped.
					ParcelReader.skipField(parcel, header);
					continue;
				}
				value = ParcelReader.readString(parcel, header);
				continue;
			}
			name = ParcelReader.readString(parcel, header);
		}
		// Throws if the read position does not end exactly at the object boundary; missing fields
		// stay null.
		ParcelReader.ensureAtEnd(parcel, end);
		return new NameValuePair(name, value);
	}

	@Override
	public final Object[] newArray(int size) {
		return new NameValuePair[size];
	}
}
