package auth.credential;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.internal.firebase_auth_api.zzahn;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.FirebaseUserMetadata;
import com.google.firebase.auth.UserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in user as the app and the auth internals see it: a FirebaseUser that also carries
 * its phone number, tokens, provider ids and second factors, and can be sent in a Parcel.
 */
public abstract class UserProfile extends FirebaseUser implements Parcelable {

    public String getPhoneNumber() { return null; }
    public String getAccessToken() { return null; }
    public String getRefreshToken() { return null; }
    public List<String> getProviderIds() { return new ArrayList<>(); }
    public List<CredentialInfo> getEnrolledFactors() { return new ArrayList<>(); }
    public void setEnrolledFactors(List<CredentialInfo> enrolledFactors) { }
    public UserInfoListHolder toUserRecord() { return null; }

    public abstract zzahn getUserResponse();
    public abstract void setUserResponse(zzahn userResponse);
    public abstract void setMultiFactorInfo(List<? extends FactorInfo> factors);
    public abstract List<? extends UserInfo> getProviderData();
    public abstract UserMetadataProvider getUserMetadata();
    public abstract UserProfile setUserInfos(List<? extends UserInfo> users);
    public abstract FirebaseApp getFirebaseApp();

    @Override
    public FirebaseUserMetadata getMetadata() { return getUserMetadata(); }

    /** The same user, no longer anonymous. */
    public UserProfile clearAnonymousFlag() { return this; }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(getUid());
    }
}
