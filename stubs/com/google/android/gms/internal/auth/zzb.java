// Stand-in for Play services auth library internals (zzb): a Binder stub that hands each transaction to zza.
package com.google.android.gms.internal.auth;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class zzb extends Binder implements IInterface {
    protected zzb(String descriptor) { attachInterface(this, descriptor); }

    @Override public IBinder asBinder() { return this; }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        return zza(code, data, reply, flags) || super.onTransact(code, data, reply, flags);
    }

    protected boolean zza(int code, Parcel data, Parcel reply, int flags) throws RemoteException { return false; }
}
