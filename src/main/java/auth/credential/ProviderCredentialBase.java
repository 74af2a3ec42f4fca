/*
 * Abstract subtype of BaseCredential that adds no members and inherits the providerId field.
 */
package auth.credential;

public abstract class ProviderCredentialBase
		extends BaseCredential {}
