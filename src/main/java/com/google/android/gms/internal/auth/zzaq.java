package com.google.android.gms.internal.auth;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.s_2;

import parcel.ParcelableBase;
import parcel.ParcelFieldWriter;

/**
 * Parcelable carrying one required string, written as field 1 (version) and field 2 (string).
 */
public final class zzaq extends ParcelableBase {
    public static final Parcelable.Creator<zzaq> CREATOR = new zzar();
    
    final int zza;
    public final String zzb;
    
    public zzaq(final int versionCode, final String value) {
        // The version field is always 1, whatever versionCode is passed.
        this.zza = 1;
        // The value passes through s_2.m before it is stored.
        this.zzb = (String) s_2.m(value);
    }
    
    public zzaq(final String value) {
        this(1, value);
    }
    
    @Override
    public final void writeToParcel(final Parcel parcel, final int flags) {
        final int start = ParcelFieldWriter.beginObjectHeader(parcel);
        ParcelFieldWriter.writeInt(parcel, 1, this.zza);
        ParcelFieldWriter.writeString(parcel, 2, this.zzb, false);
        ParcelFieldWriter.finishObjectHeader(parcel, start);
    }
}
