// Stand-in for Play services auth internals (the work-account service interface): enable the authenticator, add and remove a work account.
package account;

import android.accounts.Account;

public interface AccountService {
    void setEnabled(boolean enabled);

    void sendString(AccountCallbackBase callback, String token);

    void sendAccount(AccountCallbackBase callback, Account account);
}
