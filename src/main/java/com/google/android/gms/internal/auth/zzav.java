/*
 * Parcelable pairing a required name string with an int level. It is written as field 1 (version),
 * field 2 (name) and field 3 (level), and zzaw reads the fields back in any order.
 */
package com.google.android.gms.internal.auth;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.Preconditions;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class zzav extends AbstractSafeParcelable {
    public static final Parcelable.Creator<zzav> CREATOR = new zzaw();
    
    final int zza;
    public final String zzb;
    public final int zzc;
    
    public zzav(final int versionCode, final String name, final int level) {
        // Version is fixed at 1 regardless of versionCode. A null name throws from checkNotNull,
        // including when zzaw found no field 2.
        this.zza = 1;
        this.zzb = (String) Preconditions.checkNotNull(name);
        this.zzc = level;
    }
    
    public zzav(final String name, final int level) {
        this(1, name, level);
    }
    
    @Override
    public final void writeToParcel(final Parcel parcel, final int flags) {
        final int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, this.zza);
        SafeParcelWriter.writeString(parcel, 2, this.zzb, false);
        // Field id 3 must stay in step with the case 3 branch in zzaw.
        SafeParcelWriter.writeInt(parcel, 3, this.zzc);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }
}
