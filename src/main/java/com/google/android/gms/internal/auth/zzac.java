/*
 * Runs one account-service request through the API client. doExecute passes the stored flag to
 * setEnabled on the bound service and then posts a success result at once. createFailedResult
 * builds the zzaj used when the call cannot complete.
 */
package com.google.android.gms.internal.auth;

import android.os.RemoteException;

import account.AccountService;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.BaseImplementation;
import com.google.android.gms.common.api.Result;

final class zzac extends BaseImplementation.ApiMethodImpl {

    final boolean zza;

    public zzac(zzal zzal, Api api, GoogleApiClient googleApiClient, boolean enabled) {
        super(api, googleApiClient);
        this.zza = enabled;
    }

    @Override
    public final Result createFailedResult(Status status) {
        return new zzaj(status);
    }

    @Override
    public final void doExecute(Api.AnyClient client) throws RemoteException {
        ((AccountService) ((zzam) client).getService()).setEnabled(zza);
        // Success is posted right after setEnabled returns; a RemoteException thrown by setEnabled
        // skips this line and leaves the exception to the caller.
        setResult(new zzaj(Status.RESULT_SUCCESS));
    }

}
