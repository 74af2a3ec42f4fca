// Stand-in for Firebase Auth library internals (zzait): a credential sign-in request (its nine string fields in order).
package com.google.android.gms.internal.firebase_auth_api;

public class zzait {
    public final String[] fields;

    public zzait(String f1, String f2, String f3, String f4, String f5, String f6, String f7, String f8, String f9) {
        fields = new String[] {f1, f2, f3, f4, f5, f6, f7, f8, f9};
    }
}
