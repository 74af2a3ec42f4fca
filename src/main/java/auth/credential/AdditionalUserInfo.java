/*
 * Parcelable contract giving a sign-in's provider data map and its new-user flag.
 */
package auth.credential;

import java.util.Map;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

public interface AdditionalUserInfo extends SafeParcelable
{

    Map getProviderData();

    boolean isNewUser();
}
