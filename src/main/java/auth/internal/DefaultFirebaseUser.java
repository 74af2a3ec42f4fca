/*
 * Holds a signed-in user's state: a zzahn response, a list of FirebaseUserInfo entries with one
 * chosen as primary, provider ids, flags, metadata, a pending credential and multi-factor data.
 * Profile getters such as getUid, getEmail and getPhotoUrl delegate to the primary entry, so
 * primaryUserInfo must be set first, either by setUserInfos or by the all-field constructor.
 * isAnonymous caches its answer in anonymousFlag, and isAnonymous and getTenantId both decode
 * claims from the response's zzc() string through GetTokenResultFactory. Instances round-trip
 * through a Parcel: writeToParcel writes fields 1 to 13 and FirebaseUserCreator reads them back
 * into the all-field constructor.
 */
package auth.internal;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.FirebaseApp;

import auth.credential.AuthTokenResult;
import auth.credential.CredentialInfo;
import auth.credential.FactorInfo;
import auth.credential.PendingCredential;
import com.google.firebase.auth.UserInfo;
import auth.credential.UserInfoListHolder;
import auth.credential.UserMetadataProvider;
import auth.credential.UserProfile;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.internal.firebase_auth_api.zzahn;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * Concrete implementation of the user object. This object stores the information returned by the
 * backend, this information includes UserInfos, UserMetadata and the user response.
 */
public class DefaultFirebaseUser extends UserProfile {

  /**
   * Creator that rebuilds instances from the numbered fields written by writeToParcel.
   */
  public static final Parcelable.Creator<DefaultFirebaseUser> CREATOR =
      new FirebaseUserCreator();

  /** Stores the response received from the API. */
  public zzahn userResponse;

  /** The user info of the "firebase" provider, or else the first user info. */
  public FirebaseUserInfo primaryUserInfo;

  /** Name of the app instance that the user belongs to. */
  public String userId;

  /**
   * Set to a fixed class-name string by the first constructor and written as parcel field 4.
   */
  public String userClassName;

  /**
   * Every entry given to setUserInfos, the primary one included, kept in the order received.
   */
  public List<FirebaseUserInfo> userInfos;
  /**
   * Provider ids of the entries whose provider id is not "firebase", filled by setUserInfos.
   */
  public List<String> providerIds;
  public String version;

  /**
   * Cached anonymity answer. Null means not yet computed, true is recomputed on every isAnonymous
   * call, and false is kept once set.
   */
  public Boolean anonymousFlag;

  /** This stores the user metadata. */
  public UserMetadata userMetadata;

  public boolean newUser;

  /** This stores the pendingCredential. */
  public PendingCredential pendingCredential;

  /**
   * Multi-factor entries split by type. Null when setMultiFactorInfo received a null or empty
   * list.
   */
  public UserInfoList multiFactorInfo;

  public List<CredentialInfo> enrolledFactors;

  /** @param firebaseApp the app instance that the user belongs to. */
  public DefaultFirebaseUser(FirebaseApp firebaseApp, List<? extends UserInfo> userInfos) {
    // A null app fails here. Only the app's name is kept, and getFirebaseApp looks the app up
    // again by that name.
    Preconditions.checkNotNull(firebaseApp);
    this.userId = firebaseApp.getName();
    this.userClassName = "com.google.firebase.auth.internal.DefaultFirebaseUser";
    this.version = "2";
    // Fills userInfos, providerIds and primaryUserInfo. userResponse stays null until
    // setUserResponse is called.
    setUserInfos(userInfos);
  }

  /**
   * Assigns every field exactly as given, with no checks or defaults, so fields missing from a
   * parcel stay null here.
   */
  public DefaultFirebaseUser(
      zzahn userResponse,
      FirebaseUserInfo firebaseUserInfo,
      String userId,
      String userClassName,
      List<FirebaseUserInfo> userInfos,
      List<String> providerIds,
      String version,
      Boolean anonymousFlag,
      UserMetadata userMetadata,
      boolean newUser,
      PendingCredential pendingCredential,
      UserInfoList userInfoList,
      List<CredentialInfo> arrayList) {
    this.userResponse = userResponse;
    this.primaryUserInfo = firebaseUserInfo;
    this.userId = userId;
    this.userClassName = userClassName;
    this.userInfos = userInfos;
    this.providerIds = providerIds;
    this.version = version;
    this.anonymousFlag = anonymousFlag;
    this.userMetadata = userMetadata;
    this.newUser = newUser;
    this.pendingCredential = pendingCredential;
    this.multiFactorInfo = userInfoList;
    this.enrolledFactors = arrayList;
  }

