package auth.credential;

import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.ParcelReader;

/**
 * Reads only field 1 into a SingleValueHolder and skips every other id.
 */
public final class SingleFieldCreator
		implements Parcelable.Creator {
	@Override
	public final Object createFromParcel(Parcel parcel) {
		int end = ParcelReader.validateHeader(parcel);
		String value = null;
		while (parcel.dataPosition() < end) {
			int header = ParcelReader.readHeader(parcel);
			if (ParcelReader.getFieldId(header) != 1) {
				ParcelReader.skipField(parcel, header);
				continue;
			}
			// If field 1 appears more than once, the last value is kept.
			value = ParcelReader.readString(parcel, header);
		}
		ParcelReader.ensureAtEnd(parcel, end);
		return new SingleValueHolder(value);
	}

	@Override
	public final Object[] newArray(int size) {
		return new SingleValueHolder[size];
	}
}
