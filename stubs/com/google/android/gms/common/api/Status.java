// Stand-in for Google Play services: Status of an API call (code and message), parcelable.
package com.google.android.gms.common.api;

import android.os.Parcel;
import android.os.Parcelable;

public final class Status implements Result, Parcelable {
    public static final Status RESULT_SUCCESS = new Status(0);
    public static final Parcelable.Creator<Status> CREATOR = new Parcelable.Creator<Status>() {
        public Status createFromParcel(Parcel in) { return new Status(in.readInt(), in.readString()); }
        public Status[] newArray(int size) { return new Status[size]; }
    };
    private final int statusCode;
    private final String statusMessage;

    public Status(int statusCode) { this(statusCode, null); }
    public Status(int statusCode, String statusMessage) { this.statusCode = statusCode; this.statusMessage = statusMessage; }

    public int getStatusCode() { return statusCode; }
    @Override public Status getStatus() { return this; }
    @Override public int describeContents() { return 0; }
    /**
     * Writes the code and message as two bare values, unlike the real Status, which writes a safe
     * parcel.
     */
    @Override public void writeToParcel(Parcel out, int flags) { out.writeInt(statusCode); out.writeString(statusMessage); }
}
