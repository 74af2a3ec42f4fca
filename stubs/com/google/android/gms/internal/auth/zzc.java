// Stand-in for Play services auth library internals (zzc): reads a nullable parcelable and checks a parcel was read to its end.
package com.google.android.gms.internal.auth;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

public final class zzc {
    private zzc() {}

    public static <T extends Parcelable> T zza(Parcel parcel, Parcelable.Creator<T> creator) { return parcel.readInt() == 0 ? null : creator.createFromParcel(parcel); }

    public static void zzb(Parcel parcel) {
        int left = parcel.dataAvail();
        if (left > 0) throw new BadParcelableException("Parcel data not fully consumed, unread size: " + left);
    }
}
