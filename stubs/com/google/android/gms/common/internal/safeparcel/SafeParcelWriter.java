// Stand-in for Google Play services: SafeParcelWriter, writes an object as a header followed by fields, each with its id and size.
package com.google.android.gms.common.internal.safeparcel;

import android.os.Parcel;
import android.os.Parcelable;
import java.util.List;

public final class SafeParcelWriter {
    static final int OBJECT_HEADER = 20293;

    private SafeParcelWriter() {}

    private static int begin(Parcel p, int id) { p.writeInt(0xFFFF0000 | id); p.writeInt(0); return p.dataPosition(); }

    private static void end(Parcel p, int start) {
        int end = p.dataPosition();
        p.setDataPosition(start - 4); p.writeInt(end - start); p.setDataPosition(end);
    }

    private static void header(Parcel p, int id, int size) { p.writeInt(size << 16 | id); }

    private static boolean none(Parcel p, int id, Object value, boolean writeNull) {
        if (value != null) return false;
        if (writeNull) header(p, id, 0);
        return true;
    }

    public static int beginObjectHeader(Parcel p) { return begin(p, OBJECT_HEADER); }
    public static void finishObjectHeader(Parcel p, int start) { end(p, start); }

    public static void writeInt(Parcel p, int id, int value) { header(p, id, 4); p.writeInt(value); }
    public static void writeLong(Parcel p, int id, long value) { header(p, id, 8); p.writeLong(value); }
    public static void writeBoolean(Parcel p, int id, boolean value) { header(p, id, 4); p.writeInt(value ? 1 : 0); }

    public static void writeBooleanObject(Parcel p, int id, Boolean value, boolean writeNull) {
        if (!none(p, id, value, writeNull)) writeBoolean(p, id, value);
    }

    public static void writeString(Parcel p, int id, String value, boolean writeNull) {
        if (none(p, id, value, writeNull)) return;
        int s = begin(p, id); p.writeString(value); end(p, s);
    }

    public static void writeStringList(Parcel p, int id, List<String> value, boolean writeNull) {
        if (none(p, id, value, writeNull)) return;
        int s = begin(p, id); p.writeStringList(value); end(p, s);
    }

    public static void writeParcelable(Parcel p, int id, Parcelable value, int flags, boolean writeNull) {
        if (none(p, id, value, writeNull)) return;
        int s = begin(p, id); value.writeToParcel(p, flags); end(p, s);
    }

    public static <T extends Parcelable> void writeTypedList(Parcel p, int id, List<T> value, boolean writeNull) {
        if (none(p, id, value, writeNull)) return;
        int s = begin(p, id);
        p.writeInt(value.size());
        for (T item : value) {
            if (item == null) { p.writeInt(0); continue; }
            p.writeInt(1);
            int at = p.dataPosition(); p.writeInt(1); int from = p.dataPosition();
            item.writeToParcel(p, 0);
            int to = p.dataPosition(); p.setDataPosition(at); p.writeInt(to - from); p.setDataPosition(to);
        }
        end(p, s);
    }
}
