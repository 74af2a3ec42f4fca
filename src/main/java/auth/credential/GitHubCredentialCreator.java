/*
 * Rebuilds a GitHubCredential from a safe parcel, taking field 1 as the token and skipping every
 * other field.
 */
package auth.credential;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/** Reads the token of a GitHubCredential from field 1. */
public final class GitHubCredentialCreator implements Parcelable.Creator<GitHubCredential> {
    @Override
    public GitHubCredential createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // The token stays null when field 1 is absent. If field 1 appears more than once, the last
        // occurrence wins.
        String token = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            if (SafeParcelReader.getFieldId(header) == 1) token = SafeParcelReader.createString(parcel, header);
            else SafeParcelReader.skipUnknownField(parcel, header);
        }
        // Fails if reading did not stop exactly at the end that the header announced.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new GitHubCredential(token);
    }

    @Override
    public GitHubCredential[] newArray(int size) {
        return new GitHubCredential[size];
    }
}
