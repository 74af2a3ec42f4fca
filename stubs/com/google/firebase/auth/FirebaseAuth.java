// Stand-in for Firebase Auth: keeps accounts in memory (e-mail/password, anonymous, custom token); Google, Facebook and OAuth providers fail politely.
package com.google.firebase.auth;

import android.app.Activity;
import android.net.Uri;
import android.util.Base64;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONObject;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Lost when the process ends, together with the current user, whereas Firebase keeps accounts
     * on its servers and restores the signed-in user at start.
     */
    private final Map<String, LocalUser> users = new LinkedHashMap<>();
    private LocalUser current;

    public static FirebaseAuth getInstance() { return INSTANCE; }

    public synchronized FirebaseUser getCurrentUser() { return current; }

    public synchronized void signOut() { current = null; }

    public Task<AuthResult> getPendingAuthResult() { return null; }

    public synchronized Task<AuthResult> signInAnonymously() {
        if (current != null && current.anonymous) return signedIn(current, false);
        return signedIn(add(new LocalUser(null, null, "anonymous")), true);
    }

    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return fail("ERROR_INVALID_EMAIL", "The email address is badly formatted.");
        if (find(email) != null) return fail("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.");
        if (password == null || password.length() < 6) return fail("ERROR_WEAK_PASSWORD", "The given password is invalid. [ Password should be at least 6 characters ]");
        LocalUser user = add(new LocalUser(null, email.trim(), "password"));
        user.password = password;
        return signedIn(user, true);
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return fail("ERROR_INVALID_EMAIL", "The email address is badly formatted.");
        LocalUser user = find(email);
        if (user == null) return fail("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier. The user may have been deleted.");
        if (user.password == null || !user.password.equals(password)) return fail("ERROR_WRONG_PASSWORD", "The password is invalid or the user does not have a password.");
        return signedIn(user, false);
    }

    public synchronized Task<AuthResult> signInWithCustomToken(String token) {
        if (token == null || token.isEmpty()) return fail("ERROR_INVALID_CUSTOM_TOKEN", "The custom token format is incorrect. Please check the documentation.");
        // Here the token string itself becomes the uid and an unknown one creates a user, whereas
        // Firebase accepts only a signed custom-token JWT and takes the uid from its claims.
        LocalUser user = users.get(token);
        return user != null ? signedIn(user, false) : signedIn(add(new LocalUser(token, null, "custom")), true);
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        return fail("ERROR_OPERATION_NOT_ALLOWED", "The sign-in provider " + credential.getProvider() + " is not available on this device.");
    }

    public Task<AuthResult> startActivityForSignInWithProvider(Activity activity, OAuthProvider provider) {
        return fail("ERROR_OPERATION_NOT_ALLOWED", "The sign-in provider " + provider.getProviderId() + " is not available on this device.");
    }

    synchronized Task<GetTokenResult> idToken(FirebaseUser user) {
        Map<String, Object> claims = new HashMap<>();
        Map<String, Object> firebase = new HashMap<>();
        firebase.put("sign_in_provider", user instanceof LocalUser ? ((LocalUser) user).provider : null);
        long now = System.currentTimeMillis() / 1000L;
        claims.put("user_id", user.getUid()); claims.put("sub", user.getUid()); claims.put("iat", now); claims.put("exp", now + 3600);
        if (user.getEmail() != null) { claims.put("email", user.getEmail()); claims.put("email_verified", user.isEmailVerified()); }
        claims.put("firebase", firebase);
        // The token is an unsigned JWT with an empty signature part, unlike Firebase ID tokens,
        // which are RS256-signed.
        String token = encode("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + encode(new JSONObject(claims).toString()) + ".";
        return Tasks.forResult(new GetTokenResult(token, claims));
    }

    synchronized Task<Void> reload(FirebaseUser user) {
        return users.containsKey(user.getUid()) ? Tasks.forResult(null) : fail("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier. The user may have been deleted.");
    }

    /**
     * Deletes at once, unlike Firebase, which can fail with ERROR_REQUIRES_RECENT_LOGIN when the
     * last sign-in is too old.
     */
    synchronized Task<Void> delete(FirebaseUser user) {
        if (users.remove(user.getUid()) == null) return fail("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier. The user may have been deleted.");
        if (current != null && current.uid.equals(user.getUid())) current = null;
        return Tasks.forResult(null);
    }

    synchronized Task<Void> updateProfile(FirebaseUser user, UserProfileChangeRequest request) {
        LocalUser local = users.get(user.getUid());
        if (local == null) return fail("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier. The user may have been deleted.");
        // Only the display name is copied, and always, even when the request left it unset;
        // Firebase applies just the fields a request sets, photo URI included.
        local.displayName = request.displayName;
        return Tasks.forResult(null);
    }

    /** The auth server's side (the services stand-in): sets an account's e-mail (unverified again) or marks it verified. */
    public synchronized boolean updateUser(String uid, String email, boolean verified) {
        LocalUser user = users.get(uid);
        if (user == null || (email != null && find(email) != null && find(email) != user)) return false;
        if (email != null && !email.equalsIgnoreCase(user.email)) { user.email = email; user.verified = false; }
        user.verified |= verified;
        return true;
    }

    private LocalUser find(String email) {
        for (LocalUser u : users.values()) if (u.email != null && u.email.equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    private LocalUser add(LocalUser user) { users.put(user.uid, user); return user; }

    private Task<AuthResult> signedIn(LocalUser user, boolean isNew) {
        current = user;
        Map<String, Object> profile = new HashMap<>();
        if (user.email != null) profile.put("email", user.email);
        if (user.displayName != null) { profile.put("name", user.displayName); profile.put("displayName", user.displayName); }
        return Tasks.forResult(new AuthResult() {
            public FirebaseUser getUser() { return user; }
            public AdditionalUserInfo getAdditionalUserInfo() {
                return new AdditionalUserInfo() {
                    public Map<String, Object> getProfile() { return profile; }
                    public boolean isNewUser() { return isNew; }
                };
            }
        });
    }

    private static <T> Task<T> fail(String code, String message) { return Tasks.forException(new FirebaseAuthException(code, message)); }

    private static String encode(String s) { return Base64.encodeToString(s.getBytes(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP); }

    private static String newUid() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 28; i++) sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        return sb.toString();
    }

    static final class LocalUser extends FirebaseUser implements FirebaseUserMetadata {
        final String uid;
        final long created = System.currentTimeMillis();
        String email, password, displayName, provider;
        boolean anonymous, verified;

        LocalUser(String uid, String email, String provider) {
            this.uid = uid != null ? uid : newUid(); this.email = email; this.provider = provider; this.anonymous = "anonymous".equals(provider);
        }

        @Override public String getUid() { return uid; }
        @Override public String getEmail() { return email; }
        @Override public String getDisplayName() { return displayName; }
        @Override public Uri getPhotoUrl() { return null; }
        @Override public String getProviderId() { return "firebase"; }
        @Override public String getTenantId() { return null; }
        @Override public boolean isAnonymous() { return anonymous; }
        @Override public boolean isEmailVerified() { return verified; }
        @Override public FirebaseUserMetadata getMetadata() { return this; }
        @Override public long getCreationTimestamp() { return created; }
    }
}
