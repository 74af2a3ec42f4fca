/*
 * Sends the stored Account to the account service through sendAccount, together with a new zzaf
 * built around this request, and sets no result in doExecute. Failures are reported through
 * createFailedResult as a zzak holding the status.
 */
package com.google.android.gms.internal.auth;

import android.accounts.Account;
import android.os.RemoteException;

import account.AccountService;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.BaseImplementation;
import com.google.android.gms.common.api.Result;

final class zzag extends BaseImplementation.ApiMethodImpl {

    final Account zza;

    public zzag(zzal zzal, Api api, GoogleApiClient googleApiClient, Account account) {
        super(api, googleApiClient);
        this.zza = account;
    }

    @Override
    public final Result createFailedResult(Status status) {
        return new zzak(status);
    }

    @Override
    public final void doExecute(Api.AnyClient client) throws RemoteException {
        ((AccountService) ((zzam) client).getService()).sendAccount(new zzaf(this), zza);
    }
}
