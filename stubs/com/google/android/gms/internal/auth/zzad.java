// Stand-in for Play services auth library internals (zzad): the callback that ends an add-account call (zzae).
package com.google.android.gms.internal.auth;

import android.accounts.Account;
import com.google.android.gms.common.api.Status;

final class zzad extends zzah {
    private final zzae call;

    zzad(zzae call) { this.call = call; }

    @Override public void zzb(Account account) { call.setResult(new zzai(account != null ? Status.RESULT_SUCCESS : new Status(13), account)); }
}
