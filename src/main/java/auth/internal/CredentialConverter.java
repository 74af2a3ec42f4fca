/*
 * Converts an AuthCredential into a zzait by handing it, together with the optional id token, to
 * the toProto method of the first supported type it is an instance of.
 */
package auth.internal;

import auth.credential.AuthCredential;
import auth.credential.GitHubCredential;
import auth.credential.NameValuePair;
import auth.credential.PasswordCredential;
import auth.credential.PendingCredential;
import auth.credential.PhoneAuthCredential;
import auth.credential.SingleValueHolder;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.internal.firebase_auth_api.zzait;

/**
 * A utility class responsible for converting a supported subclass of {@link AuthCredential} into
 * a {@link zzait}, passing along the optional id token.
 */
public abstract class CredentialConverter {

  /**
   * The credential must be non-null and idToken is passed through unchanged. The checks run in a
   * fixed order, so a credential assignable to more than one listed type is converted by the
   * earliest match.
   */
  public static zzait convertCredential(AuthCredential credential, String idToken) {
    Preconditions.checkNotNull(credential);
    // isAssignableFrom on the runtime class accepts subclasses too, so a subclass of
    // PasswordCredential takes this branch.
    if (PasswordCredential.class.isAssignableFrom(credential.getClass())) {
      return PasswordCredential.toProto((PasswordCredential) credential, idToken);
    }

    if (PhoneAuthCredential.class.isAssignableFrom(credential.getClass())) {
      return PhoneAuthCredential.toProto((PhoneAuthCredential) credential, idToken);
    }

    if (NameValuePair.class.isAssignableFrom(credential.getClass())) {
      return NameValuePair.toProto((NameValuePair) credential, idToken);
    }

    if (GitHubCredential.class.isAssignableFrom(credential.getClass())) {
      return GitHubCredential.toProto((GitHubCredential) credential, idToken);
    }

    if (SingleValueHolder.class.isAssignableFrom(credential.getClass())) {
      return SingleValueHolder.toProto((SingleValueHolder) credential, idToken);
    }

    if (PendingCredential.class.isAssignableFrom(credential.getClass())) {
      return PendingCredential.toProto((PendingCredential) credential, idToken);
    }

    // Reached for any other AuthCredential subclass, because none of the checks above matched its
    // runtime class.
    throw new IllegalArgumentException("Unsupported credential type.");
  }
}
