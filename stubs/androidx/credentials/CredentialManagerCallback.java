// Stand-in for AndroidX Credential Manager: the result callback.
package androidx.credentials;

public interface CredentialManagerCallback<R, E> {
    void onResult(R result);

    void onError(E e);
}
