package auth.credential;

import safeparcel.BaseParcelable;

/**
 * Parcelable wrapper that exposes an AuthProvider.
 */
public abstract class AuthCredentialHolder
		extends BaseParcelable
{
	public abstract AuthProvider getAuthCredential();
}
