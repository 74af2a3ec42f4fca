// Stand-in for AndroidX Credential Manager: the options of a credential fetch.
package androidx.credentials;

import java.util.ArrayList;
import java.util.List;

/**
 * A credential fetch's options as the builder collects them; build() takes an empty option list
 * here, where Credential Manager throws.
 */
public class GetCredentialRequest {
    public final List<CredentialOption> credentialOptions;
    public final boolean preferImmediatelyAvailableCredentials;

    GetCredentialRequest(List<CredentialOption> options, boolean preferImmediatelyAvailable) {
        this.credentialOptions = options;
        this.preferImmediatelyAvailableCredentials = preferImmediatelyAvailable;
    }

    public static class Builder {
        private final List<CredentialOption> options = new ArrayList<>();
        private boolean preferImmediatelyAvailable;

        public Builder addCredentialOption(CredentialOption option) {
            options.add(option);
            return this;
        }

        public Builder setPreferImmediatelyAvailableCredentials(boolean prefer) {
            preferImmediatelyAvailable = prefer;
            return this;
        }

        public GetCredentialRequest build() {
            return new GetCredentialRequest(options, preferImmediatelyAvailable);
        }
    }
}
