package auth.credential;

import safeparcel.BaseParcelable;

/**
 * Base for credentials; copy returns a new instance.
 */
public abstract class AuthCredential
		extends BaseParcelable {

	public abstract String getProvider();

	public abstract String getSignInMethod();

	public abstract AuthCredential copy();
}
