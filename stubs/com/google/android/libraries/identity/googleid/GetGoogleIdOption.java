// Stand-in for the Google ID library: the Google sign-in option of a credential request.
package com.google.android.libraries.identity.googleid;

import androidx.credentials.CredentialOption;

/**
 * The build method accepts an unset or null server client ID here, while the Google ID library
 * rejects an option built without one.
 */
public class GetGoogleIdOption extends CredentialOption {
    public final String serverClientId;
    public final String nonce;
    public final boolean filterByAuthorizedAccounts;

    GetGoogleIdOption(String serverClientId, String nonce, boolean filterByAuthorizedAccounts) {
        this.serverClientId = serverClientId;
        this.nonce = nonce;
        this.filterByAuthorizedAccounts = filterByAuthorizedAccounts;
    }

    public static class Builder {
        private String serverClientId;
        private String nonce;
        private boolean filterByAuthorizedAccounts = true;

        public Builder setServerClientId(String serverClientId) {
            this.serverClientId = serverClientId;
            return this;
        }

        public Builder setNonce(String nonce) {
            this.nonce = nonce;
            return this;
        }

        public Builder setFilterByAuthorizedAccounts(boolean filter) {
            this.filterByAuthorizedAccounts = filter;
            return this;
        }

        public GetGoogleIdOption build() {
            return new GetGoogleIdOption(serverClientId, nonce, filterByAuthorizedAccounts);
        }
    }
}
