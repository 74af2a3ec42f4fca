/*
 * Email credential that signs in with either a password or an email link, and also carries a
 * tenant id and a force-refresh flag. The constructor demands a non-empty email and at least one
 * of password or link. getSignInMethod then picks the method by whether the password is empty.
 * copy and writeToParcel carry all five fields, while setTenantFromUser changes the instance in
 * place and returns it for chaining.
 */
package auth.credential;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.android.gms.common.internal.Preconditions;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public class EmailAuthCredential extends AuthCredential {
    public static final Parcelable.Creator<EmailAuthCredential> CREATOR =
            new EmailAuthCredentialCreator();

    public String email;
    public String password;
    public final String emailLink;
    public boolean forceRefresh;
    public String tenantId;

    public EmailAuthCredential(String email, String password, String emailLink, String tenantId, boolean forceRefresh) {
        // checkNotEmpty throws on a null or empty email and otherwise returns the value.
        this.email = Preconditions.checkNotEmpty(email);
        // Supplying both is allowed; construction fails only when both are null or empty, for
        // example password "" with emailLink null throws.
        if (TextUtils.isEmpty(password) && TextUtils.isEmpty(emailLink)) {
            throw new IllegalArgumentException(
                    "Cannot create an EmailAuthCredential without a password or emailLink.");
        }
        this.password = password;
        this.emailLink = emailLink;
        this.tenantId = tenantId;
        this.forceRefresh = forceRefresh;
    }

    @Override
    public String getProvider() {
        return "password";
    }

    @Override
    public String getSignInMethod() {
        // The password takes precedence: with both set, the method is password. A null or empty
        // password falls back to emailLink.
        return TextUtils.isEmpty(password) ? "emailLink" : "password";
    }

    @Override
    public final AuthCredential copy() {
        // The copy goes back through the constructor, so the same non-empty checks run again on
        // the copied values.
        return new EmailAuthCredential(this.email, this.password, this.emailLink, this.tenantId, this.forceRefresh);
    }

    /**
     * Takes the tenant id from the given user and sets the force-refresh flag.
     */
    public final EmailAuthCredential setTenantFromUser(UserProfile firebaseUser) {
        this.tenantId = firebaseUser.getTenantId();
        this.forceRefresh = true;
        return this;
    }

    public final String getTenantId() {
        return this.tenantId;
    }

    public final boolean hasEmailLink() {
        return !TextUtils.isEmpty(this.emailLink);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(dest);
        SafeParcelWriter.writeString(dest, 1, this.email, false);
        SafeParcelWriter.writeString(dest, 2, this.password, false);
        SafeParcelWriter.writeString(dest, 3, this.emailLink, false);
        SafeParcelWriter.writeString(dest, 4, this.tenantId, false);
        SafeParcelWriter.writeBoolean(dest, 5, this.forceRefresh);
        SafeParcelWriter.finishObjectHeader(dest, start);
    }

    public final String getEmailField() {
        return this.email;
    }


    public final String getPasswordField() {
        return this.password;
    }

    public final String getEmailLinkField() {
        return this.emailLink;
    }



    public final boolean isForceRefresh() {
        return this.forceRefresh;
    }
}
