package com.google.android.gms.internal.auth;

import android.os.RemoteException;

import account.AccountService;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.a_2;
import com.google.android.gms.common.api.internal.d_2;
import com.google.android.gms.common.api.j_2;

/**
 * API call that passes the stored flag to the service and reports a success status as soon as the
 * call returns.
 */
final class zzac extends d_2 {

    final boolean zza;

    public zzac(zzal zzal, a_2 api, GoogleApiClient googleApiClient, boolean enabled) {
        super(api, googleApiClient);
        this.zza = enabled;
    }

    @Override
    public final j_2 createFailedResult(Status status) {
        // A failure produces the same result type carrying the failure status.
        return new zzaj(status);
    }

    @Override
    public final void doExecute(a_2.b_2 client) throws RemoteException {
        ((AccountService) ((zzam) client).getService()).setEnabled(zza);
        setResult(new zzaj(Status.f));
    }

}
