// Stand-in for Play In-App Review's ReviewInfo (not served here): a token for one review flow.
package com.google.android.play.core.review;

import android.os.Parcel;
import android.os.Parcelable;

public class ReviewInfo implements Parcelable {
    ReviewInfo() { }
    @Override public int describeContents() { return 0; }
    @Override public void writeToParcel(Parcel dest, int flags) { }
}
