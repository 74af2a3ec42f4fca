/*
 * Callback base whose two handlers both throw UnsupportedOperationException, so a subclass must
 * override whichever callback it expects to receive.
 */
package com.google.android.gms.internal.auth;

import android.accounts.Account;

import account.AccountCallbackBase;

class zzah extends AccountCallbackBase {
    public zzah() {}

    @Override
    public void zzb(Account account) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void zzc(boolean state) {
        throw new UnsupportedOperationException();
    }
}
