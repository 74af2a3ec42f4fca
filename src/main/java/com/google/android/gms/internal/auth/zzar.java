/*
 * Rebuilds a zzaq from a parcel by walking the safe-parcel fields between the object header and
 * its end position, keeping field 1 as the version and field 2 as the string.
 */
package com.google.android.gms.internal.auth;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class zzar implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(final Parcel parcel) {
        final int end = SafeParcelReader.validateObjectHeader(parcel);
        int version = 0;
        String value = null;
        while (parcel.dataPosition() < end) {
            final int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                // Fields with any other id are skipped, so a parcel carrying extra fields still
                // reads.
                default: {
                    SafeParcelReader.skipUnknownField(parcel, header);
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
        // ensureAtEnd rejects a parcel whose fields ran past the end recorded in the header.
        SafeParcelReader.ensureAtEnd(parcel, end);
        // If field 2 was absent, value is still null here and the zzaq constructor's checkNotNull
        // throws.
        return new zzaq(version, value);
    }
    
    @Override
    public final Object[] newArray(final int size) {
        return new zzaq[size];
    }
}
