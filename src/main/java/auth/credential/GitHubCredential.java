/*
 * GitHub credential holding one non-empty token. It reports github.com as both provider and
 * sign-in method, can be copied, parcels the token as field 1, and converts to a zzait through
 * toProto.
 */
package auth.credential;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.internal.firebase_auth_api.zzait;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public class GitHubCredential extends AuthCredential
{
	public static final Parcelable.Creator<GitHubCredential> CREATOR =
		new GitHubCredentialCreator();

	public String token;

	public GitHubCredential(String token) {
		// A null or empty token is rejected here; copy runs this same check again on the current
		// token.
		this.token = Preconditions.checkNotEmpty(token);
	}

	/* Wraps the credential's token and provider, together with the given string, into a zzait. */
	public static zzait toProto(GitHubCredential credential, String jwt) {
		Preconditions.checkNotNull(credential);
		// Only the token, the provider string and the jwt argument are filled in; every other
		// zzait slot is passed as null.
		return new zzait(null, credential.token, credential.getProvider(), null, null, null, jwt, null, null);
	}

	@Override
	public String getProvider() {
		return "github.com";
	}

	@Override
	public String getSignInMethod() {
		return "github.com";
	}

	@Override
	public final AuthCredential copy() {
		return new GitHubCredential(token);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		int start = SafeParcelWriter.beginObjectHeader(dest);
		SafeParcelWriter.writeString(dest, 1, this.token, false);
		SafeParcelWriter.finishObjectHeader(dest, start);
	}
}
