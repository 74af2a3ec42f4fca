// Stand-in for AndroidX Credential Manager: a failed clearing of credential state.
package androidx.credentials.exceptions;

public class ClearCredentialException extends Exception {
    public ClearCredentialException(String type, CharSequence message) {
        super(message == null ? null : message.toString());
    }
}
