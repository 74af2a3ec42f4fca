package auth.credential;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.internal.firebase_auth_api.zzair;

import safeparcel.ParcelReader;

/**
 * Field 4 is a nested parcelable read with its own creator.
 */
public final class ProviderResultCreator
		implements Parcelable.Creator {
	@Override
	public final Object createFromParcel(Parcel parcel) {
		int end = ParcelReader.validateHeader(parcel);
		// Missing fields give 0, null, or a null zzair.
		long field3 = 0L;
		String field1 = null;
		String field2 = null;
		zzair field4 = null;
		while (parcel.dataPosition() < end) {
			int header = ParcelReader.readHeader(parcel);
			int fieldId = ParcelReader.getFieldId(header);
			if (fieldId != 1) {
				if (fieldId != 2) {
					if (fieldId != 3) {
						if (fieldId != 4) {
							ParcelReader.skipField(parcel, header);
							continue;
						}
						field4 = (zzair) ParcelReader.readParcelable(parcel, header, zzair.CREATOR);
						continue;
					}
					field3 = ParcelReader.readLong(parcel, header);
					continue;
				}
				field2 = ParcelReader.readString(parcel, header);
				continue;
			}
			field1 = ParcelReader.readString(parcel, header);
		}
		// Throws if the read position does not end exactly at the object boundary.
		ParcelReader.ensureAtEnd(parcel, end);
		return new ProviderUserInfo(field1, field2, field3, field4);
	}

	@Override
	public final Object[] newArray(int size) {
		return new ProviderUserInfo[size];
	}
}
