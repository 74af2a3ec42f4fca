/*
 * Rebuilds a DefaultFirebaseUser from a Parcel produced by its writeToParcel. Fields are read by
 * id, in whatever order they appear. Any field that is absent keeps its default, null or false for
 * newUser, and every value is passed unchanged to the all-field constructor.
 */
package auth.internal;

import android.os.Parcel;
import android.os.Parcelable;

import auth.credential.CredentialInfo;
import auth.credential.PendingCredential;

import com.google.android.gms.internal.firebase_auth_api.zzahn;

import java.util.ArrayList;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * A raw Parcelable.Creator, so createFromParcel returns Object. DefaultFirebaseUser.CREATOR holds
 * an instance of it.
 */
public final class FirebaseUserCreator implements Parcelable.Creator {
  @Override
  public final Object createFromParcel(Parcel parcel) {
    // Reads the object header and returns the end position, which bounds the loop below.
    int end = SafeParcelReader.validateObjectHeader(parcel);
    zzahn userResponse = null;
    FirebaseUserInfo firebaseUserInfo = null;
    String userId = null;
    String userClassName = null;
    ArrayList<FirebaseUserInfo> userInfos = null;
    ArrayList<String> providerIds = null;
    String version = null;
    Boolean anonymousFlag = null;
    UserMetadata userMetadata = null;
    PendingCredential pendingCredential = null;
    UserInfoList userInfoList = null;
    ArrayList<CredentialInfo> enrolledFactors = null;
    boolean newUser = false;
    // Each pass reads one field header, and its id selects the case. The ids match those in
    // DefaultFirebaseUser.writeToParcel.
    while (parcel.dataPosition() < end) {
      int header = SafeParcelReader.readHeader(parcel);
      switch (SafeParcelReader.getFieldId(header)) {
          case 1:
            userResponse = (zzahn) SafeParcelReader.createParcelable(parcel, header, zzahn.CREATOR);
            break;
          case 2:
            firebaseUserInfo =
                (FirebaseUserInfo)
                    SafeParcelReader.createParcelable(parcel, header, FirebaseUserInfo.CREATOR);
            break;
          case 3:
            userId = SafeParcelReader.createString(parcel, header);
            break;
          case 4:
            userClassName = SafeParcelReader.createString(parcel, header);
            break;
          case 5:
            userInfos = SafeParcelReader.createTypedList(parcel, header, FirebaseUserInfo.CREATOR);
            break;
          case 6:
            providerIds = SafeParcelReader.createStringList(parcel, header);
            break;
          case 7:
            version = SafeParcelReader.createString(parcel, header);
            break;
          case 8:
            // Read as a Boolean so that a missing field stays null, leaving isAnonymous to compute
            // the value later.
            anonymousFlag = SafeParcelReader.readBooleanObject(parcel, header);
            break;
          case 9:
            userMetadata =
                (UserMetadata)
                    SafeParcelReader.createParcelable(parcel, header, UserMetadata.CREATOR);
            break;
          case 10:
            newUser = SafeParcelReader.readBoolean(parcel, header);
            break;
          case 11:
            pendingCredential =
                (PendingCredential)
                    SafeParcelReader.createParcelable(parcel, header, PendingCredential.CREATOR);
            break;
          case 12:
            userInfoList =
                (UserInfoList)
                    SafeParcelReader.createParcelable(parcel, header, UserInfoList.CREATOR);
            break;
          case 13:
            enrolledFactors =
                SafeParcelReader.createTypedList(parcel, header, CredentialInfo.CREATOR);
            break;
          default:
            // Ids outside 1 to 13 are skipped, so a parcel carrying extra fields still loads.
            SafeParcelReader.skipUnknownField(parcel, header);
            break;
      }
    }
    // Throws if reading did not stop exactly at the recorded end, which catches a length mismatch.
    SafeParcelReader.ensureAtEnd(parcel, end);
    return new DefaultFirebaseUser(
        userResponse,
        firebaseUserInfo,
        userId,
        userClassName,
        userInfos,
        providerIds,
        version,
        anonymousFlag,
        userMetadata,
        newUser,
        pendingCredential,
        userInfoList,
        enrolledFactors);
  }

  @Override
  public final Object[] newArray(int size) {
    return new DefaultFirebaseUser[size];
  }
}
