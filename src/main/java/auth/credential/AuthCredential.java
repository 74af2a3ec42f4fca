/*
 * Abstract parcelable credential whose subclasses report a provider and a sign-in method, and
 * return a copy of themselves.
 */
package auth.credential;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

public abstract class AuthCredential
		extends AbstractSafeParcelable {

	public abstract String getProvider();

	public abstract String getSignInMethod();

	public abstract AuthCredential copy();
}
