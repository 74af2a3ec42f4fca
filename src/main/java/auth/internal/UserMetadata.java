/*
 * Holds a user's last sign-in and creation timestamps as longs and moves them to and from JSON and
 * Parcels. The JSON keys are shared by toJson and fromJson. The parcel ids, 1 for last sign-in and
 * 2 for creation, are shared by writeToParcel and UserMetadataCreator.
 */
package auth.internal;

import android.os.Parcel;
import android.os.Parcelable;

import auth.credential.UserMetadataProvider;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class UserMetadata implements UserMetadataProvider {
    public static final Parcelable.Creator<UserMetadata> CREATOR = new UserMetadataCreator();
    public long creationTimestamp;
    public long lastSignInTimestamp;

    /**
     * The arguments are last sign-in first, then creation, the reverse of the field declaration
     * order.
     */
    public UserMetadata(long lastSignInTimestamp, long creationTimestamp) {
        this.lastSignInTimestamp = lastSignInTimestamp;
        this.creationTimestamp = creationTimestamp;
    }

    /**
     * Returns null when the object is null or when either key is missing or cannot be read as a
     * long. Both keys are required.
     */
    public static UserMetadata fromJson(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        try {
            long lastSignIn = jsonObject.getLong("lastSignInTimestamp");
            long creation = jsonObject.getLong("creationTimestamp");
            return new UserMetadata(lastSignIn, creation);
        } catch (JSONException ignored) {
            return null;
        }
    }

    public final long getLastSignInTimestamp() {
        return this.lastSignInTimestamp;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    public final JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        // put fails only for a null key, and both keys here are constants.
        try {
            jsonObject.put("lastSignInTimestamp", this.lastSignInTimestamp);
            jsonObject.put("creationTimestamp", this.creationTimestamp);
        } catch (JSONException ignored) {
        }
        return jsonObject;
    }

    @Override
    public final long getCreationTimestamp() {
        return this.creationTimestamp;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        // Writes through the getters, using ids 1 and 2 that UserMetadataCreator reads.
        SafeParcelWriter.writeLong(parcel, 1, getLastSignInTimestamp());
        SafeParcelWriter.writeLong(parcel, 2, getCreationTimestamp());
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }
}
