/*
 * Concrete zzas whose seven callback handlers all throw UnsupportedOperationException. zzas.zza
 * sends each incoming transaction code straight to one of these methods. A subclass therefore
 * overrides only the callbacks it expects, and any other handled code ends in this exception.
 */
package com.google.android.gms.internal.auth;

import android.os.RemoteException;

import com.google.android.gms.common.api.Status;

import transfer.TransferAccounts;
import transfer.TransferData;
import transfer.TransferInfo;

public class zzan extends zzas {
    @Override
    public void zzh(Status status) throws RemoteException{
        throw new UnsupportedOperationException();
    }
    @Override
    public void zzf(Status status, TransferAccounts response) {
        throw new UnsupportedOperationException();
    }
    @Override
    public void zzg(Status status, TransferData response) {
        throw new UnsupportedOperationException();
    }
    @Override
    public void zze() {
        throw new UnsupportedOperationException();
    }
    @Override
    public void zzd(Status status) {
        throw new UnsupportedOperationException();
    }
    @Override
    public void zzb(byte[] bytes) {
        throw new UnsupportedOperationException();
    }
    @Override
    public void zzc(TransferInfo response) {
        throw new UnsupportedOperationException();
    }
}
