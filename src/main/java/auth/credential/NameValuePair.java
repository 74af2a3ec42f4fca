package auth.credential;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.internal.firebase_auth_api.zzait;

/** Credential for the twitter.com provider carrying name and value, written to a parcel in that order from field 1. */
public class NameValuePair extends AuthCredential {
    public static final Parcelable.Creator CREATOR = new NameValuePairCreator();
    public String name, value;

    public NameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /** Wraps the credential's values and provider, together with the given token, into a zzait. */
    public static zzait toProto(NameValuePair credential, String jwt) {
        Preconditions.checkNotNull(credential);
        return new zzait(credential.name, credential.value, credential.getProvider(), null, null, null, jwt, null, null);
    }

    @Override
    public String getProvider() {
        return "twitter.com";
    }

    @Override
    public String getSignInMethod() {
        return "twitter.com";
    }

    @Override
    public final AuthCredential copy() {
        return new NameValuePair(name, value);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(dest);
        SafeParcelWriter.writeString(dest, 1, this.name, false);
        SafeParcelWriter.writeString(dest, 2, this.value, false);
        SafeParcelWriter.finishObjectHeader(dest, start);
    }
}
