package auth.credential;

import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.ParcelReader;

/**
 * Reads the eleven fields written by IdpResponse.writeToParcel.
 */
public final class IdpResponseCreator
		implements Parcelable.Creator {
	@Override
	public final Object createFromParcel(Parcel parcel) {
		int end = ParcelReader.validateHeader(parcel);
		// Absent fields give 0, false or null.
		int code = 0;
		String idpId = null;
		String displayName = null;
		String email = null;
		String phoneNumber = null;
		boolean newUser = false;
		String photoUrl = null;
		boolean emailVerified = false;
		String oauthToken = null;
		String pendingToken = null;
		String lastName = null;
		while (parcel.dataPosition() < end) {
			int header = ParcelReader.readHeader(parcel);
			switch (ParcelReader.getFieldId(header)) {
				case 1: {
					idpId = ParcelReader.readString(parcel, header);
					continue;
				}
				case 2: {
					displayName = ParcelReader.readString(parcel, header);
					continue;
				}
				case 3: {
					email = ParcelReader.readString(parcel, header);
					continue;
				}
				case 4: {
					phoneNumber = ParcelReader.readString(parcel, header);
					continue;
				}
				case 5: {
					newUser = ParcelReader.readBoolean(parcel, header);
					continue;
				}
				case 6: {
					photoUrl = ParcelReader.readString(parcel, header);
					continue;
				}
				case 7: {
					emailVerified = ParcelReader.readBoolean(parcel, header);
					continue;
				}
				case 8: {
					oauthToken = ParcelReader.readString(parcel, header);
					continue;
				}
				case 9: {
					code = ParcelReader.readInt(parcel, header);
					continue;
				}
				case 10: {
					pendingToken = ParcelReader.readString(parcel, header);
					continue;
				}
				case 11: {
					lastName = ParcelReader.readString(parcel, header);
					continue;
				}
				default:
					break;
			}
			// Only ids outside 1 to 11 reach this line and are skipped.
			ParcelReader.skipField(parcel, header);
		}
		ParcelReader.ensureAtEnd(parcel, end);
		// oauthToken must come before code here, matching the constructor's order rather than the
		// field ids.
		return new IdpResponse(idpId, displayName, email, phoneNumber, newUser, photoUrl, emailVerified, oauthToken, code, pendingToken, lastName);
	}

	@Override
	public final Object[] newArray(int size) {
		return new IdpResponse[size];
	}
}
