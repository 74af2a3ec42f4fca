// Stand-in for Google Play services: Preconditions argument checks.
package com.google.android.gms.common.internal;

import android.text.TextUtils;

public final class Preconditions {
    private Preconditions() {}

    public static <T> T checkNotNull(T reference) { if (reference == null) throw new NullPointerException("null reference"); return reference; }
    public static <T> T checkNotNull(T reference, Object message) { if (reference == null) throw new NullPointerException(String.valueOf(message)); return reference; }
    public static String checkNotEmpty(String s) { if (TextUtils.isEmpty(s)) throw new IllegalArgumentException("Given String is empty or null"); return s; }
    public static String checkNotEmpty(String s, Object message) { if (TextUtils.isEmpty(s)) throw new IllegalArgumentException(String.valueOf(message)); return s; }
}
