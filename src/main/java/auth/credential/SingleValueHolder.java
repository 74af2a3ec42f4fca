package auth.credential;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.internal.firebase_auth_api.zzait;

/** Credential for the playgames.google.com provider carrying value, written to a parcel in that order from field 1. */
public class SingleValueHolder extends AuthCredential {
    public static final Parcelable.Creator CREATOR = new SingleFieldCreator();
    public String value;

    public SingleValueHolder(String value) {
        this.value = value;
    }

    /** Wraps the credential's values and provider, together with the given token, into a zzait. */
    public static zzait toProto(SingleValueHolder credential, String jwt) {
        Preconditions.checkNotNull(credential);
        return new zzait(credential.value, null, credential.getProvider(), null, null, null, jwt, null, null);
    }

    @Override
    public String getProvider() {
        return "playgames.google.com";
    }

    @Override
    public String getSignInMethod() {
        return "playgames.google.com";
    }

    @Override
    public final AuthCredential copy() {
        return new SingleValueHolder(value);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(dest);
        SafeParcelWriter.writeString(dest, 1, this.value, false);
        SafeParcelWriter.finishObjectHeader(dest, start);
    }
}
