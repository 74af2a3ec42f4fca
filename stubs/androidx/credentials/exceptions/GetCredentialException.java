// Stand-in for AndroidX Credential Manager: a failed credential fetch.
package androidx.credentials.exceptions;

public class GetCredentialException extends Exception {
    private final String type;

    public GetCredentialException(String type, CharSequence message) {
        super(message == null ? null : message.toString());
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