  /**
   * Replaces the "2" set by the first constructor and returns this so calls can be chained.
   */
  public final DefaultFirebaseUser setVersion(String version) {
    this.version = version;
    return this;
  }

  @Override
  public final zzahn getUserResponse() {

    return this.userResponse;
  }

  @Override
  public final void setUserResponse(zzahn userResponse) {
    // Rejects null, although the all-field constructor accepts a null response.
    this.userResponse =  Preconditions.checkNotNull(userResponse);
  }

  @Override
  public final void setEnrolledFactors(List<CredentialInfo> enrolledFactors) {
    // A null argument becomes an empty list, so this setter never stores null.
    this.enrolledFactors = enrolledFactors == null ? new ArrayList<>() : enrolledFactors;
  }

  /**
   * Marks the user as not anonymous.
   */
  @Override
  public final UserProfile clearAnonymousFlag() {
    this.anonymousFlag = false;
    return this;
  }

  /**
   * Sets the pendingCredential.
   */
  public final void setPendingCredential(PendingCredential pendingCredential) {
    this.pendingCredential = pendingCredential;
  }

  /**
   * Sets the user metadata.
   */
  public final void setUserMetadata(UserMetadata userMetadata) {
    this.userMetadata = userMetadata;
  }

  /**
   * Sets the new-user flag.
   */
  public final void setNewUser(boolean newUser) {
    this.newUser = newUser;
  }

  @Override
  public String getUid() {
    return primaryUserInfo.getUid();
  }

  /**
   * Returns the provider id of the primary user info.
   */
  @Override
  public String getProviderId() {
    return primaryUserInfo.getProviderId();
  }

  public final PendingCredential getPendingCredential() {
    return this.pendingCredential;
  }

    @Override
    public final void setMultiFactorInfo(List<? extends FactorInfo> usersInfoList) {
        // A null or empty list stores null, which getMultiFactorInfoList then reports as an empty
        // list.
        multiFactorInfo = UserInfoList.fromList(usersInfoList);
    }

    public final List<FactorInfo> getMultiFactorInfoList() {
        if (this.multiFactorInfo != null) {
            // Returns a new list with all TokenResponse entries before all ProviderUserInfo
            // entries, whatever order setMultiFactorInfo received.
            return this.multiFactorInfo.toCombinedList();
        }
        return new ArrayList<>();
    }

  @Override
  public final List<CredentialInfo> getEnrolledFactors() {
    return  this.enrolledFactors;
  }

  public final List<FirebaseUserInfo> getUserInfos() {
        return userInfos;

  }

  public final boolean isNewUser() {
    return newUser;
  }

  @Override
  public String getEmail() {
    return  this.primaryUserInfo.getEmail();
  }


  @Override
  public boolean isAnonymous() {
      Boolean cachedFlag = this.anonymousFlag;
      // Recomputes only when the cache is missing or true. Once it is false, the token and
      // provider list are no longer consulted.
      if (cachedFlag == null || cachedFlag.booleanValue()) {
          String signInProvider = "";
          zzahn userResponse = this.userResponse;
          if (userResponse != null) {
              // The sign-in provider comes from the claims decoded from the response's zzc()
              // string. It stays an empty string when there is no response.
              AuthTokenResult tokenResult = GetTokenResultFactory.createTokenResult(userResponse.zzc());
              if (tokenResult != null) {
                  signInProvider = tokenResult.getSignInProvider();
              }
          }
          boolean anonymous = true;
          // The user is not anonymous when there is more than one provider entry or the sign-in
          // provider is "custom". For example, two entries give false, while one entry with
          // provider "anonymous" gives true.
          if (getProviderData().size() > 1 || (signInProvider != null && signInProvider.equals("custom"))) {
              anonymous = false;
          }
          this.anonymousFlag = Boolean.valueOf(anonymous);
      }
      return this.anonymousFlag.booleanValue();
  }

  @Override
  public boolean isEmailVerified() {
      return this.primaryUserInfo.isEmailVerified();
  }

  @Override
  public String getDisplayName() {
    return  this.primaryUserInfo.getDisplayName();
  }


  @Override
  public Uri getPhotoUrl() {
     return primaryUserInfo.getPhotoUri();

  }

  @Override
  public List<? extends UserInfo> getProviderData() {
   return this.userInfos;
  }

