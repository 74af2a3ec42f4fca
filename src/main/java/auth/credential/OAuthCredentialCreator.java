package auth.credential;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Field id 3 has no case, so it is skipped like any other unknown id.
 */
public final class OAuthCredentialCreator
		implements Parcelable.Creator {
	@Override
	public final Object createFromParcel(Parcel parcel) {
		int end = SafeParcelReader.validateObjectHeader(parcel);
		// field5 defaults to false when its field is absent; the strings default to null.
		boolean field5 = false;
		String field1 = null;
		String field2 = null;
		String field4 = null;
		String field6 = null;
		while (parcel.dataPosition() < end) {
			int header = SafeParcelReader.readHeader(parcel);
			switch (SafeParcelReader.getFieldId(header)) {
				case 1: {
					field1 = SafeParcelReader.createString(parcel, header);
					continue;
				}
				case 2: {
					field2 = SafeParcelReader.createString(parcel, header);
					continue;
				}
				case 4: {
					field4 = SafeParcelReader.createString(parcel, header);
					continue;
				}
				case 5: {
					field5 = SafeParcelReader.readBoolean(parcel, header);
					continue;
				}
				case 6: {
					field6 = SafeParcelReader.createString(parcel, header);
					continue;
				}
				default:
					break;
			}
			SafeParcelReader.skipUnknownField(parcel, header);
		}
		SafeParcelReader.ensureAtEnd(parcel, end);
		// Arguments are passed in field-id order 1, 2, 4, 5, 6.
		return new OAuthCredential(field1, field2, field4, field5, field6);
	}

	@Override
	public final Object[] newArray(int size) {
		return new OAuthCredential[size];
	}
}
