/*
 * Sends the stored string to the account service through sendString, together with a new zzad
 * built around this request. doExecute sets no result itself. When the call fails,
 * createFailedResult supplies a zzai carrying the status and a null second value.
 */
package com.google.android.gms.internal.auth;

import android.os.RemoteException;

import account.AccountService;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.BaseImplementation;
import com.google.android.gms.common.api.Result;

final class zzae extends BaseImplementation.ApiMethodImpl {

    final String zza;

    public zzae(zzal zzal, Api api, GoogleApiClient googleApiClient, String value) {
        super(api, googleApiClient);
        this.zza = value;
    }

    @Override
    public final Result createFailedResult(Status status) {
        return new zzai(status, null);
    }

    @Override
    public final void doExecute(Api.AnyClient client) throws RemoteException {
        ((AccountService) ((zzam) client).getService()).sendString(new zzad(this), zza);
    }
}
