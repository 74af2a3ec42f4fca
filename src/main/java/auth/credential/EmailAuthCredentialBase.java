/*
 * Abstract credential that adds getters for the email, the password and the sign-in link.
 */
package auth.credential;

public abstract class EmailAuthCredentialBase
		extends AuthCredential
{

	public abstract String getEmail() ;

	public abstract String getPassword();

	public abstract String getSignInLink();
}
