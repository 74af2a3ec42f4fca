package com.google.android.gms.internal.auth;

import android.os.RemoteException;

import account.AccountService;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.a_2;
import com.google.android.gms.common.api.internal.d_2;
import com.google.android.gms.common.api.j_2;

/**
 * API call that sends the stored string to the service; the result is delivered later through the
 * zzad callback, not here.
 */
final class zzae extends d_2 {

    final String zza;

    public zzae(zzal zzal, a_2 api, GoogleApiClient googleApiClient, String value) {
        super(api, googleApiClient);
        this.zza = value;
    }

    @Override
    public final j_2 createFailedResult(Status status) {
        // Failed results carry the status with a null second value.
        return new zzai(status, null);
    }

    @Override
    public final void doExecute(a_2.b_2 client) throws RemoteException {
        ((AccountService) ((zzam) client).getService()).sendString(new zzad(this), zza);
    }
}
