// Stand-in for Google Play services: AbstractSafeParcelable, base of the safe parcelables.
package com.google.android.gms.common.internal.safeparcel;

public abstract class AbstractSafeParcelable implements SafeParcelable {
    @Override public int describeContents() { return 0; }
}
