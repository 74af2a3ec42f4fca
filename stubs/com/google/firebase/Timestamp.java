// Stand-in for Firebase: Timestamp, a point in time as seconds and nanoseconds.
package com.google.firebase;

import java.util.Date;

public final class Timestamp implements Comparable<Timestamp> {
    private final long seconds;
    private final int nanoseconds;

    /**
     * Takes any seconds and nanoseconds here, unlike Firebase, which throws
     * IllegalArgumentException when either is out of range.
     */
    public Timestamp(long seconds, int nanoseconds) { this.seconds = seconds; this.nanoseconds = nanoseconds; }
    public Timestamp(Date date) { this(Math.floorDiv(date.getTime(), 1000L), (int) Math.floorMod(date.getTime(), 1000L) * 1000000); }

    public static Timestamp now() { return new Timestamp(new Date()); }
    public Date toDate() { return new Date(seconds * 1000L + nanoseconds / 1000000); }

    @Override public int compareTo(Timestamp o) { return seconds != o.seconds ? Long.compare(seconds, o.seconds) : Integer.compare(nanoseconds, o.nanoseconds); }
    @Override public boolean equals(Object o) { return o instanceof Timestamp && compareTo((Timestamp) o) == 0; }
    @Override public int hashCode() { return Long.hashCode(seconds) * 31 + nanoseconds; }
    @Override public String toString() { return "Timestamp(seconds=" + seconds + ", nanoseconds=" + nanoseconds + ")"; }
}
