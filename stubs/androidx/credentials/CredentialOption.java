// Stand-in for AndroidX Credential Manager: a requested credential type.
package androidx.credentials;

public abstract class CredentialOption {
}
