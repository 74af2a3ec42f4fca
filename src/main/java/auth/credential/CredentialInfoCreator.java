/*
 * Rebuilds a CredentialInfo from the parcel layout that CredentialInfo.writeToParcel produces,
 * reading string field ids 1 to 3.
 */
package auth.credential;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class CredentialInfoCreator
		implements Parcelable.Creator {
	@Override
	public final Object createFromParcel(Parcel parcel) {
		int end = SafeParcelReader.validateObjectHeader(parcel);
		String credentialId = null;
		String name = null;
		String displayName = null;
		// Fields may arrive in any order, because each header's id picks the target. A field that
		// is absent from the parcel stays null.
		while (parcel.dataPosition() < end) {
			int header = SafeParcelReader.readHeader(parcel);
			switch (SafeParcelReader.getFieldId(header)) {
				case 1: {
					credentialId = SafeParcelReader.createString(parcel, header);
					continue;
				}
				case 2: {
					name = SafeParcelReader.createString(parcel, header);
					continue;
				}
				case 3: {
					displayName = SafeParcelReader.createString(parcel, header);
					continue;
				}
				default:
					break;
			}
			// Only the default case reaches this line; unrecognized ids are skipped, so extra
			// fields do not stop parsing.
			SafeParcelReader.skipUnknownField(parcel, header);
		}
		SafeParcelReader.ensureAtEnd(parcel, end);
		return new CredentialInfo(credentialId, name, displayName);
	}

	@Override
	public final Object[] newArray(int size) {
		return new CredentialInfo[size];
	}
}
