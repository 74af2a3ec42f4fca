/*
 * Static helper that builds a PasswordCredential from an email and a password.
 */
package auth.credential;

public abstract class CredentialFactory
{
	public static AuthCredential create(String email, String password)
	{
		return new PasswordCredential(email, password);
	}
}
