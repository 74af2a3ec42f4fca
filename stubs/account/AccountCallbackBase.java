// Stand-in for Play services auth internals (the work-account service callback): an account was added, or removed.
package account;

import android.accounts.Account;

public abstract class AccountCallbackBase {
    public abstract void zzb(Account account);

    public abstract void zzc(boolean state);
}
