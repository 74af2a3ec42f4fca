// Stand-in for Firebase Auth library internals (zzahn): a backend token response (access token, refresh token), parcelable.
package com.google.android.gms.internal.firebase_auth_api;

import android.os.Parcel;
import android.os.Parcelable;

public class zzahn implements Parcelable {
    public static final Parcelable.Creator<zzahn> CREATOR = new Parcelable.Creator<zzahn>() {
        public zzahn createFromParcel(Parcel in) { return new zzahn(in.readString(), in.readString()); }
        public zzahn[] newArray(int size) { return new zzahn[size]; }
    };
    private final String accessToken, refreshToken;

    public zzahn(String accessToken, String refreshToken) { this.accessToken = accessToken; this.refreshToken = refreshToken; }

    public final String zzc() { return accessToken; }
    public final String zzf() { return refreshToken; }
    @Override public int describeContents() { return 0; }
    @Override public void writeToParcel(Parcel out, int flags) { out.writeString(accessToken); out.writeString(refreshToken); }
}
