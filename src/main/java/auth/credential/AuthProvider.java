package auth.credential;

import safeparcel.BaseParcelable;

/**
 * Empty parcelable base.
 */
public abstract class AuthProvider
		extends BaseParcelable {}
