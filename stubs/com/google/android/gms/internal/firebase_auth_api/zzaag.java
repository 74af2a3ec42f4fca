// Stand-in for Firebase Auth library internals (zzaag): the unchecked error of a failed token parse.
package com.google.android.gms.internal.firebase_auth_api;

public class zzaag extends RuntimeException {
    public zzaag(Throwable cause) { super(cause); }
}
