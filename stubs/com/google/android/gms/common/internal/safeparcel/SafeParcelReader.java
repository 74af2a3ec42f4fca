// Stand-in for Google Play services: SafeParcelReader, reads what SafeParcelWriter wrote, field by field.
package com.google.android.gms.common.internal.safeparcel;

import android.os.Parcel;
import android.os.Parcelable;
import java.util.ArrayList;

public final class SafeParcelReader {
    private SafeParcelReader() {}

    public static class ParseException extends RuntimeException {
        public ParseException(String message, Parcel p) { super(message + " Parcel: pos=" + p.dataPosition() + " size=" + p.dataSize()); }
    }

    public static int readHeader(Parcel p) { return p.readInt(); }
    public static int getFieldId(int header) { return header & 0xFFFF; }
    public static int readSize(Parcel p, int header) { return (header & 0xFFFF0000) != 0xFFFF0000 ? header >>> 16 & 0xFFFF : p.readInt(); }

    public static int validateObjectHeader(Parcel p) {
        int header = readHeader(p);
        int size = readSize(p, header);
        int start = p.dataPosition();
        if (getFieldId(header) != SafeParcelWriter.OBJECT_HEADER) throw new ParseException("Expected object header. Got 0x" + Integer.toHexString(header), p);
        int end = start + size;
        if (end < start || end > p.dataSize()) throw new ParseException("Size read is invalid start=" + start + " end=" + end, p);
        return end;
    }

    public static void ensureAtEnd(Parcel p, int end) { if (p.dataPosition() != end) throw new ParseException("Overread allowed size end=" + end, p); }
    public static void skipUnknownField(Parcel p, int header) { p.setDataPosition(p.dataPosition() + readSize(p, header)); }

    /**
     * Discards the field size, so a field that is not 4 bytes long is read anyway, whereas the
     * library throws ParseException when the size isn't the one the type needs.
     */
    public static int readInt(Parcel p, int header) { readSize(p, header); return p.readInt(); }
    /**
     * This likewise accepts any size where the library expects 8.
     */
    public static long readLong(Parcel p, int header) { readSize(p, header); return p.readLong(); }
    public static boolean readBoolean(Parcel p, int header) { return readInt(p, header) != 0; }
    public static Boolean readBooleanObject(Parcel p, int header) { return readSize(p, header) == 0 ? null : p.readInt() != 0; }

    public static String createString(Parcel p, int header) {
        int size = readSize(p, header), at = p.dataPosition();
        if (size == 0) return null;
        String s = p.readString(); p.setDataPosition(at + size); return s;
    }

    public static ArrayList<String> createStringList(Parcel p, int header) {
        int size = readSize(p, header), at = p.dataPosition();
        if (size == 0) return null;
        ArrayList<String> l = p.createStringArrayList(); p.setDataPosition(at + size); return l;
    }

    public static <T extends Parcelable> T createParcelable(Parcel p, int header, Parcelable.Creator<T> creator) {
        int size = readSize(p, header), at = p.dataPosition();
        if (size == 0) return null;
        T t = creator.createFromParcel(p); p.setDataPosition(at + size); return t;
    }

    public static <T> ArrayList<T> createTypedList(Parcel p, int header, Parcelable.Creator<T> creator) {
        int size = readSize(p, header), at = p.dataPosition();
        if (size == 0) return null;
        int n = p.readInt();
        ArrayList<T> l = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            if (p.readInt() == 0) { l.add(null); continue; }
            int len = p.readInt(), from = p.dataPosition();
            l.add(creator.createFromParcel(p));
            p.setDataPosition(from + len);
        }
        p.setDataPosition(at + size);
        return l;
    }
}
