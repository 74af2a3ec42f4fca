// Stand-in for Play services auth library internals (zzak): the result of removing a work account.
package com.google.android.gms.internal.auth;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

final class zzak implements Result {
    private final Status status;

    zzak(Status status) { this.status = status; }
    @Override public Status getStatus() { return status; }
}
