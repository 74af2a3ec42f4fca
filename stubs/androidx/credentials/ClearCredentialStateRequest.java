// Stand-in for AndroidX Credential Manager: a request to forget the signed-in credential.
package androidx.credentials;

public class ClearCredentialStateRequest {
}
