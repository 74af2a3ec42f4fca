// Stand-in for Google Play services: GoogleApiClient; Play services can't be had here, so it is never connected.
package com.google.android.gms.common.api;

public abstract class GoogleApiClient {}
