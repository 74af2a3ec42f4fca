/*
 * Abstract parcelable wrapper whose subclasses hand out an AuthProvider through getAuthCredential.
 */
package auth.credential;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

public abstract class AuthCredentialHolder
		extends AbstractSafeParcelable
{
	public abstract AuthProvider getAuthCredential();
}
