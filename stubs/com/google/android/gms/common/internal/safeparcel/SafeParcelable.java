// Stand-in for Google Play services: SafeParcelable, a Parcelable written field by field with ids.
package com.google.android.gms.common.internal.safeparcel;

import android.os.Parcelable;

public interface SafeParcelable extends Parcelable {}
