// Stand-in for AndroidX Credential Manager: no account provider is on this machine, so a fetch reports that no credential is available; clearing state succeeds.
package androidx.credentials;

import android.content.Context;
import android.os.CancellationSignal;

import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialException;

import java.util.concurrent.Executor;

public interface CredentialManager {
    static CredentialManager create(Context context) {
        return new CredentialManager() {};
    }

    default void getCredentialAsync(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal, Executor executor, CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        executor.execute(() -> callback.onError(new GetCredentialException("android.credentials.GetCredentialException.TYPE_NO_CREDENTIAL", "No credentials available")));
    }

    default void clearCredentialStateAsync(ClearCredentialStateRequest request, CancellationSignal cancellationSignal, Executor executor, CredentialManagerCallback<Void, ClearCredentialException> callback) {
        executor.execute(() -> callback.onResult(null));
    }
}
