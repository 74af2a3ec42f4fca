// Stand-in for Play services auth library internals (zzal): the work-account API the calls belong to.
package com.google.android.gms.internal.auth;

public class zzal {}
