package auth.credential;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.firebase.auth.FirebaseUserMetadata;

/** A user's sign-in times, as the auth user hands them out, parcelable. */
public interface UserMetadataProvider extends FirebaseUserMetadata, SafeParcelable {
}
