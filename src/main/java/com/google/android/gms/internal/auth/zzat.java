/*
 * Seven account-transfer callbacks, each able to throw RemoteException. zzas.zza decodes incoming
 * binder transactions with codes 1 to 7 into calls on these methods.
 */
package com.google.android.gms.internal.auth;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.common.api.Status;

import transfer.TransferAccounts;
import transfer.TransferData;
import transfer.TransferInfo;

public interface zzat extends IInterface {

    void zzb(byte[] bytes) throws RemoteException;

    void zzc(TransferInfo response) throws RemoteException;

    void zzd(Status status) throws RemoteException;

    void zze() throws RemoteException;

    void zzf(Status status, TransferAccounts response) throws RemoteException;

    void zzg(Status status, TransferData response) throws RemoteException;

    void zzh(Status status) throws RemoteException;
}
