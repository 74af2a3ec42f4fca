// Stand-in for Google Play services: Api, a client API.
package com.google.android.gms.common.api;

public final class Api<O> {
    public interface AnyClient {}
}
