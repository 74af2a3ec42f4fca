/*
 * Reads an IdpResponse back from the SafeParcel format, mapping field ids 1 to 11 onto the
 * constructor's arguments in the order writeToParcel uses.
 */
package auth.credential;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class IdpResponseCreator
		implements Parcelable.Creator {
	@Override
	public final Object createFromParcel(Parcel parcel) {
		int end = SafeParcelReader.validateObjectHeader(parcel);
		// Defaults for fields that are absent: code is 0, both booleans are false and every string
		// is null.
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
		// Loops until the position reaches the end offset from validateObjectHeader. Each header's
		// id selects a case, and a later duplicate of an id overwrites the earlier value.
		while (parcel.dataPosition() < end) {
			int header = SafeParcelReader.readHeader(parcel);
			switch (SafeParcelReader.getFieldId(header)) {
				case 1: {
					idpId = SafeParcelReader.createString(parcel, header);
					continue;
				}
				case 2: {
					displayName = SafeParcelReader.createString(parcel, header);
					continue;
				}
				case 3: {
					email = SafeParcelReader.createString(parcel, header);
					continue;
				}
				case 4: {
					phoneNumber = SafeParcelReader.createString(parcel, header);
					continue;
				}
				case 5: {
					newUser = SafeParcelReader.readBoolean(parcel, header);
					continue;
				}
				case 6: {
					photoUrl = SafeParcelReader.createString(parcel, header);
					continue;
				}
				case 7: {
					emailVerified = SafeParcelReader.readBoolean(parcel, header);
					continue;
				}
				case 8: {
					oauthToken = SafeParcelReader.createString(parcel, header);
					continue;
				}
				case 9: {
					code = SafeParcelReader.readInt(parcel, header);
					continue;
				}
				case 10: {
					pendingToken = SafeParcelReader.createString(parcel, header);
					continue;
				}
				case 11: {
					lastName = SafeParcelReader.createString(parcel, header);
					continue;
				}
				default:
					break;
			}
			// Only the default case reaches this line; it skips the field's payload so the next
			// header read stays aligned.
			SafeParcelReader.skipUnknownField(parcel, header);
		}
		// ensureAtEnd throws if the position has not landed exactly on end.
		SafeParcelReader.ensureAtEnd(parcel, end);
		return new IdpResponse(idpId, displayName, email, phoneNumber, newUser, photoUrl, emailVerified, oauthToken, code, pendingToken, lastName);
	}

	@Override
	public final Object[] newArray(int size) {
		return new IdpResponse[size];
	}
}
