package com.google.android.gms.internal.auth;

import android.accounts.Account;
import android.os.RemoteException;

import account.AccountService;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.a_2;
import com.google.android.gms.common.api.internal.d_2;
import com.google.android.gms.common.api.j_2;

/**
 * API call that sends the stored account to the service; zzaf receives the reply and sets the
 * result.
 */
final class zzag extends d_2 {

    final Account zza;

    public zzag(zzal zzal, a_2 api, GoogleApiClient googleApiClient, Account account) {
        super(api, googleApiClient);
        this.zza = account;
    }

    @Override
    public final j_2 createFailedResult(Status status) {
        return new zzak(status);
    }

    @Override
    public final void doExecute(a_2.b_2 client) throws RemoteException {
        ((AccountService) ((zzam) client).getService()).sendAccount(new zzaf(this), zza);
    }
}
