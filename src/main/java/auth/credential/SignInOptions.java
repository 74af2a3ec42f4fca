/*
 * Carries the options of an e-mail link sign-in and writes them to a safe parcel. Its reading side
 * is SignInOptionsCreator, which has to use the same ids.
 */
package auth.credential;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/** Options of an e-mail link sign-in: the link's URL and package, and two flags (fields 2 to 5). */
public class SignInOptions extends AbstractSafeParcelable {
    public static final Parcelable.Creator CREATOR = new SignInOptionsCreator();
    public final String url, packageName;
    public final boolean installIfNotAvailable, handleCodeInApp;

    public SignInOptions(String url, String packageName, boolean installIfNotAvailable, boolean handleCodeInApp) {
        this.url = url;
        this.packageName = packageName;
        this.installIfNotAvailable = installIfNotAvailable;
        this.handleCodeInApp = handleCodeInApp;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        // The ids start at 2, and no field 1 is written, so a reader has to match each field by
        // id.
        SafeParcelWriter.writeString(parcel, 2, url, false);
        SafeParcelWriter.writeString(parcel, 3, packageName, false);
        // The two flags are primitives, so they are always written, even when false.
        SafeParcelWriter.writeBoolean(parcel, 4, installIfNotAvailable);
        SafeParcelWriter.writeBoolean(parcel, 5, handleCodeInApp);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }
}