  /**
   * Returns the tenant from the "firebase" claim of the access token, or {@code null}.
   */
  @Override
  public String getTenantId() {
    zzahn userResponse = this.userResponse;
    String tenantId = null;
    // Without a response or its zzc() string there are no claims to decode, so the tenant is null.
    if (userResponse != null && userResponse.zzc() != null) {
      // Reads the nested "firebase" claim map and its "tenant" entry. A token that fails to parse
      // yields empty claims, so get("firebase") is null and the result is null.
      Map claims =
          (Map) GetTokenResultFactory.createTokenResult(this.userResponse.zzc()).getClaims().get(
              "firebase");
      if (claims != null) {
        tenantId = (String) claims.get("tenant");
      }
      return tenantId;
    }
    return null;
  }

  @Override
  public String getPhoneNumber() {
   return primaryUserInfo.getPhoneNumber();
  }

  @Override
  public UserMetadataProvider getUserMetadata() {
    return  this.userMetadata;
  }

    @Override
    public UserInfoListHolder toUserRecord() {
        return new UserRecordWrapper(this);
    }

  /**
   * Replaces the user infos. The "firebase" entry becomes the primary user info, falling back to
   * the first entry; the provider ids of the other entries are collected.
   */
  @Override
  public final synchronized UserProfile setUserInfos(List<? extends UserInfo> users) {
      // users must be non-null. Each entry must be a FirebaseUserInfo, because of the casts below.
      Preconditions.checkNotNull(users);
      this.userInfos = new ArrayList(users.size());
      this.providerIds = new ArrayList<>(users.size());
        for (int i = 0; i < users.size(); i++) {
            UserInfo userInfo = (UserInfo) users.get(i);
            // Every "firebase" entry replaces the primary, so the last one wins. All entries go
            // into userInfos, but only the non-"firebase" ones add a provider id.
            if (userInfo.getProviderId().equals("firebase")) {
                this.primaryUserInfo = (FirebaseUserInfo) userInfo;
            } else {
                this.providerIds.add(userInfo.getProviderId());
            }
            this.userInfos.add((FirebaseUserInfo) userInfo);
        }
        // Falls back to the first entry only while primaryUserInfo is still null, which requires a
        // non-empty list. For example, entries google.com and password give primary google.com and
        // providerIds [google.com, password].
        if (this.primaryUserInfo == null) {
            this.primaryUserInfo = (FirebaseUserInfo) this.userInfos.get(0);
        }
        return this;
    }

  @Override
  public final FirebaseApp getFirebaseApp() {
    // Resolves the app from the name stored in userId by the first constructor.
    return FirebaseApp.getInstance(userId);
  }


  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    // Field ids 1 to 13 must match the cases in FirebaseUserCreator. Changing an id or its type
    // here breaks reading.
    int start = SafeParcelWriter.beginObjectHeader(parcel);
    SafeParcelWriter.writeParcelable(parcel, 1, getUserResponse(), flags, false);
    SafeParcelWriter.writeParcelable(parcel, 2, this.primaryUserInfo, flags, false);
    SafeParcelWriter.writeString(parcel, 3, this.userId, false);
    SafeParcelWriter.writeString(parcel, 4, this.userClassName, false);
    SafeParcelWriter.writeTypedList(parcel, 5, this.userInfos, false);
    SafeParcelWriter.writeStringList(parcel, 6, getProviderIds(), false);
    SafeParcelWriter.writeString(parcel, 7, this.version, false);
    // Calls isAnonymous rather than writing anonymousFlag, so the flag is computed and cached
    // first and is never written as null.
    SafeParcelWriter.writeBooleanObject(parcel, 8, isAnonymous(), false);
    SafeParcelWriter.writeParcelable(parcel, 9, getUserMetadata(), flags, false);
    SafeParcelWriter.writeBoolean(parcel, 10, this.newUser);
    SafeParcelWriter.writeParcelable(parcel, 11, this.pendingCredential, flags, false);
    SafeParcelWriter.writeParcelable(parcel, 12, this.multiFactorInfo, flags, false);
    SafeParcelWriter.writeTypedList(parcel, 13, getEnrolledFactors(), false);
    SafeParcelWriter.finishObjectHeader(parcel, start);
  }

  @Override
  public final String getAccessToken() {
    // The same zzc() string that isAnonymous and getTenantId decode into claims.
    return getUserResponse().zzc();
  }

  @Override
  public final String getRefreshToken() {
    return this.userResponse.zzf();
  }

  @Override
  public final List<String> getProviderIds() {
    return this.providerIds;
  }

}
