// Stand-in for Play services auth library internals (zzam): the connected client that holds the account service.
package com.google.android.gms.internal.auth;

import com.google.android.gms.common.api.Api;

public class zzam implements Api.AnyClient {
    private final Object service;

    public zzam(Object service) { this.service = service; }

    public Object getService() { return service; }
}
