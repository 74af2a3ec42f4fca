/*
 * Binder stub for the account-transfer callback interface. zza receives a transaction code and its
 * argument parcel, reads the arguments in the order the sender wrote them, and calls the matching
 * zzat method. Subclasses such as zzan supply the handlers; this class only decodes and
 * dispatches.
 */
package com.google.android.gms.internal.auth;

import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.api.Status;

import transfer.TransferAccounts;
import transfer.TransferData;
import transfer.TransferInfo;

public abstract class zzas extends zzb implements zzat {
    public zzas() {
        super("com.google.android.gms.auth.api.accounttransfer.internal.IAccountTransferCallbacks");
    }

    @Override
    public final boolean zza(int code, Parcel parcel, Parcel reply, int flags) throws RemoteException {
        // Codes map to handlers as 1 zzh, 2 zzf, 3 zzg, 4 zze, 5 zzd, 6 zzb and 7 zzc; any other
        // code returns false without reading the parcel.
        switch (code) {
            default: {
                return false;
            }
            case 7: {
                final TransferInfo info = (TransferInfo) zzc.zza(parcel, TransferInfo.CREATOR);
                // zzc.zzb runs on the parcel after the arguments are read and before the handler,
                // in every case that takes arguments; code 4 carries none and skips it.
                zzc.zzb(parcel);
                this.zzc(info);
                break;
            }
            case 6: {
                final byte[] byteArray = parcel.createByteArray();
                zzc.zzb(parcel);
                this.zzb(byteArray);
                break;
            }
            case 5: {
                final Status status = (Status) zzc.zza(parcel, Status.CREATOR);
                zzc.zzb(parcel);
                this.zzd(status);
                break;
            }
            case 4: {
                this.zze();
                break;
            }
            case 3: {
                final Status status2 = (Status) zzc.zza(parcel, Status.CREATOR);
                // The Status is read before the payload; swapping these reads would misparse what
                // the sender wrote.
                final TransferData data = (TransferData) zzc.zza(parcel, TransferData.CREATOR);
                zzc.zzb(parcel);
                this.zzg(status2, data);
                break;
            }
            case 2: {
                final Status status3 = (Status) zzc.zza(parcel, Status.CREATOR);
                final TransferAccounts accounts = (TransferAccounts) zzc.zza(parcel, TransferAccounts.CREATOR);
                zzc.zzb(parcel);
                this.zzf(status3, accounts);
                break;
            }
            case 1: {
                final Status status4 = (Status) zzc.zza(parcel, Status.CREATOR);
                zzc.zzb(parcel);
                this.zzh(status4);
                break;
            }
        }
        // The reply parcel is never written, so every handled code returns true with nothing sent
        // back.
        return true;
    }
}
