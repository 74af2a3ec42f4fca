package auth.credential;

import java.util.Map;

import safeparcel.SafeParcel;

/**
 * Extra user data and a new-user flag.
 */
public interface AdditionalUserInfo extends SafeParcel
{

    Map getProviderData();

    boolean isNewUser();
}
