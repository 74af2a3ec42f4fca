// Stand-in for Google Play services: BaseImplementation.ApiMethodImpl, one call on a client API that ends with a result.
package com.google.android.gms.common.api.internal;

import android.os.RemoteException;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class BaseImplementation {
    public abstract static class ApiMethodImpl<R extends Result, A extends Api.AnyClient> {
        protected final Api<?> api;
        protected final GoogleApiClient client;
        private R result;

        protected ApiMethodImpl(Api<?> api, GoogleApiClient client) { this.api = api; this.client = client; }

        protected abstract R createFailedResult(Status status);
        protected abstract void doExecute(A client) throws RemoteException;

        /**
         * Only stores the result, whereas the real ApiMethodImpl is a pending result that also
         * notifies waiting callers.
         */
        public final void setResult(R result) { this.result = result; }
        public final R getResult() { return result; }
    }
}
