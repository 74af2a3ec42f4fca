// Stand-in for AndroidX Credential Manager: a fetched credential.
package androidx.credentials;

public class GetCredentialResponse {
    private final Credential credential;

    public GetCredentialResponse(Credential credential) {
        this.credential = credential;
    }

    public Credential getCredential() {
        return credential;
    }
}
