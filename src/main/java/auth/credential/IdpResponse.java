/*
 * Parcelable record of an identity-provider response: user identity, contact details, two flags,
 * tokens and an integer code. Most fields are final and set once in the constructor. code has a
 * setter, and oauthToken and pendingToken are public non-final fields. writeToParcel maps the
 * fields to ids 1 through 11, which IdpResponseCreator must read back using the same numbering.
 */
package auth.credential;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public class IdpResponse
		extends AbstractSafeParcelable {
	public static final Parcelable.Creator<IdpResponse> CREATOR =
			new IdpResponseCreator();

	public final String idpId;
	public final String displayName;
	public final String email;
	public final String phoneNumber;
	public final boolean newUser;
	public final String photoUrl;
	public final boolean emailVerified;
	public final String lastName;
	public int code;
	public String oauthToken;
	public String pendingToken;

	/**
	 * The argument order matches parcel ids 1 to 11, which lets IdpResponseCreator pass its locals
	 * by position. Adding a field means updating this constructor, writeToParcel and the creator
	 * together.
	 */
	public IdpResponse(String idpId, String displayName, String email, String phoneNumber, boolean newUser, String photoUrl, boolean emailVerified, String oauthToken, int code, String pendingToken, String lastName) {
		this.idpId = idpId;
		this.displayName = displayName;
		this.email = email;
		this.phoneNumber = phoneNumber;
		this.newUser = newUser;
		this.photoUrl = photoUrl;
		this.emailVerified = emailVerified;
		this.oauthToken = oauthToken;
		this.code = code;
		this.pendingToken = pendingToken;
		this.lastName = lastName;
	}

	public boolean isEmailVerified() {
		return this.emailVerified;
	}

	public boolean isNewUser() {
		return this.newUser;
	}

	public String getPhotoUrl() {
		return this.photoUrl;
	}

	public String getPhoneNumber() {
		return this.phoneNumber;
	}

	public String getDisplayName() {
		return this.displayName;
	}

	public String getLastName() {
		return this.lastName;
	}

	public String getIdpId() {
		return this.idpId;
	}

	public final String getPendingToken() {
		return this.pendingToken;
	}

	public final int getCode() {
		return this.code;
	}

	/**
	 * code is the only field with a setter, so it can change after construction and before
	 * writeToParcel captures it.
	 */
	public final void setCode(int code) {
		this.code = code;
	}

	public final String getEmail() {
		return this.email;
	}

	public final String getOauthToken() {
		return this.oauthToken;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flag) {
		int start = SafeParcelWriter.beginObjectHeader(parcel);
		// Because writeNull is false, null strings are left out of the parcel, whereas the two
		// booleans and code are always written.
		SafeParcelWriter.writeString(parcel, 1, this.getIdpId(), false);
		SafeParcelWriter.writeString(parcel, 2, this.getDisplayName(), false);
		SafeParcelWriter.writeString(parcel, 3, this.email, false);
		SafeParcelWriter.writeString(parcel, 4, this.getPhoneNumber(), false);
		SafeParcelWriter.writeBoolean(parcel, 5, this.isNewUser());
		SafeParcelWriter.writeString(parcel, 6, this.getPhotoUrl(), false);
		SafeParcelWriter.writeBoolean(parcel, 7, this.isEmailVerified());
		SafeParcelWriter.writeString(parcel, 8, this.oauthToken, false);
		SafeParcelWriter.writeInt(parcel, 9, this.code);
		SafeParcelWriter.writeString(parcel, 10, this.pendingToken, false);
		SafeParcelWriter.writeString(parcel, 11, this.getLastName(), false);
		SafeParcelWriter.finishObjectHeader(parcel, start);
	}
}
