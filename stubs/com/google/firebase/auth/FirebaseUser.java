// Stand-in for Firebase Auth: FirebaseUser; its account jobs are done by the local FirebaseAuth.
package com.google.firebase.auth;

import android.net.Uri;
import com.google.android.gms.tasks.Task;

/**
 * getIdToken ignores forceRefresh, which in Firebase Auth forces a fresh token; every task here is
 * handed to the local FirebaseAuth.
 */
public abstract class FirebaseUser {
    public abstract String getUid();
    public abstract String getEmail();
    public abstract String getDisplayName();
    public abstract Uri getPhotoUrl();
    public abstract String getProviderId();
    public abstract String getTenantId();
    public abstract boolean isAnonymous();
    public abstract boolean isEmailVerified();
    public abstract FirebaseUserMetadata getMetadata();

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) { return FirebaseAuth.getInstance().idToken(this); }
    public Task<Void> reload() { return FirebaseAuth.getInstance().reload(this); }
    public Task<Void> delete() { return FirebaseAuth.getInstance().delete(this); }
    public Task<Void> updateProfile(UserProfileChangeRequest request) { return FirebaseAuth.getInstance().updateProfile(this, request); }
}
