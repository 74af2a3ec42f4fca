/*
 * Rebuilds a zzav by reading safe-parcel fields up to the end recorded in the object header. Field
 * 1 is the version, field 2 the name and field 3 the level, and the fields may appear in any
 * order.
 */
package com.google.android.gms.internal.auth;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class zzaw implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(final Parcel parcel) {
        final int end = SafeParcelReader.validateObjectHeader(parcel);
        int version = 0;
        String value = null;
        // Level stays 0 when field 3 is missing, so such a parcel yields level 0 rather than an
        // error.
        int level = 0;
        while (parcel.dataPosition() < end) {
            final int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                // Unknown field ids are skipped by their recorded size, so a parcel with extra
                // fields still parses.
                default: {
                    SafeParcelReader.skipUnknownField(parcel, header);
                    continue;
                }
                case 3: {
                    level = SafeParcelReader.readInt(parcel, header);
                    continue;
                }
                case 2: {
                    value = SafeParcelReader.createString(parcel, header);
                    continue;
                }
                case 1: {
                    version = SafeParcelReader.readInt(parcel, header);
                    continue;
                }
            }
        }
        // Throws if reading overshot the declared end.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new zzav(version, value, level);
    }
    
    @Override
    public final Object[] newArray(final int size) {
        return new zzav[size];
    }
}
