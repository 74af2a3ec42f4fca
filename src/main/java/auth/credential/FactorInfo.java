package auth.credential;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

/** A second sign-in factor enrolled for a user: by phone (TokenResponse) or by an app code (ProviderUserInfo). */
public abstract class FactorInfo extends AbstractSafeParcelable {
}
