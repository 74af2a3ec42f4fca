/*
 * Decodes an OAuthCredential from a parcel, taking the provider id, id token, access token,
 * new-user flag and secret from ids 1, 2, 4, 5 and 6.
 */
package auth.credential;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class OAuthCredentialCreator
		implements Parcelable.Creator {
	@Override
	public final Object createFromParcel(Parcel parcel) {
		int end = SafeParcelReader.validateObjectHeader(parcel);
		// newUser defaults to false when its field is absent; the strings default to null.
		boolean newUser = false;
		String providerId = null;
		String idToken = null;
		String accessToken = null;
		String secret = null;
		while (parcel.dataPosition() < end) {
			int header = SafeParcelReader.readHeader(parcel);
			// There is no case for id 3, so a field with that id is skipped like any unknown one.
			switch (SafeParcelReader.getFieldId(header)) {
				case 1: {
					providerId = SafeParcelReader.createString(parcel, header);
					continue;
				}
				case 2: {
					idToken = SafeParcelReader.createString(parcel, header);
					continue;
				}
				case 4: {
					accessToken = SafeParcelReader.createString(parcel, header);
					continue;
				}
				case 5: {
					newUser = SafeParcelReader.readBoolean(parcel, header);
					continue;
				}
				case 6: {
					secret = SafeParcelReader.createString(parcel, header);
					continue;
				}
				default:
					break;
			}
			// Skipping moves past the field's bytes using the size in its header, which keeps the
			// next header read aligned.
			SafeParcelReader.skipUnknownField(parcel, header);
		}
		SafeParcelReader.ensureAtEnd(parcel, end);
		// The arguments follow ascending id order: 1, 2, 4, 5, then 6.
		return new OAuthCredential(providerId, idToken, accessToken, newUser, secret);
	}

	@Override
	public final Object[] newArray(int size) {
		return new OAuthCredential[size];
	}
}
