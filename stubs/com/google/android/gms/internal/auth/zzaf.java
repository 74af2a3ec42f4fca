// Stand-in for Play services auth library internals (zzaf): the callback that ends a remove-account call (zzag).
package com.google.android.gms.internal.auth;

import com.google.android.gms.common.api.Status;

final class zzaf extends zzah {
    private final zzag call;

    zzaf(zzag call) { this.call = call; }

    @Override public void zzc(boolean removed) { call.setResult(new zzak(removed ? Status.RESULT_SUCCESS : new Status(13))); }
}
