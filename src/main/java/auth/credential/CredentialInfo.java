/*
 * Converts credential entries between single JSON objects, a zzaj built from a JSON array, and the
 * SafeParcel wire format. JSON and the parcel carry the same three fields. CredentialInfoCreator
 * reads back the field ids 1 to 3 that writeToParcel writes, so the ids must stay in step between
 * the two classes.
 */
package auth.credential;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.internal.firebase_auth_api.zzaj;
import com.google.android.gms.internal.firebase_auth_api.zzam;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/** A credential entry with an id, a name and a display name, convertible to and from JSON. */
public final class CredentialInfo
		extends AbstractSafeParcelable {

	public static final Parcelable.Creator<CredentialInfo> CREATOR =
			new CredentialInfoCreator();

	public final String credentialId;
	public final String name;
	public final String displayName;

	public CredentialInfo(String credentialId, String name, String displayName) {
		this.credentialId = credentialId;
		this.name = name;
		this.displayName = displayName;
	}

	/**
	 * getString throws JSONException when any of the three keys is missing, so a partial object is
	 * rejected rather than filled with null.
	 */
	public static final CredentialInfo fromJson(JSONObject jsonObject) throws JSONException {
		return new CredentialInfo(
				jsonObject.getString("credentialId"),
				jsonObject.getString("name"),
				jsonObject.getString("displayName"));
	}

	public static zzaj fromJsonArray(JSONArray jsonArray)
			throws JSONException {
		// A null or zero-length array returns zzaj.zza over an empty list and never reaches the
		// builder.
		if (jsonArray == null || jsonArray.length() == 0) {
			return zzaj.zza(new ArrayList<CredentialInfo>());
		}
		// Each element must be a JSON object with all three keys; one bad element aborts the whole
		// conversion with JSONException, and nothing is returned.
		zzam builder = zzaj.zzg();
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			builder.zza(
					new CredentialInfo(
							jsonObject.getString("credentialId"),
							jsonObject.getString("name"),
							jsonObject.getString("displayName")));
		}
		return builder.zza();
	}

	public static final JSONObject toJson(CredentialInfo credentialInfo) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		// These keys mirror the ones fromJson reads, so toJson followed by fromJson round-trips an
		// entry whose fields are non-null.
		jsonObject.put("credentialId", credentialInfo.credentialId);
		jsonObject.put("name", credentialInfo.name);
		jsonObject.put("displayName", credentialInfo.displayName);
		return jsonObject;
	}

	@Override
	public final void writeToParcel(Parcel parcel, int flags) {
		// Ids 1, 2 and 3 must match the cases in CredentialInfoCreator. Because writeNull is
		// false, a null string is left out of the parcel, and the creator then leaves that field
		// null.
		int start = SafeParcelWriter.beginObjectHeader(parcel);
		SafeParcelWriter.writeString(parcel, 1, this.credentialId, false);
		SafeParcelWriter.writeString(parcel, 2, this.name, false);
		SafeParcelWriter.writeString(parcel, 3, this.displayName, false);
		SafeParcelWriter.finishObjectHeader(parcel, start);
	}
}
