/*
 * Empty abstract parcelable base class that declares no members of its own.
 */
package auth.credential;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

public abstract class AuthProvider
		extends AbstractSafeParcelable {}
