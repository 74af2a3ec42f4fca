/*
 * Parcelable holding one required string, written with SafeParcelWriter as field 1 (a version int)
 * and field 2 (the string); zzar reads the same layout back into a new instance.
 */
package com.google.android.gms.internal.auth;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.Preconditions;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class zzaq extends AbstractSafeParcelable {
    public static final Parcelable.Creator<zzaq> CREATOR = new zzar();
    
    final int zza;
    public final String zzb;
    
    public zzaq(final int versionCode, final String value) {
        // The version is always stored as 1, whatever versionCode the caller or zzar passes in.
        this.zza = 1;
        // The value passes through Preconditions.m before it is stored.
        this.zzb = (String) Preconditions.checkNotNull(value);
    }
    
    public zzaq(final String value) {
        this(1, value);
    }
    
    @Override
    public final void writeToParcel(final Parcel parcel, final int flags) {
        final int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, this.zza);
        // Field ids 1 and 2 must match the cases in zzar.createFromParcel; the false flag never
        // comes into play because the constructor forbids a null zzb.
        SafeParcelWriter.writeString(parcel, 2, this.zzb, false);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }
}
