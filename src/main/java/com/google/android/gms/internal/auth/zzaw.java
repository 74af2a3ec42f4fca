package com.google.android.gms.internal.auth;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelFieldReader;

/**
 * Reads zzav fields by id in any order, skipping unknown ones; missing fields keep their defaults
 * (null name, level 0).
 */
public final class zzaw implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(final Parcel parcel) {
        final int end = ParcelFieldReader.validateObjectHeader(parcel);
        int version = 0;
        String value = null;
        int level = 0;
        while (parcel.dataPosition() < end) {
            final int header = ParcelFieldReader.readHeader(parcel);
            switch (ParcelFieldReader.getFieldId(header)) {
                default: {
                    ParcelFieldReader.skipUnknownField(parcel, header);
                    continue;
                }
                case 3: {
                    level = ParcelFieldReader.readInt(parcel, header);
                    continue;
                }
                case 2: {
                    value = ParcelFieldReader.createString(parcel, header);
                    continue;
                }
                case 1: {
                    version = ParcelFieldReader.readInt(parcel, header);
                    continue;
                }
            }
        }
        // Checks that reading ended exactly at the object's end.
        ParcelFieldReader.ensureAtEnd(parcel, end);
        return new zzav(version, value, level);
    }
    
    @Override
    public final Object[] newArray(final int size) {
        return new zzav[size];
    }
}
