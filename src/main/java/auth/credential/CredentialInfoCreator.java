package auth.credential;

import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.ParcelReader;

/**
 * Reads the fields written by CredentialInfo.writeToParcel, matching them by field id.
 */
public final class CredentialInfoCreator
		implements Parcelable.Creator {
	@Override
	public final Object createFromParcel(Parcel parcel) {
		int end = ParcelReader.validateHeader(parcel);
		String credentialId = null;
		String name = null;
		String displayName = null;
		// Fields can arrive in any order; a field that never appears stays null.
		while (parcel.dataPosition() < end) {
			int header = ParcelReader.readHeader(parcel);
			switch (ParcelReader.getFieldId(header)) {
				case 1: {
					credentialId = ParcelReader.readString(parcel, header);
					continue;
				}
				case 2: {
					name = ParcelReader.readString(parcel, header);
					continue;
				}
				case 3: {
					displayName = ParcelReader.readString(parcel, header);
					continue;
				}
				default:
					break;
			}
			// Unknown ids are skipped so that a parcel with extra fields still reads.
			ParcelReader.skipField(parcel, header);
		}
		// Fails if the read position does not land exactly on the object end.
		ParcelReader.ensureAtEnd(parcel, end);
		return new CredentialInfo(credentialId, name, displayName);
	}

	@Override
	public final Object[] newArray(int size) {
		return new CredentialInfo[size];
	}
}
