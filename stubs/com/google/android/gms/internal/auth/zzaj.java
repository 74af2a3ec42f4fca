// Stand-in for Play services auth library internals (zzaj): the result of enabling the work authenticator.
package com.google.android.gms.internal.auth;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

final class zzaj implements Result {
    private final Status status;

    zzaj(Status status) { this.status = status; }
    @Override public Status getStatus() { return status; }
}
