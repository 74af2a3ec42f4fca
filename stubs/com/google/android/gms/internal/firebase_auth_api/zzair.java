// Stand-in for Firebase Auth library internals (zzair): an opaque second-factor info, parcelable.
package com.google.android.gms.internal.firebase_auth_api;

import android.os.Parcel;
import android.os.Parcelable;

public class zzair implements Parcelable {
    public static final Parcelable.Creator<zzair> CREATOR = new Parcelable.Creator<zzair>() {
        public zzair createFromParcel(Parcel in) { return new zzair(in.readString()); }
        public zzair[] newArray(int size) { return new zzair[size]; }
    };
    private final String value;

    public zzair(String value) { this.value = value; }

    @Override public int describeContents() { return 0; }
    @Override public void writeToParcel(Parcel out, int flags) { out.writeString(value); }
}
