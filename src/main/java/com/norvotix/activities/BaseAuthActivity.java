/*
 * Signs users in to Firebase Auth through several routes: Microsoft, Yahoo and Apple OAuth,
 * Facebook, a Google ID token from Credential Manager, email and password, and custom tokens. Most
 * successful sign-ins pass through storeUserDisplayName and then handleSignInResult, which checks
 * the uid and calls completeSignIn; that step either asks about an account marked for removal or
 * runs runSignInJob, whose cloud-sync callback finishes with a DoneCallback or a NavigationEvent.
 * The same activity also validates and verifies email addresses, sends password resets, deletes
 * accounts, signs out and wipes local user data, and logs Firebase Analytics events. The flows
 * share the auth, credentialManager, callbackManager, progressDialog, signInMethod and loading
 * fields, plus the static isPendingSignInPrompt flag. setSignInMethod should run before the
 * Facebook and Credential Manager flows, because it creates the managers they rely on.
 */
package com.norvotix.activities;

import achievements.AchievementsRefresher;
import achievements.LegacyMigrator;
import achievements.RemoteConfigReader;
import achievements.ScreenTracker;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.util.Base64;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.OAuthProvider;

import base.BaseActivity;

import org.greenrobot.eventbus.EventBus;

import com.facebook.AccessToken;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.BillingManager2;
import com.norvotix.utils.FileDownloaderUtil;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialManager;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.CustomCredential;
import androidx.credentials.Credential;

import app.database.DurationDatabase;
import app.database.ProgressDatabase;
import app.database.SubscriptionDatabase;
import app.database.UserDataDbHelper;

import app.dialog.LoadingDialog2;
import app.dialog.MessageDialog2;
import app.dialog.ConfirmDialog;

import app.model.dashboard.DashboardEvent;

import events2.LessonResult;
import events2.NavigationEvent;

import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialException;

import cloud.CallResult;
import cloud.CloudFunctions;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import logging.Logger;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.RequestQueue;
import com.android.volley.DefaultRetryPolicy;

import app.endgame.InAppNotifier;

import org.json.JSONObject;

import app.progress.CourseRepository;
import app.progress.LevelStateStore;
import app.progress.StudyTimeTracker;
import app.progress.SubscriptionManager;

import com.google.firebase.database.FirebaseDatabase;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import com.android.volley.toolbox.StringRequest;

import app.resources.ResourceIds2;

import security.RandomStrings;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import app.sync.CloudSync;
import app.sync.UserSyncManager;

import app.games.model.GameSettings2;
import app.games.model.PlayerState;
import app.games.model.RangeInfo;

/**
 * Being abstract, the class is only used through concrete screens. Its public fields are read by
 * the anonymous listeners below, so each flow works on the state of the instance that started it.
 */
public abstract class BaseAuthActivity extends BaseActivity
{
    /**
     * onAuthCompleted sets this after signing the user out, and completeSignIn clears it on the
     * next online sign-in. Because it is static, it keeps its value across the recreate() that
     * clearUserData schedules.
     */
    public static boolean isPendingSignInPrompt;

    /**
     * initFirebaseAuth sets this lazily, and startAppleLogin assigns it directly.
     * signInWithCustomToken and createAccountWithEmailAndPassword use it without initializing it,
     * so an earlier init must already have run.
     */
    public FirebaseAuth auth;

    /**
     * Stays null until initCredentialManager succeeds. While it is null, startCredentialLogin
     * returns without doing anything, and signOutFromCredentials signs out of Firebase but does
     * not clear local data.
     */
    public CredentialManager credentialManager;

    /**
     * Created by initLoginManager. onActivityResult forwards activity results here, which is the
     * only way the Facebook callback registered in initLoginManager gets called.
     */
    public CallbackManager callbackManager;

    /**
     * One LoadingDialog2, created on first use by either show method and reused, so hideProgress
     * always dismisses the same dialog.
     */
    public LoadingDialog2 progressDialog;

    public FirebaseAnalytics analytics;

    /**
     * Created lazily by getOrCreateCallbackHolder. In register flows, completeSignIn and
     * runSignInJob call its callback instead of posting NavigationEvent(2, …).
     */
    public CallbackHolder callbackHolder;

    /**
     * Value 1 shows progress without a spinner. Value 2 lets the welcome-back dialog navigate when
     * closed. Value 4 makes runSignInJob apply a pending referral. The value is also passed to
     * checkIfNewUser.
     */
    public int signInMethod = 2;

    /**
     * Set true when a flow starts; set false by handleSignInResult, handleAuthErrorNoCredentials,
     * showErrorAndHideLoading and failed credential or custom-token sign-ins.
     */
    public boolean loading = false;

    /**
     * Static and single-threaded, so Credential Manager get and clear callbacks run one at a time
     * off the UI thread. That is why startCredentialLogin posts its results back with
     * runOnUiThread.
     */
    private static final Executor credentialExecutor = Executors.newSingleThreadExecutor();


    /**
     * Called with no arguments when a register flow finishes, either after the sync job or right
     * away when the device is offline.
     */
    public interface DoneCallback
    {
        void onDone();
    }

    public static class CallbackHolder
    {
        public DoneCallback callback;

        public CallbackHolder()
        {
        }
    }

    /**
     * Repeated calls return the same holder, so setDoneCallback replaces only the callback inside
     * it.
     */
    public CallbackHolder getOrCreateCallbackHolder()
    {
        if (callbackHolder != null)
        {
            return callbackHolder;
        }

        callbackHolder = new CallbackHolder();
        return callbackHolder;
    }

    @Override
    public void attachBaseContext(Context newBase)
    {
        // The context is wrapped before super is called, so this activity's resources and every
        // getString call below use the locale-adjusted context.
        super.attachBaseContext(AppUtils.applyLocaleToContext(newBase));
    }

    public void setDoneCallback(DoneCallback callback)
    {
        getOrCreateCallbackHolder().callback = callback;
    }

    /**
     * Besides storing the method, this creates the credential manager, the auth instance and the
     * Facebook callback. Calling it again replaces callbackManager with a new one and registers a
     * new LoginManager callback.
     */
    public void setSignInMethod(int signInMethod)
    {
        this.signInMethod = signInMethod;
        initCredentialManager();
        initFirebaseAuth();
        initLoginManager();
    }

    /**
     * Despite its name, this builds an OAuth provider for "microsoft.com". Results are stored with
     * login type 1, so the nickname falls back from display name to email, then to the profile's
     * displayName and userPrincipalName.
     */
    public void startGoogleLogin(int signInMethod)
    {
        initFirebaseAuth();
        this.signInMethod = signInMethod;
        loading = true;
        // checkLoginAllowed returns true only when offline. It has already shown the no-connection
        // dialog, so the flow just stops.
        if (checkLoginAllowed()) return;

        // signInMethod 1 shows the transparent progress dialog; any other value shows it with a
        // spinner.
        if (signInMethod == 1)
        {
            showProgressWithoutSpinner();
        }
        else
        {
            showProgress();
        }

        // Firebase keeps a pending result while an earlier provider sign-in is still running, for
        // example after the activity was recreated during the browser step. Listening to that
        // result avoids starting a second provider flow.
        Task pendingResultTask = auth.getPendingAuthResult();
        if (pendingResultTask != null)
        {
            pendingResultTask.addOnSuccessListener(
                    new OnSuccessListener()
                    {
                        @Override
                        public void onSuccess(Object taskResult)
                        {
                            final AuthResult result = (AuthResult) taskResult;
                            storeUserDisplayName(result, 1);
                            handleSignInResult(result, false);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener()
                    {
                        @Override
                        public void onFailure(Exception e)
                        {
                            handleAuthErrorNoCredentials(e.getMessage());
                        }
                    });

        }
        else
        {
            OAuthProvider.Builder builder = OAuthProvider.newBuilder("microsoft.com");
            // The "prompt" parameter is passed to the provider as an extra OAuth parameter;
            // "consent" asks the provider to show its consent screen.
            builder.addCustomParameter("prompt", "consent");

            auth.startActivityForSignInWithProvider(this, builder.build())
                    .addOnSuccessListener(new OnSuccessListener()
                    {
                        @Override
                        public void onSuccess(Object taskResult)
                        {
                            final AuthResult result = (AuthResult) taskResult;
                            storeUserDisplayName(result, 1);
                            handleSignInResult(result, false);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            handleAuthErrorNoCredentials(e.getMessage());
                        }
                    });
        }
    }
    /**
     * The Facebook result does not come back to this method. LoginManager reports it through
     * onActivityResult, then callbackManager, then the callback from initLoginManager, and finally
     * signInWithFacebookCredential.
     */
    public void startFacebookLogin(int signInMethod)
    {
        this.signInMethod = signInMethod;
        if (checkLoginAllowed()) return;

        if (signInMethod == 1)
        {
            showProgressWithoutSpinner();
        }
        else
        {
            showProgress();
        }
        // The requested permissions are the email and public profile, so storeUserDisplayName type
        // 4 can fall back to the account email.
        LoginManager.getInstance().logIn(BaseAuthActivity.this, Arrays.asList(new String[]{"email", "public_profile"}));
    }
    /**
     * Apple sign-in always shows the spinner, whatever signInMethod is. Results use login type 7,
     * whose nickname falls back from display name to profile "name" to email.
     */
    public void startAppleLogin(int signInMethod)
    {
        this.signInMethod = signInMethod;
        loading = true;
        if (checkLoginAllowed()) return;
        showProgress();
        OAuthProvider.Builder builder = OAuthProvider.newBuilder("apple.com");
        // The scopes ask Apple for the user's email and name; storeUserDisplayName type 7 reads
        // that name from the profile.
        builder.setScopes(new ArrayList<String>()
        {{
            add("email");
            add("name");
        }});

        // Assigning getInstance() here means auth is set even if initFirebaseAuth never ran, but
        // the creation time is not recorded the way initFirebaseAuth does.
        auth = FirebaseAuth.getInstance();

        Task pendingResultTask = auth.getPendingAuthResult();
        if (pendingResultTask != null)
        {
            pendingResultTask.addOnSuccessListener(
                            new OnSuccessListener()
                            {
                                @Override
                                public void onSuccess(Object taskResult)
                                {
                                    final AuthResult result = (AuthResult) taskResult;
                                    storeUserDisplayName(result, 7);
                                    handleSignInResult(result, false);
                                }
                            })
                    .addOnFailureListener(new OnFailureListener()
                    {
                        @Override
                        public void onFailure(Exception e)
                        {
                            handleAuthErrorNoCredentials(e.getMessage());
                        }
                    });
        }
        else
        {
            auth.startActivityForSignInWithProvider(this, builder.build())
                    .addOnSuccessListener(new OnSuccessListener()
                    {
                        @Override
                        public void onSuccess(Object taskResult)
                        {
                            final AuthResult result = (AuthResult) taskResult;
                            storeUserDisplayName(result, 7);
                            handleSignInResult(result, false);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener()
                    {
                        @Override
                        public void onFailure(Exception e)
                        {
                            handleAuthErrorNoCredentials(e.getMessage());
                        }
                    });
        }
    }
    /**
     * Gets a Google ID token through Credential Manager and signs in to Firebase with it through
     * signInWithGoogleIdToken. If credentialManager is still null, nothing happens and no progress
     * dialog appears.
     */
    public void startCredentialLogin(int signInMethod, boolean isRegisterFlow)
    {
        this.signInMethod = signInMethod;
        loading = true;
        if (checkLoginAllowed()) return;
        if (credentialManager == null) return;
        if (signInMethod == 1)
        {
            showProgressWithoutSpinner();
        }
        else
        {
            showProgress();
        }

        // The server client id comes from resources and names the audience of the returned ID
        // token. The nonce is a new 32-character random string for each request.
        GetGoogleIdOption googleIdOption = new GetGoogleIdOption.Builder()
                .setServerClientId(getString(ResourceIds2.webClientId))
                .setNonce(RandomStrings.generate(32))
                .setFilterByAuthorizedAccounts(true)
                .setFilterByAuthorizedAccounts(false)
                .build();
        // With setPreferImmediatelyAvailableCredentials(false), the request may show the selector
        // even when no credential is ready to return at once.
        GetCredentialRequest request =
                new GetCredentialRequest.Builder().addCredentialOption(googleIdOption).setPreferImmediatelyAvailableCredentials(false).build();

        // Both callback methods run on credentialExecutor, so each one moves to the UI thread
        // before touching dialogs or starting the Firebase sign-in.
        CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback = new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>()
        {
            @Override
            public void onError(GetCredentialException result)
            {
                final String msg = result.getMessage();
                runOnUiThread(() -> handleErrorMessage(msg));
            }

            @Override
            public void onResult(GetCredentialResponse result)
            {
                runOnUiThread(() -> handleCredential(result));
            }

            private void handleErrorMessage(String msg)
            {
                // Null or empty error messages go to handleAuthErrorNoCredentials(null), which
                // sends the unknown-auth-error feedback.
                if (msg != null && !msg.isEmpty())
                {
                    // The two cancel texts are compared ignoring case. A user cancel only hides
                    // progress, with no error feedback; any other message goes through
                    // handleAuthError's message matching.
                    if (msg.equalsIgnoreCase("activity is cancelled by the user") ||
                            msg.equalsIgnoreCase("user cancelled the selector"))
                    {
                        // Cancelled by the user: only hide the loading
                        hideProgress();
                    }
                    else
                    {
                        handleAuthErrorNoCredentials(msg);
                    }
                }
                else
                {
                    handleAuthErrorNoCredentials(null);
                }
            }

            private void handleCredential(GetCredentialResponse result)
            {
                // signInWithGoogleIdToken checks the credential type and reports an unknown error
                // for anything that is not a Google ID token credential.
                signInWithGoogleIdToken(result.getCredential());
            }

        };

        // One shared single-thread executor serves all credential requests.
        credentialManager.getCredentialAsync(
                this,
                request,
                new CancellationSignal(),
                credentialExecutor,
                callback
        );
    }
    /**
     * Validates the fields in this order: both empty, email empty, email format, password empty.
     * Example: email "x" with an empty password reports the invalid email first, because the
     * format check comes before the password check.
     */
    public void signInWithEmailAndPassword(int signInMethod, final String email, final String password)
    {
        this.signInMethod = signInMethod;
        loading = true;
        initFirebaseAuth();
        if (checkLoginAllowed()) return;
        if (signInMethod == 1)
        {
            showProgressWithoutSpinner();
        }
        else
        {
            showProgress();
        }

        if ((email == null || email.isEmpty()) && (password == null || password.isEmpty()))
        {
            showErrorAndHideLoading(getString(ResourceIds2.emptyCredentialsTitle), getString(ResourceIds2.emptyCredentialsMessage));
        }
        else if (email == null || email.isEmpty())
        {
            showErrorAndHideLoading(getString(ResourceIds2.emptyEmailTitle), getString(ResourceIds2.emptyEmailMessage));
        }
        else if (!AppUtils.isValidEmail(email))
        {
            showErrorAndHideLoading(getString(ResourceIds2.invalidEmailTitle), getString(ResourceIds2.invalidEmailMessage));
        }
        else if (password == null || password.isEmpty())
        {
            showErrorAndHideLoading(getString(ResourceIds2.emptyPasswordTitle), getString(ResourceIds2.emptyPasswordMessage));
        }
        else
        {
            // The listener is scoped to this activity, so the Task API drops it when the activity
            // stops. On failure, the email and password are passed on so the error dialogs can
            // offer to register with them.
            auth.signInWithEmailAndPassword(email, password)
                    .addOnCompleteListener(this, new OnCompleteListener()
                    {
                        @Override
                        public void onComplete(Task task)
                        {
                            if (!task.isSuccessful())
                            {
                                handleAuthError(task.getException().getMessage(), email, password);
                            }
                            else
                            {
                                // Login type 5 records sign-in type 5 and the account email, and
                                // isEligibleForPaywall later depends on that type.
                                storeUserDisplayName((AuthResult) task.getResult(), 5);
                                handleSignInResult((AuthResult) task.getResult(), false);
                            }
                        }
                    });
        }
    }
    /**
     * Yahoo sign-in, stored with login type 2, where the nickname comes from the profile "name"
     * and then the email. "prompt=login" is passed to the provider as an extra OAuth parameter.
     */
    public void startYahooLogin(int signInMethod)
    {
        this.signInMethod = signInMethod;
        loading = true;
        initFirebaseAuth();
        if (checkLoginAllowed()) return;

        if (signInMethod == 1)
        {
            showProgressWithoutSpinner();
        }
        else
        {
            showProgress();
        }

        // This reads the pending result from FirebaseAuth.getInstance() directly; initFirebaseAuth
        // stores that same default instance in auth.
        Task pendingResultTask = FirebaseAuth.getInstance().getPendingAuthResult();
        if (pendingResultTask != null)
        {
            pendingResultTask.addOnSuccessListener(
                            new OnSuccessListener()
                            {
                                @Override
                                public void onSuccess(Object taskResult)
                                {
                                    final AuthResult result = (AuthResult) taskResult;
                                    storeUserDisplayName(result, 2);
                                    handleSignInResult(result, false);
                                }
                            })
                    .addOnFailureListener(new OnFailureListener()
                    {
                        @Override
                        public void onFailure(Exception e)
                        {
                            handleAuthErrorNoCredentials(e.getMessage());
                        }
                    });
        }
        else
        {
            OAuthProvider.Builder builder = OAuthProvider.newBuilder("yahoo.com");
            builder.addCustomParameter("prompt", "login");

            auth.startActivityForSignInWithProvider(BaseAuthActivity.this, builder.build())
                    .addOnSuccessListener(new OnSuccessListener()
                    {
                        @Override
                        public void onSuccess(Object taskResult)
                        {
                            final AuthResult result = (AuthResult) taskResult;
                            storeUserDisplayName(result, 2);
                            handleSignInResult(result, false);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            handleAuthErrorNoCredentials(e.getMessage());
                        }
                    });
        }
    }
    /**
     * Progress is shown before the offline check. checkLoginAllowed hides it again when offline,
     * so the order only affects the brief flash of the dialog.
     */
    public void registerWithEmail(final String email, final String password)
    {
        initFirebaseAuth();
        showProgressWithoutSpinner();
        if (checkLoginAllowed()) return;
        // Example: email null gives the empty-credentials message; email "" with password "" does
        // the same; email "" with password "p" enters this branch and reports the empty email.
        if (email != null && (!email.isEmpty() || password != null && !password.isEmpty()))
        {
            if (email.isEmpty())
            {
                showErrorAndHideLoading(getString(ResourceIds2.emptyEmailTitle), getString(ResourceIds2.emptyEmailMessage));
            }
            else if (password.isEmpty())
            {
                showErrorAndHideLoading(getString(ResourceIds2.emptyPasswordTitle), getString(ResourceIds2.emptyPasswordMessage));
            }
            else if (!AppUtils.isValidEmail(email))
            {
                showErrorAndHideLoading(getString(ResourceIds2.invalidEmailTitle), getString(ResourceIds2.invalidEmailMessage));
            }
            else if (password.length() < 6)
            {
                showErrorAndHideLoading(getString(ResourceIds2.shortPasswordTitle), getString(ResourceIds2.shortPasswordMessage));
            }
            else
            {
                // The verification response is parsed by AppUtils.parseDebounceResponse into a
                // PlayerState carrying status, code, role flag and a suggested address.
                Response.Listener listener = new Response.Listener()
                {
                    @Override
                    public void onResponse(Object body)
                    {
                        String response = (String) body;
                        handleResponse(response);
                    }

                    private void handleResponse(String response)
                    {
                        PlayerState emailData = AppUtils.parseDebounceResponse(response);
                        int responseCode = emailData.getCode();
                        // Any status other than 1 rejects the address as invalid, whatever the
                        // code, and the email and code are logged.
                        if (emailData.getStatus() == 1)
                        {
                            // Code 6 means rejected, 2 or 3 means unverified, and 4, 5 or 8
                            // creates the account. Code 7 creates it only when the role flag is 1.
                            // Any other code offers the suggested address if there is one,
                            // otherwise it reports an invalid email.
                            switch (responseCode)
                            {
                                case 6:
                                {
                                    showErrorAndHideLoading(getString(ResourceIds2.rejectedEmailTitle), getString(ResourceIds2.rejectedEmailMessage));
                                    break;
                                }
                                case 2:
                                case 3:
                                {
                                    showErrorAndHideLoading(getString(ResourceIds2.unverifiedEmailTitle), getString(ResourceIds2.unverifiedEmailMessage));
                                    break;
                                }
                                case 4:
                                case 5:
                                case 8:
                                {
                                    createAccountWithEmailAndPassword(email, password);
                                    break;
                                }
                                case 7:
                                {
                                    // The break sits inside the if, so code 7 with a role flag
                                    // other than 1 continues into the default case and is judged
                                    // by the suggestion.
                                    if (emailData.getRoleFlag() == 1)
                                    {
                                        createAccountWithEmailAndPassword(email, password);
                                        break;
                                    }
                                }
                                default:
                                {
                                    if (emailData.getSuggestion().isEmpty())
                                    {
                                        Logger.getInstance().log("createUserWithEmailAndPassword_1:" + email + "=" + responseCode);
                                        showErrorAndHideLoading(getString(ResourceIds2.invalidEmailTitle), getString(ResourceIds2.invalidEmailMessage));
                                    }
                                    else
                                    {
                                        // Passing the password marks this as the register flow, so
                                        // accepting the suggestion reruns registerWithEmail with
                                        // the suggested address.
                                        showEmailConfirmDialog(emailData.getSuggestion(), password);
                                    }
                                }
                            }
                        }
                        else
                        {
                            Logger.getInstance().log("createUserWithEmailAndPassword_2:" + email + "=" + responseCode);
                            showErrorAndHideLoading(getString(ResourceIds2.invalidEmailTitle), getString(ResourceIds2.invalidEmailMessage));
                        }

                    }
                };

                // A failed verification request, such as a network or HTTP error, does not block
                // registration; the account is created without the check.
                Response.ErrorListener errorListener = new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        createAccountWithEmailAndPassword(email, password);
                    }
                };

                // AppUtils.verifyEmail receives both listeners; exactly one of them continues the
                // flow.
                AppUtils.verifyEmail(this, email, listener, errorListener);
            }
        }
        else
        {
            showErrorAndHideLoading(getString(ResourceIds2.emptyCredentialsTitle), getString(ResourceIds2.emptyCredentialsMessage));
        }
    }
    /**
     * Despite its name, this validates the address and then sends a password-reset request; it
     * never signs in. The offline check runs before progress is shown.
     */
    public void signInWithEmail(final String email)
    {
        initFirebaseAuth();
        if (checkLoginAllowed()) return;
        showProgressWithoutSpinner();
        if (email == null || email.isEmpty())
        {
            showErrorAndHideLoading(getString(ResourceIds2.emptyEmailTitle), getString(ResourceIds2.emptyEmailMessage));
        }
        else if (!AppUtils.isValidEmail(email))
        {
            showErrorAndHideLoading(getString(ResourceIds2.invalidEmailTitle), getString(ResourceIds2.invalidEmailMessage));
        }
        else
        {
            sendPasswordReset(email);
        }
    }
    /**
     * Like the register check, but without the status test. Code 7 is accepted outright, and both
     * an accepted address and a failed verification request continue to postEmailSession.
     */
    public void checkEmailProvider(final String email)
    {
        showProgress();
        if (checkLoginAllowed()) return;
        if (email == null || email.isEmpty())
        {
            showErrorAndHideLoading(getString(ResourceIds2.emptyEmailTitle), getString(ResourceIds2.emptyEmailMessage));
        }
        else if (!AppUtils.isValidEmail(email))
        {
            showErrorAndHideLoading(getString(ResourceIds2.invalidEmailTitle), getString(ResourceIds2.invalidEmailMessage));
        }
        else
        {
            Response.Listener listener = new Response.Listener()
            {
                @Override
                public void onResponse(Object body)
                {
                    String response = (String) body;

                    handleResponse(response);
                }

                private void handleResponse(String response)
                {
                    PlayerState emailData = AppUtils.parseDebounceResponse(response);
                    int responseCode = emailData.getCode();
                    // Code 6 means rejected and 2 or 3 means unverified. Codes 4, 5, 7 and 8
                    // proceed. Anything else falls back to the suggestion, or to the invalid-email
                    // message when there is none.
                    switch (responseCode)
                    {
                        case 6:
                        {
                            showErrorAndHideLoading(getString(ResourceIds2.rejectedEmailTitle), getString(ResourceIds2.rejectedEmailMessage));
                            break;
                        }
                        case 2:
                        case 3:
                        {
                            showErrorAndHideLoading(getString(ResourceIds2.unverifiedEmailTitle), getString(ResourceIds2.unverifiedEmailMessage));
                            break;
                        }
                        case 4:
                        case 5:
                        case 7:
                        case 8:
                        {
                            postEmailSession(email);
                            break;
                        }
                        default:
                        {
                            if (emailData.getSuggestion().isEmpty())
                            {
                                showErrorAndHideLoading(getString(ResourceIds2.invalidEmailTitle), getString(ResourceIds2.invalidEmailMessage));
                            }
                            else
                            {
                                // A null password tells showEmailConfirmDialog to rerun
                                // checkEmailProvider, not registerWithEmail, when the suggestion
                                // is accepted.
                                showEmailConfirmDialog(emailData.getSuggestion(), null);
                            }
                        }
                    }
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener()
            {
                @Override
                public void onErrorResponse(VolleyError error)
                {
                    postEmailSession(email);
                }
            };

            AppUtils.verifyEmail(this, email, listener, errorListener);
        }
    }
    /**
     * Uses auth without initializing it, so an earlier init must have set it. Login type 3 stores
     * the email as well. Passing true as isRegister makes completeSignIn call the DoneCallback
     * instead of posting NavigationEvent(2, …).
     */
    public void signInWithCustomToken(String token)
    {
        auth.signInWithCustomToken(token)
                .addOnCompleteListener(new OnCompleteListener()
                {
                    @Override
                    public void onComplete(Task task)
                    {
                        if (!task.isSuccessful())
                        {
                            loading = false;
                            handleAuthErrorNoCredentials(task.getException().getMessage());
                        }
                        else
                        {
                            storeUserDisplayName((AuthResult) task.getResult(), 3);
                            handleSignInResult((AuthResult) task.getResult(), true);
                        }
                    }
                });
    }
    /**
     * Despite its name, this only applies a pending referral, with the reward value read from
     * RemoteConfigReader. runSignInJob calls it when signInMethod is 4.
     */
    public void requestReview()
    {
        LegacyMigrator profileManager = new LegacyMigrator();

        if (profileManager.hasPendingReferral(this))
        {
            profileManager.applyReferral(this, profileManager.getReferralData(this), new RemoteConfigReader().getReferrerReward(this));
            // When the referral succeeds, RangeInfo(17) is posted on the EventBus.
            profileManager.setReferralCallback(new LegacyMigrator.ReferralCallback()
            {
                @Override
                public void onSuccess()
                {
                    EventBus.getDefault().post(new RangeInfo(17));
                }
            });
        }
    }
    /**
     * Sign-out applies only to a signed-in, non-anonymous user while online. Local data is cleared
     * once the request to clear the stored credential state has finished, whether or not it succeeded.
     */
    public void signOutFromCredentials(boolean isRegisterFlow)
    {
        // Network type 0 is treated as offline here, just as in checkLoginAllowed. Any other type
        // counts as online.
        if (AppUtils.getNetworkType(this) != 0)
        {
            initFirebaseAuth();
            if (auth != null && auth.getCurrentUser() != null && !auth.getCurrentUser().isAnonymous())
            {
                // Firebase sign-out happens first, so by the time the clear callback runs,
                // getCurrentUser and isUserSignedIn already report no user.
                auth.signOut();
                if (credentialManager != null)
                {
                    ClearCredentialStateRequest clearRequest = new ClearCredentialStateRequest();

                    CredentialManagerCallback<Void, ClearCredentialException> callback = new CredentialManagerCallback<Void, ClearCredentialException>()
                    {
                        @Override
                        public void onError(ClearCredentialException result)
                        {
                            Logger.getInstance().recordException(result);
                            // Both callbacks run on credentialExecutor, so clearUserData does its
                            // work on that thread; only its activity restart is posted to the UI
                            // thread.
                            clearUserDataAndReset(isRegisterFlow);
                        }

                        @Override
                        public void onResult(Void unused)
                        {
                            clearUserDataAndReset(isRegisterFlow);
                        }
                    };

                    credentialManager.clearCredentialStateAsync(
                            clearRequest,
                            new CancellationSignal(),
                            credentialExecutor,
                            callback
                    );
                }
            }
        }
        else
        {
            // When offline, the user stays signed in and only the no-connection message is shown.
            MessageDialog2 dialog = new MessageDialog2();
            dialog.showMessage(BaseAuthActivity.this, getString(ResourceIds2.noConnectionTitle), getString(ResourceIds2.noConnectionMessage));
        }
    }
    //ANALYTICS LOGS
    public void logInstallReferrer(Map referrerData)
    {
        initAnalytics();
        Bundle analyticsData = new Bundle();
        for (Map.Entry object : (Set<Map.Entry>) referrerData.entrySet())
        {
            if (object != null && object.getKey() != null && object.getValue() != null)
            {
                if (object.getValue() instanceof Long)
                {
                    // Long values are turned into text and parsed back, so they stay numeric in
                    // the bundle instead of becoming strings.
                    analyticsData.putLong((String) object.getKey(), Long.parseLong(object.getValue().toString()));
                }
                else
                {
                    analyticsData.putString((String) object.getKey(), object.getValue().toString());
                }
            }
        }
        analytics.logEvent("install_referrer_info", analyticsData);
    }
    public void logAppOpen()
    {
        initAnalytics();
        analytics.logEvent("app_open", null);
    }
    public void logLogin()
    {
        initAnalytics();
        Bundle analyticsData = new Bundle();
        // The method parameter is the provider name that AppUtils.getLoginProviderName derives
        // from stored preferences.
        analyticsData.putString("method", AppUtils.getLoginProviderName(this));
        analytics.logEvent("login", analyticsData);
    }
    public void logOnboardingType(int type)
    {
        initAnalytics();
        Bundle analyticsData = new Bundle();
        analyticsData.putInt("typeid", type);
        analytics.logEvent("onboarding_type", analyticsData);
    }
    public void logOnboardingNewUser()
    {
        initAnalytics();
        analytics.logEvent("onboarding_new_user", null);
    }
    /**
     * typeid is the offer screen chosen by remote config. hardpaywall is "true" only when the
     * stored value is exactly 1.
     */
    public void logOnboardingPaywall()
    {
        initAnalytics();
        Bundle analyticsData = new Bundle();
        analyticsData.putInt("typeid", new RemoteConfigReader().getOfferScreen(this));
        analyticsData.putString("hardpaywall", AppPreferences.getHardPayValue(this) == 1 ? "true" : "false");
        analytics.logEvent("onboarding_paywall", analyticsData);
    }
    public void logOnboardingPaywallPurchase()
    {
        initAnalytics();
        analytics.logEvent("onboarding_paywall_purchase", null);
    }
    public void logOnboardingComplete()
    {
        initAnalytics();
        analytics.logEvent("onboarding_complete", null);
    }
    /**
     * Each onboarding step method like this one calls initAnalytics first, because analytics may
     * still be null, then logs an event and a ScreenTracker screen view named as the event with a
     * "screen_" prefix.
     */
    public void logRegisterAccount()
    {
        initAnalytics();
        analytics.logEvent("onb_type3_register_account", null);
        new ScreenTracker().logScreenView(this, "screen_onb_type3_register_account");
    }
    public void logCreateAccountScreen()
    {
        initAnalytics();
        analytics.logEvent("onb_type3_ask_create_account", null);
        new ScreenTracker().logScreenView(this, "screen_onb_type3_ask_create_account");
    }
    public void logSignInAccount()
    {
        initAnalytics();
        analytics.logEvent("onb_type3_sign_in_account", null);
        new ScreenTracker().logScreenView(this, "screen_onb_type3_sign_in_account");
    }
    public void logPrivacyConsent()
    {
        initAnalytics();
        analytics.logEvent("onb_type3_privacy_consent", null);
        new ScreenTracker().logScreenView(this, "screen_onb_type3_privacy_consent");
    }
    public void logNotifications()
    {
        initAnalytics();
        analytics.logEvent("onb_type3_notifications", null);
        new ScreenTracker().logScreenView(this, "screen_onb_type3_notifications");
    }
    /**
     * Logs the same "allow_notifications" event as logAllowNotificationsOnly, and in addition logs
     * the notifications screen view.
     */
    public void logAllowNotifications()
    {
        initAnalytics();
        analytics.logEvent("allow_notifications", null);
        new ScreenTracker().logScreenView(this, "screen_onb_type3_notifications");
    }
    public void logAllowNotificationsOnly()
    {
        initAnalytics();
        analytics.logEvent("allow_notifications", null);
    }
    public void onSearchStepShown()
    {
        initAnalytics();
        analytics.logEvent("onb_search", null);
        new ScreenTracker().logScreenView(this, "screen_onb_search");
    }
    /**
     * The raw query text goes into the event under "search_term".
     */
    public void onSearchSubmitted(String query)
    {
        initAnalytics();
        Bundle analyticsData = new Bundle();
        analyticsData.putString("search_term", query);
        analytics.logEvent("onb_search_submit", analyticsData);
    }
    public void logFlowerUnsubscribe(int courseType)
    {
        initAnalytics();
        Bundle analyticsData = new Bundle();
        analyticsData.putInt("course", courseType);
        analytics.logEvent("flower_unsubscribe", analyticsData);
    }
    public void logFlowerSubscribe(int courseType)
    {
        initAnalytics();
        Bundle analyticsData = new Bundle();
        analyticsData.putInt("course", courseType);
        analytics.logEvent("flower_subscribe", analyticsData);
    }
    /**
     * Besides the analytics event, posts RangeInfo(26) on the EventBus.
     */
    public void logPaidSubscribe(String productId)
    {
        initAnalytics();
        Bundle analyticsData = new Bundle();
        analyticsData.putString("product", productId);
        analytics.logEvent("paid_subscribe", analyticsData);
        EventBus.getDefault().post(new RangeInfo(26));
    }
    public void logPaidUnsubscribe(String productId)
    {
        initAnalytics();
        Bundle analyticsData = new Bundle();
        analyticsData.putString("product", productId);
        analytics.logEvent("paid_unsubscribe", analyticsData);
    }
    public void logChooseNativeLanguage()
    {
        initAnalytics();
        analytics.logEvent("onb_type3_choose_native_language", null);
        new ScreenTracker().logScreenView(this, "screen_onb_type3_choose_native_language");
    }
    public void logAskAge()
    {
        initAnalytics();
        analytics.logEvent("onb_type3_ask_age", null);
        new ScreenTracker().logScreenView(this, "screen_onb_type3_ask_age");
    }
    public void logQuickQuestions()
    {
        initAnalytics();
        analytics.logEvent("onb_type3_quick_questions", null);
        new ScreenTracker().logScreenView(this, "screen_onb_type3_quick_questions");
    }
    public void logBuildHabit()
    {
        initAnalytics();
        analytics.logEvent("onb_type3_build_habbit", null);
        new ScreenTracker().logScreenView(this, "screen_onb_type3_build_habbit");
    }
    public void logDailyGoalReply()
    {
        initAnalytics();
        analytics.logEvent("onb_type3_daily_goal_reply", null);
        new ScreenTracker().logScreenView(this, "screen_onb_type3_daily_goal_reply");
    }
    public void logStreakGoal()
    {
        initAnalytics();
        analytics.logEvent("onb_type3_streak_goal", null);
        new ScreenTracker().logScreenView(this, "screen_onb_type3_streak_goal");
    }
    public void logDailyGoal()
    {
        initAnalytics();
        analytics.logEvent("onb_type3_daily_goal", null);
        new ScreenTracker().logScreenView(this, "screen_onb_type3_daily_goal");
    }
    public void logUserReviews()
    {
        initAnalytics();
        analytics.logEvent("onb_type3_user_reviews", null);
        new ScreenTracker().logScreenView(this, "screen_onb_type3_user_reviews");
    }
    public void logConfirmEmail()
    {
        initAnalytics();
        analytics.logEvent("onb_type3_confirm_email", null);
        new ScreenTracker().logScreenView(this, "screen_onb_type3_confirm_email");
    }
    public void logPlacementTestStart()
    {
        initAnalytics();
        analytics.logEvent("placement_test_start", null);
    }
    /**
     * The level reached in the placement test is sent as the integer "level" parameter.
     */
    public void logPlacementTestEnd(int level)
    {
        initAnalytics();
        Bundle analyticsData = new Bundle();
        analyticsData.putInt("level", level);
        analytics.logEvent("placement_test_end", analyticsData);
    }
    public void logWhatAchieve()
    {
        initAnalytics();
        analytics.logEvent("onb_type3_what_achieve", null);
        new ScreenTracker().logScreenView(this, "screen_onb_type3_what_achieve");
    }
    public void logStreakOne()
    {
        initAnalytics();
        analytics.logEvent("onb_type3_streak_one", null);
        new ScreenTracker().logScreenView(this, "screen_onb_type3_streak_one");
    }
    public void logWhyLearnCourse()
    {
        initAnalytics();
        analytics.logEvent("onb_type3_why_learn_course", null);
        new ScreenTracker().logScreenView(this, "screen_onb_type3_why_learn_course");
    }
    public void logChooseCourse()
    {
        initAnalytics();
        analytics.logEvent("onb_type3_choose_course", null);
        new ScreenTracker().logScreenView(this, "screen_onb_type3_choose_course");
    }
    public void logHowMuchCourse()
    {
        initAnalytics();
        analytics.logEvent("onb_type3_how_much_course", null);
        new ScreenTracker().logScreenView(this, "screen_onb_type3_how_much_course");
    }
    public void logSkipGames()
    {
        initAnalytics();
        analytics.logEvent("onb_type3_skip_games", null);
        new ScreenTracker().logScreenView(this, "screen_onb_type3_where_start_reply");
    }
    public void logPaywall8()
    {
        initAnalytics();
        analytics.logEvent("onb_type3_paywall_8", null);
    }
    public void logHowMuchCourseReply()
    {
        initAnalytics();
        analytics.logEvent("onb_type3_how_much_course_reply", null);
        new ScreenTracker().logScreenView(this, "screen_onb_type3_how_much_course_reply");
    }
    public void logWhyLearnCourseReply()
    {
        initAnalytics();
        analytics.logEvent("onb_type3_why_learn_course_reply", null);
        new ScreenTracker().logScreenView(this, "screen_onb_type3_why_learn_course_reply");
    }
    public void logPasswordReset()
    {
        initAnalytics();
        analytics.logEvent("onb_type3_password_reset", null);
        new ScreenTracker().logScreenView(this, "screen_onb_type3_password_reset");
    }
    public void logWhereStart()
    {
        initAnalytics();
        analytics.logEvent("onb_type3_where_start", null);
        new ScreenTracker().logScreenView(this, "screen_onb_type3_where_start");
    }
    public void logWhereStartReply()
    {
        initAnalytics();
        analytics.logEvent("onb_type3_where_start_reply", null);
        new ScreenTracker().logScreenView(this, "screen_onb_type3_where_start_reply");
    }
    public void logPaywall8Reminder()
    {
        initAnalytics();
        analytics.logEvent("onb_type3_paywall_8_reminder", null);
        new ScreenTracker().logScreenView(this, "screen_onb_type3_paywall_8_reminder");
    }
    public void logLessonAlphabet()
    {
        initAnalytics();
        analytics.logEvent("onb_type3_lesson_alphabet", null);
        new ScreenTracker().logScreenView(this, "screen_onb_type3_lesson_alphabet");
    }
    public void logLessonLoading()
    {
        initAnalytics();
        analytics.logEvent("onb_type3_lesson_loading", null);
        new ScreenTracker().logScreenView(this, "screen_onb_type3_lesson_loading");
    }
    public void logLessonReady()
    {
        initAnalytics();
        analytics.logEvent("onb_type3_lesson_ready", null);
        new ScreenTracker().logScreenView(this, "screen_onb_type3_lesson_ready");
    }
    public void logEndLesson()
    {
        initAnalytics();
        analytics.logEvent("onb_type3_end_lesson", null);
        new ScreenTracker().logScreenView(this, "screen_onb_type3_end_lesson");
    }
    public void logSignInEmailAccount()
    {
        initAnalytics();
        analytics.logEvent("onb_type3_sign_in_email_account", null);
        new ScreenTracker().logScreenView(this, "screen_onb_type3_sign_in_email_account");
    }
    /**
     * Sets the analytics user id and user properties from stored settings, then sets collection
     * and consent. It ends by logging app_open, so each call also counts an app open.
     */
    public void logUserProperties()
    {
        if (analytics == null)
        {
            analytics = FirebaseAnalytics.getInstance(this);
        }

        CourseRepository repository = new CourseRepository(this);
        GameSettings2 settings = AppPreferences.getSettingsForCurrentCourse(this);

        if (analytics != null)
        {
            // The user id is set only for a signed-in, non-anonymous user. getCurrentUser can
            // clear local user data when there is no user.
            if (isUserSignedIn() && getCurrentUser() != null)
            {
                analytics.setUserId(AppUtils.getFirebaseUid(this, getCurrentUser()));
            }

            // Ad personalization 0 maps to "No" and any other value to "Yes". For Article and
            // Learn_Just_Speak, only the value 1 maps to "On".
            analytics.setUserProperty("AD_PERSONALIZATION", settings.getAdPersonalization() == 0 ? "No" : "Yes");
            analytics.setUserProperty("SIGN_UP_METHOD", AppUtils.getLoginProviderName(this));
            analytics.setUserProperty("Appearance", AppUtils.isDarkModeEnabled(this) ? "Dark" : "Light");
            analytics.setUserProperty("Article", settings.getArticle() == 1 ? "On" : "Off");
            analytics.setUserProperty("Course", AppUtils.getLanguageTitleFor(this, AppUtils.getStoredLanguageId(this), 16));
            analytics.setUserProperty("Flowers", String.valueOf(AppPreferences.getFlowers(this)));
            analytics.setUserProperty("Learn_Just_Speak", settings.getJustSpeak() == 1 ? "On" : "Off");
            analytics.setUserProperty("Native_Language", AppUtils.getLanguageTitleFor(this, AppPreferences.getNativeLanguageCodeOrDefault(this), 16));
            analytics.setUserProperty("Number_Courses", String.valueOf(repository.getCourseCount()));
            // The streak property is element 0 of the array that StudyTimeTracker.getStreak
            // returns for the stored language.
            analytics.setUserProperty("Streak", String.valueOf(new StudyTimeTracker().getStreak(this, AppUtils.getStoredLanguageId(this))[0]));
            analytics.setUserProperty("Subscription", getSubscriptionType());
            analytics.setUserProperty("user_type", SubscriptionManager.getInstance(this).getUserType());

            // On tablet layouts, collection is switched off after the properties above have
            // already been set.
            if (AppUtils.isTabletLayout(this))
            {
                analytics.setAnalyticsCollectionEnabled(false);
            }
            else
            {
                analytics.setAnalyticsCollectionEnabled(true);

                // If the consent screen has not been shown, all four consent types are granted
                // here. Otherwise the choice is left to AppUtils.updateConsentMode.
                if (!AppPreferences.isConsentScreenShow(this))
                {
                    final Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> params = new EnumMap<>(FirebaseAnalytics.ConsentType.class);
                    params.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
                    params.put(FirebaseAnalytics.ConsentType.AD_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
                    params.put(FirebaseAnalytics.ConsentType.AD_USER_DATA, FirebaseAnalytics.ConsentStatus.GRANTED);
                    params.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION, FirebaseAnalytics.ConsentStatus.GRANTED);
                    FirebaseAnalytics.getInstance(this).setConsent(params);
                }
                else
                {
                    AppUtils.updateConsentMode(this);
                }
            }
        }

        logAppOpen();
    }
    /**
     * itemType 1 maps to "Alphabet" and 2 to "Words"; any other value, for example 5, is logged as
     * "Phrases".
     */
    public void logSelectContent(int itemType, String topicName, String lessonName, String gameName)
    {
        initAnalytics();
        Bundle analyticsData = new Bundle();
        analyticsData.putString("COURSE", itemType == 1 ? "Alphabet" : itemType == 2 ? "Words" : "Phrases");
        analyticsData.putString("TOPIC", topicName);
        analyticsData.putString("SUBTOPIC", lessonName);
        analyticsData.putString("GAME", gameName);
        analytics.logEvent("select_content", analyticsData);
    }
    public void logSessionStarted(Bundle data)
    {
        initAnalytics();
        analytics.logEvent("session_started", data);
    }
    public void logShare(String itemName)
    {
        initAnalytics();
        Bundle analyticsData = new Bundle();
        analyticsData.putString("item_name", itemName);
        analytics.logEvent("share", analyticsData);
    }
    public void logViewPromotion(String itemName)
    {
        initAnalytics();
        Bundle analyticsData = new Bundle();
        analyticsData.putString("item_name", itemName);
        analytics.logEvent("view_promotion", analyticsData);
    }
    public void logSearch(String searchTerm)
    {
        initAnalytics();
        Bundle analyticsData = new Bundle();
        analyticsData.putString("search_term", searchTerm);
        analytics.logEvent("search", analyticsData);
    }
    public void logReferee()
    {
        initAnalytics();
        Bundle analyticsData = new Bundle();
        analyticsData.putString("value", "1");
        analytics.logEvent("REFEREE", analyticsData);
    }
    public void logFamilyInvite()
    {
        initAnalytics();
        analytics.logEvent("family_invite", null);
    }
    public void logOfferShakeStart()
    {
        initAnalytics();
        Bundle analyticsData = new Bundle();
        analyticsData.putString("value", "1");
        analytics.logEvent("offer_shake_start", analyticsData);
    }
    public void logOfferShakeEnd()
    {
        initAnalytics();
        Bundle analyticsData = new Bundle();
        analyticsData.putString("value", "1");
        analytics.logEvent("offer_shake_end", analyticsData);
    }
    //RATE
    public void logRateApp(String eventType)
    {
        initAnalytics();
        Bundle analyticsData = new Bundle();
        analyticsData.putString("method", eventType);
        analytics.logEvent("RATE_APP", analyticsData);
    }
    public void logSignUp() {
        initAnalytics();
        Bundle analyticsData = new Bundle();
        analyticsData.putString("method", AppUtils.getLoginProviderName(this));
        analytics.logEvent("sign_up", analyticsData);
    }
    //DAILY CHALLENGE
    public void logDailyChallengeEnter(int languageId)
    {
        initAnalytics();
        Bundle analyticsData = new Bundle();
        analyticsData.putString("language", AppUtils.getLanguageTitleFor(this, languageId, 16));
        analytics.logEvent("daily_challenge_enter", analyticsData);
    }
    public void logDailyChallengeCompleted(int languageId, int chowTries)
    {
        initAnalytics();
        Bundle analyticsData = new Bundle();
        analyticsData.putString("language", AppUtils.getLanguageTitleFor(this, languageId, 16));
        analyticsData.putInt("nr_tries", chowTries);
        analytics.logEvent("daily_challenge_completed", analyticsData);
    }
    public void logEarnVirtualCurrency(int count)
    {
        initAnalytics();
        Bundle analyticsData = new Bundle();
        analyticsData.putString("virtual_currency_name", "Flower");
        analyticsData.putString("value", String.valueOf(count));
        analytics.logEvent("earn_virtual_currency", analyticsData);
    }
    /**
     * Uses FirebaseAnalytics.getInstance directly, so this works even before initAnalytics has
     * filled the analytics field.
     */
    public void logScreenView(String screenName)
    {
        Bundle params = new Bundle();
        params.putString("screen_name", screenName);
        FirebaseAnalytics.getInstance(this).logEvent("screen_view", params);
    }
    /**
     * new Handler() binds to the calling thread's Looper, so this must be called on a thread that
     * has one. The event is logged 1000 ms later.
     */
    public void scheduleDashboardLog() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                initAnalytics();
                analytics.logEvent("app_dashboard", null);
            }
        }, 1000L);
    }

    /**
     * Any exception during creation is swallowed, which leaves credentialManager null so the
     * credential flows do nothing.
     */
    public final void initCredentialManager() {
        try
        {
            credentialManager = CredentialManager.create(this);
        }
        catch (Exception ignore)
        {
        }
    }

    /**
     * Registers a new callback on the shared LoginManager. A cancel only hides progress. A success
     * with a null result or null token does nothing further, so progress stays on screen.
     */
    public final void initLoginManager() {
        try {
            callbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance()
                    .registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                        @Override
                        public void onCancel() {
                            hideProgress();
                        }

                        @Override
                        public void onError(FacebookException error) {
                            handleAuthErrorNoCredentials(error.getMessage());
                        }

                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            if (loginResult != null && loginResult.getAccessToken() != null)
                            {
                                signInWithFacebookCredential(loginResult.getAccessToken());
                            }
                        }
                    });

        } catch (Exception ignore) {
        }
    }

    /**
     * Runs only while auth is null, so only the first call per instance records anything. For a
     * signed-in, non-anonymous user with metadata, it stores the creation timestamp under the uid,
     * skipping 0.
     */
    public void initFirebaseAuth() {
        if (auth == null && (auth = FirebaseAuth.getInstance()).getCurrentUser() != null && auth.getCurrentUser().getMetadata() != null && !auth.getCurrentUser().isAnonymous()) {
            long creationTime = auth.getCurrentUser().getMetadata().getCreationTimestamp();
            if (creationTime > 0L) {
                AppPreferences.setUserCreationTime(this, auth.getCurrentUser().getUid(), creationTime);
            }
        }
    }

    /**
     * After a successful sign-in, the provider id selects the login type: Play Games gives 6,
     * Google gives 3 and Facebook gives 4. Any other provider skips storeUserDisplayName, so no
     * nickname or sign-in type is saved, but handleSignInResult still runs.
     */
    public final void signInWithCredential(final AuthCredential credential) {
        loading = true;
        initFirebaseAuth();
        auth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener() {
                    @Override
                    public void onComplete(Task task) {
                        if (!task.isSuccessful()) {
                            loading = false;
                            handleAuthErrorNoCredentials(task.getException().getMessage());
                        } else {
                            switch (credential.getProvider()) {
                                case "playgames.google.com": {
                                    storeUserDisplayName((AuthResult) task.getResult(), 6);
                                    break;
                                }
                                case "google.com": {
                                    storeUserDisplayName((AuthResult) task.getResult(), 3);
                                    break;
                                }
                                case "facebook.com": {
                                    storeUserDisplayName((AuthResult) task.getResult(), 4);
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                            handleSignInResult((AuthResult) task.getResult(), false);
                        }
                    }
                });
    }

    public final void signInWithFacebookCredential(final AccessToken token) {
        signInWithCredential(FacebookAuthProvider.getCredential(token.getToken()));
    }

    /**
     * Writes the same id to preferences, the analytics user id and the Logger, so all three agree
     * after sign-in.
     */
    public final void storeUserId(String userId) {
        AppPreferences.setCurrentUserId(this, userId);
        initAnalytics();
        analytics.setUserId(userId);
        Logger.getInstance().setUserId(userId);
    }

    /**
     * Finishes a sign-in. It stores the user id and profile data, then, when online, either asks
     * about an account marked for removal or runs the sync job. When offline, it ends at once with
     * the DoneCallback in register flows or NavigationEvent(2, 0) otherwise.
     */
    public final void completeSignIn(AuthResult authResult, String userId, boolean isRegisterFlow)
    {
        if (authResult != null) {
            if (authResult.getUser() != null)
            {
                // userId may be null when token extraction failed; the user's own uid is used
                // then.
                storeUserId(userId != null ? userId : authResult.getUser().getUid());
                if (authResult.getUser().getMetadata() != null && !authResult.getUser().isAnonymous()) {
                    long creationTime = authResult.getUser().getMetadata().getCreationTimestamp();
                    if (creationTime > 0L) {
                        AppPreferences.setUserCreationTime(this, userId, creationTime);
                    }
                }
            }

            new InAppNotifier().removeDefaultNotification(this, 52);

            // A null AdditionalUserInfo counts as an existing user, so the sync job treats the
            // sign-in as a returning one.
            boolean isNew = authResult.getAdditionalUserInfo() != null && authResult.getAdditionalUserInfo().isNewUser();

            AppUtils.loadUserProfile(this);

            // The downloader instance is obtained with the current language's subscription status
            // before downloading the profile image.
            FileDownloaderUtil.getInstance(this, SubscriptionManager.getInstance(this).hasActiveSubscription(AppUtils.getStoredLanguageId(this))).downloadProfileImage(this);

            if (AppUtils.getNetworkType(this) != 0)
            {
                // The account marked for removal signed in again: ask whether to delete it
                if (isPendingSignInPrompt
                        && AppPreferences.getRemoveAccountUid(BaseAuthActivity.this).equals(AppUtils.sanitizeUid(authResult.getUser().getUid()))) {

                    // The flag is cleared before the dialog opens, so the removal question is
                    // asked only once.
                    isPendingSignInPrompt = false;
                    ConfirmDialog dialog = new ConfirmDialog(BaseAuthActivity.this);
                    dialog.showSimple(
                            getString(ResourceIds2.removedAccountTitle),
                            getString(ResourceIds2.removedAccountMessage),
                            getString(ResourceIds2.removedAccountDelete),
                            getString(ResourceIds2.removedAccountKeep),
                            true
                    );
                    dialog.setChoiceListeners(
                            new ConfirmDialog.ChoiceListener()
                            {
                                @Override
                                public boolean onPositive()
                                {
                                    // Deleting goes through writeUserProfile, which removes the
                                    // user's database node and Firebase account. Keeping the
                                    // account continues as a normal sign-in.
                                    writeUserProfile(authResult);
                                    return false;
                                }

                                @Override
                                public boolean onNegative()
                                {
                                    runSignInJob(isNew, isRegisterFlow);
                                    return false;
                                }
                            }
                    );
                } else {
                    // Cleared on every other online sign-in too, so a removal prompt is offered
                    // only to the next sign-in after onAuthCompleted.
                    isPendingSignInPrompt = false;
                    runSignInJob(isNew, isRegisterFlow);
                }
            }
            else
            {
                // When offline, the cloud sync is skipped entirely and the flow ends right away.
                hideProgress();
                if (isRegisterFlow)
                {
                    if (callbackHolder != null && callbackHolder.callback != null) {
                        callbackHolder.callback.onDone();
                    }
                }
                else
                {
                    EventBus.getDefault().post(new NavigationEvent(2, 0));
                }
            }
        }
        else
        {
            // A null result still ends the flow, so the caller's screen moves on even though
            // nothing was stored.
            if (isRegisterFlow)
            {
                if (callbackHolder != null && callbackHolder.callback != null)
                {
                    callbackHolder.callback.onDone();
                }
            }
            else
            {
                EventBus.getDefault().post(new NavigationEvent(2, 0));
            }
        }
    }
    /**
     * Logs the login, then starts UserSyncManager.checkIfNewUser. Everything after the sync runs
     * in the callback: subscription and billing refresh, hiding progress, the DoneCallback or
     * NavigationEvent(2, 1 or 0), RangeInfo 8 and 9, and an achievements refresh.
     */
    public final void runSignInJob(boolean isNew, boolean isRegisterFlow)
    {
        logLogin();
        EventBus.getDefault().post(new RangeInfo(22));

        UserSyncManager cloudManager = new UserSyncManager();
        cloudManager.setCallback(new CloudSync.ResultCallback()
        {
            @Override
            public boolean onResult(boolean isSuccess)
            {
                // signInMethod 4 is the only value that applies a pending referral after the sync.
                if (signInMethod == 4)
                {
                    requestReview();
                }

                new InAppNotifier().removeNotification(BaseAuthActivity.this, 12, 0);

                // The subscription database instance is created again before SubscriptionManager
                // refreshes from Firebase, for the user who just signed in.
                SubscriptionDatabase.createInstance(BaseAuthActivity.this);

                SubscriptionManager.getInstance(BaseAuthActivity.this).refreshFromFirebase();
                BillingManager2.getInstance(getApplicationContext()).queryAllProducts(2);

                hideProgress();

                if (isRegisterFlow)
                {
                    if (callbackHolder != null && callbackHolder.callback != null)
                    {
                        callbackHolder.callback.onDone();
                    }
                }
                else
                {
                    // The second NavigationEvent argument is 1 when the sync reported success and
                    // 0 otherwise.
                    EventBus.getDefault().post(new NavigationEvent(2, isSuccess ? 1 : 0));
                }

                EventBus.getDefault().post(new RangeInfo(8));
                EventBus.getDefault().post(new RangeInfo(9));

                new AchievementsRefresher().refresh(BaseAuthActivity.this);

                return false;
            }
        });
        // The callback above runs only when this sync reports back; until then, progress stays
        // visible.
        cloudManager.checkIfNewUser(this, isNew, signInMethod);

        new InAppNotifier().removeDefaultNotification(this, 52);
    }
    /**
     * Picks a nickname for the login type, saves it when non-empty, then always records the
     * sign-in type. Example for type 1: display name null and email "a@x" give the nickname "a@x".
     */
    public void storeUserDisplayName(AuthResult authResult, int loginType) {
        if (authResult == null || authResult.getUser() == null) return;

        String displayName = null;

        // A missing AdditionalUserInfo throws here. The catch keeps whatever name was found before
        // the throw and still records the sign-in type.
        try {
            switch (loginType) {
                case 1: {
                    displayName = authResult.getUser().getDisplayName();
                    if (displayName == null || displayName.isEmpty()) {
                        displayName = authResult.getUser().getEmail();
                    }

                    if (displayName == null || displayName.isEmpty()) {
                        displayName = (String) authResult.getAdditionalUserInfo().getProfile().get("displayName");
                    }

                    if (displayName == null || displayName.isEmpty()) {
                        displayName = (String) authResult.getAdditionalUserInfo().getProfile().get("userPrincipalName");
                    }
                    break;
                }
                // Yahoo (type 2) reads the profile "name" before falling back to the email.
                case 2: {
                    displayName = (String) authResult.getAdditionalUserInfo().getProfile().get("name");
                    if (displayName == null || displayName.isEmpty()) {
                        displayName = authResult.getUser().getEmail();
                    }
                    break;
                }
                // Types 3, 5 and 6 use only the Firebase display name, so a null or empty one
                // leaves the stored nickname unchanged.
                case 3:
                case 5:
                case 6: {
                    displayName = authResult.getUser().getDisplayName();
                    break;
                }
                case 4: {
                    displayName = authResult.getUser().getDisplayName();
                    if (displayName == null || displayName.isEmpty()) {
                        displayName = authResult.getUser().getEmail();
                    }
                    break;
                }
                case 7: {
                    displayName = authResult.getUser().getDisplayName();
                    if (displayName == null || displayName.isEmpty()) {
                        displayName = (String) authResult.getAdditionalUserInfo().getProfile().get("name");
                    }

                    if (displayName == null || displayName.isEmpty()) {
                        displayName = authResult.getUser().getEmail();
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        } catch (Exception ignore) {
        }

        // An empty result does not overwrite an earlier nickname.
        if (displayName != null && !displayName.isEmpty()) {
            AppPreferences.setUserNickName(this, displayName);
        }

        handleProviderSignIn(authResult, loginType);
    }

    public final void resetAnalytics() {
        initAnalytics();
        analytics.resetAnalyticsData();
    }

    /**
     * Resets the stored user state, recomputes level states, may offer the paywall dialog or
     * reload course data, and then posts RangeInfo 9 and then 8.
     */
    public final void performLogout() {
        CourseRepository repository = new CourseRepository(this);
        // The current course id is read only for the debug log line.
        int courseType = repository.getCurrentCourseId();
        Logger.getInstance().debug("fewfwfew", "logout course: " + courseType);
        AppUtils.resetUserState(this);
        markCompletedCourses();

        EventBus.getDefault().post(new RangeInfo(9));
        EventBus.getDefault().post(new RangeInfo(8));
    }

    /**
     * Stores the sign-in type equal to loginType for values 1 to 7; types 3 and 5 also store the
     * account email. Any other value stores nothing.
     */
    public final void handleProviderSignIn(AuthResult authResult, int loginType) {
        switch (loginType) {
            case 1: {
                AppPreferences.setUserSignInType(this, 1);
                break;
            }
            case 2: {
                AppPreferences.setUserSignInType(this, 2);
                break;
            }
            case 3: {
                AppPreferences.setUserSignInType(this, 3);
                storeUserEmail(authResult);
                break;
            }
            case 4: {
                AppPreferences.setUserSignInType(this, 4);
                break;
            }
            case 5: {
                AppPreferences.setUserSignInType(this, 5);
                storeUserEmail(authResult);
                break;
            }
            case 6: {
                AppPreferences.setUserSignInType(this, 6);
                break;
            }
            case 7: {
                AppPreferences.setUserSignInType(this, 7);
                break;
            }
            default: {
                break;
            }
        }
    }
    public final void storeUserEmail(AuthResult authResult) {
        if (authResult != null && authResult.getUser() != null && authResult.getUser().getEmail() != null) {
            AppPreferences.setUserMail(this, authResult.getUser().getEmail());
        }
    }
    /**
     * Clears loading and finishes the sign-in with a usable uid. A valid uid goes straight to
     * completeSignIn. Otherwise the ID token is refreshed and the uid is taken from its claims,
     * then from the token payload, and as a last resort the invalid uid is used.
     */
    public void handleSignInResult(AuthResult authResult, boolean isRegister)
    {
        loading = false;

        // With a null result or user, nothing else happens, so any progress dialog stays visible.
        if (authResult != null && authResult.getUser() != null)
        {
            if (!AppUtils.isValidUserId(authResult.getUser().getUid()))
            {
                Logger.getInstance().recordException(new Throwable("Incorrect userId for user: " + authResult.getUser().getUid()));
                // getIdToken(true) forces a refresh, so the claims come from a newly issued token.
                authResult.getUser().getIdToken(true)
                        .addOnSuccessListener(new OnSuccessListener<GetTokenResult>()
                        {
                            @Override
                            public void onSuccess(GetTokenResult result)
                            {
                                if (result != null && result.getToken() != null)
                                {
                                    // containsKey guards against reading a missing claim.
                                    // String.valueOf turns a non-string claim value into its text
                                    // form.
                                    Map claims = result.getClaims();
                                    String uid;

                                    if (claims.containsKey("user_id"))
                                    {
                                        uid = String.valueOf(claims.get("user_id"));
                                    }
                                    else
                                    {
                                        uid = null;
                                    }

                                    if (AppUtils.isValidUserId(uid))
                                    {
                                        completeSignIn(authResult, uid, isRegister);
                                    }
                                    else
                                    {
                                        // Fall back to reading the uid from the token payload
                                        completeSignIn(authResult, extractUserIdFromToken(result.getToken()), isRegister);
                                    }
                                }
                                else
                                {
                                    Logger.getInstance().recordException(new Throwable("Null value for GetTokenResult"));
                                    // Without a token, the possibly invalid uid is used anyway so
                                    // the sign-in still completes.
                                    completeSignIn(authResult, authResult.getUser().getUid(), isRegister);
                                }
                            }
                        })
                        .addOnFailureListener(
                                new OnFailureListener()
                                {
                                    @Override
                                    public void onFailure(Exception e)
                                    {
                                        Logger.getInstance().recordException(new Throwable("onFailure for GetTokenResult. error: " + e.getMessage()));
                                        completeSignIn(authResult, authResult.getUser().getUid(), isRegister);
                                    }
                                }
                        );
            }
            else
            {
                completeSignIn(authResult, authResult.getUser().getUid(), isRegister);
            }
        }
    }
    /**
     * POSTs the email and language id to the reset endpoint and answers with a dialog or feedback.
     * JSON or request-building failures are swallowed without hiding progress.
     */
    public final void sendPasswordReset(final String email)
    {
        try
        {
            JSONObject postData = new JSONObject();

            postData.put("email", email);
            postData.put("lang_id", AppUtils.getLanguageId(this));

            final String requestBody = postData.toString();

            final WeakReference<BaseAuthActivity> activityRef = new WeakReference<>(this);

            // Method 1 is POST in Volley's Request.Method. The base URL comes from the
            // "services.server.url" system property, defaulting to localhost:8081.
            Request loginRequest = new StringRequest(
                    1,
                    System.getProperty("services.server.url", "http://localhost:8081") + "/functions/Register_Auth_Action/resetPassword",
                    new Response.Listener()
                    {
                        @Override
                        public void onResponse(Object body)
                        {
                            String responseString = (String) body;
                            handleResponse(responseString);
                        }
                        private void handleResponse(String response)
                        {
                            // The weak reference lets a response that arrives after the activity
                            // is collected do nothing.
                            if (activityRef.get() != null)
                            {
                                hideProgress();
                                // "100" is success. 101, 103 and 105 each map to their own
                                // message, and any other text maps to the generic error.
                                if (response.equalsIgnoreCase("100"))
                                {
                                    MessageDialog2 dialog = new MessageDialog2();
                                    dialog.setOnCancelListener(new MessageDialog2.MessageDialogListener()
                                    {
                                        @Override
                                        public void onClose()
                                        {
                                            // Closing the success dialog removes the
                                            // forgot-password fragment and posts
                                            // NavigationEvent(3, email).
                                            dismissPasswordResetAndNotify(email);
                                        }
                                    });
                                    dialog.showMessage(
                                            BaseAuthActivity.this,
                                            getString(ResourceIds2.resetSentTitle),
                                            getString(ResourceIds2.resetSentMessage)
                                    );
                                }
                                else
                                {
                                    if (response.equalsIgnoreCase("101"))
                                    {
                                        AppUtils.sendFeedbackEmail(activityRef.get(), activityRef.get().getResources().getString(ResourceIds2.requestMethodError));
                                    }
                                    else if (response.equalsIgnoreCase("103"))
                                    {
                                        AppUtils.sendFeedbackEmail(activityRef.get(), activityRef.get().getResources().getString(ResourceIds2.providerUpdateError));
                                    }
                                    else if (response.equalsIgnoreCase("105"))
                                    {
                                        AppUtils.sendFeedbackEmail(activityRef.get(), activityRef.get().getResources().getString(ResourceIds2.invalidEmailMessage));
                                    }
                                    else
                                    {
                                        AppUtils.sendFeedbackEmail(activityRef.get(), activityRef.get().getResources().getString(ResourceIds2.genericError));
                                    }
                                }
                            }
                        }
                    },
                    new Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(VolleyError error)
                        {
                            if (activityRef.get() != null)
                            {
                                hideProgress();
                                AppUtils.sendFeedbackEmail(activityRef.get(), getResources().getString(ResourceIds2.genericError));
                            }
                        }
                    })
            {
                // Volley sends this UTF-8 JSON as the body instead of form parameters, and
                // getBodyContentType labels it to match.
                @Override
                public byte[] getBody()
                {
                    return requestBody == null ? null : requestBody.getBytes(StandardCharsets.UTF_8);
                }

                @Override
                public String getBodyContentType()
                {
                    return "application/json; charset=utf-8";
                }
            };

            RequestQueue requestQueue = AppUtils.requestQueue(this);

            // The request has a 0 ms timeout, one retry and a backoff multiplier of 1.0, as passed
            // to DefaultRetryPolicy.
            loginRequest.setRetryPolicy(new DefaultRetryPolicy(
                    0,
                    1,
                    1.0f));

            requestQueue.add(loginRequest);
        }
        catch (Exception ignore)
        {
        }
    }
    /**
     * Sends the email and language id with a force-refreshed ID token through
     * ChangeEmailCompleteListener. With no Firebase user, nothing is sent and progress is left as
     * it was.
     */
    public final void postEmailSession(final String email)
    {
        try
        {
            JSONObject postData = new JSONObject();

            postData.put("email", email);
            postData.put("lang_id", AppUtils.getLanguageId(this));

            final String requestBody = postData.toString();

            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

            if (user != null)
            {
                WeakReference<BaseAuthActivity> weakReference = new WeakReference<>(this);
                user.getIdToken(true)
                        .addOnCompleteListener(new ChangeEmailCompleteListener(this, weakReference, email, requestBody));
            }
        }
        catch (Exception ignore)
        {
        }
    }
    //ERROR
    public final void handleAuthErrorNoCredentials(String msg)
    {
        // Clears loading and passes empty strings, so any dialog that takes an email gets "".
        loading = false;
        handleAuthError(msg, "", "");
    }
    /**
     * Maps Firebase error texts to dialogs or feedback. contains() also matches a text with extra
     * words around it, and equalsIgnoreCase() matches the exact text in any case. A non-null text
     * that matches none of the cases only hides progress.
     */
    public final void handleAuthError(String msg, String email, String password)
    {
        hideProgress();
        if (msg != null)
        {
            if (msg.contains("The supplied auth credential is incorrect, malformed or has expired.") || msg.equalsIgnoreCase("The supplied auth credential is incorrect, malformed or has expired."))
            {
                // A bad, malformed or expired credential sends the invalid-credential feedback.
                AppUtils.sendFeedbackEmail(this, getResources().getString(ResourceIds2.invalidCredential));
            }
            else if (msg.contains("The email address is badly formatted.") || msg.equalsIgnoreCase("The email address is badly formatted."))
            {
                showErrorAndHideLoading(getString(ResourceIds2.invalidEmailTitle), getString(ResourceIds2.invalidEmailMessage));
            }
            else if (msg.contains("The password is invalid or the user does not have a password.") || msg.equalsIgnoreCase("The password is invalid or the user does not have a password."))
            {
                // A wrong password opens a dialog whose second choice opens the reset screen for
                // this email.
                showCredentialErrorDialog(email);
            }
            else if (msg.contains("An account already exists with the same email address but different sign-in credentials. Sign in using a provider associated with this email address.") || msg.equalsIgnoreCase("An account already exists with the same email address but different sign-in credentials. Sign in using a provider associated with this email address."))
            {
                // The three account-conflict texts all look up which provider owns the email and
                // show it.
                showProviderDialog(email);
            }
            else if (msg.contains("The email address is already in use by another account.") || msg.equalsIgnoreCase("The email address is already in use by another account."))
            {
                showProviderDialog(email);
            }
            else if (msg.contains("This credential is already associated with a different user account.") || msg.equalsIgnoreCase("This credential is already associated with a different user account."))
            {
                showProviderDialog(email);
            }
            else if (msg.contains("The user account has been disabled by an administrator.") || msg.equalsIgnoreCase("The user account has been disabled by an administrator."))
            {
                // A disabled account or a missing user record both offer to create an account with
                // the same email and password.
                showAccountExistsDialog(email, password);
            }
            else if (msg.contains("There is no user record corresponding to this identifier. The user may have been deleted.") || msg.equalsIgnoreCase("There is no user record corresponding to this identifier. The user may have been deleted."))
            {
                showAccountExistsDialog(email, password);
            }
            else if (msg.contains("We have blocked all requests from this device due to unusual activity. Try again later.") || msg.equalsIgnoreCase("We have blocked all requests from this device due to unusual activity. Try again later."))
            {
                AppUtils.sendFeedbackEmail(this, getResources().getString(ResourceIds2.tooManyRequests));
            }
            else if (msg.contains("The given password is too weak, please choose a stronger password.") || msg.equalsIgnoreCase("The given password is too weak, please choose a stronger password."))
            {
                AppUtils.sendFeedbackEmail(this, getResources().getString(ResourceIds2.weakPassword));
            }
            else if (msg.contains("The email corresponding to this action failed to send as the provided recipient email address is invalid.") || msg.equalsIgnoreCase("The email corresponding to this action failed to send as the provided recipient email address is invalid."))
            {
                AppUtils.sendFeedbackEmail(this, getResources().getString(ResourceIds2.invalidRecipientEmail));
            }
            else if (msg.contains("The API that you are calling is not available on devices without Google Play Services.") || msg.equalsIgnoreCase("The API that you are calling is not available on devices without Google Play Services."))
            {
                AppUtils.sendFeedbackEmail(this, getResources().getString(ResourceIds2.playServicesMissing));
            }
            else if (msg.contains("The user's credential has expired. The user must sign in again.") || msg.equalsIgnoreCase("The user's credential has expired. The user must sign in again."))
            {
                // An expired credential asks the user to sign in again.
                showErrorAndHideLoading(getString(ResourceIds2.sessionExpiredTitle), getString(ResourceIds2.sessionExpiredMessage));
            }
        }
        else
        {
            // A null message, as from a failed credential-type check, sends the unknown-error
            // feedback.
            AppUtils.sendFeedbackEmail(this, getResources().getString(ResourceIds2.authErrorUnknown));
        }
    }
    public final void showErrorAndHideLoading(String title, String info)
    {
        loading = false;
        hideProgress();
        // The title and text are handed to AppUtils.sendEmail after progress is hidden.
        AppUtils.sendEmail(this, title, info);
    }
    public final void showCredentialErrorDialog(final String email) {
        hideProgress();
        ConfirmDialog dialog = new ConfirmDialog(BaseAuthActivity.this);
        dialog.showSimple(
                getString(ResourceIds2.wrongPasswordTitle),
                getResources().getString(ResourceIds2.wrongPasswordMessage),
                getResources().getString(ResourceIds2.wrongPasswordClose),
                getResources().getString(ResourceIds2.proceedButton),
                false
        );

        dialog.setChoiceListeners(
                new ConfirmDialog.ChoiceListener() {
                    @Override
                    public boolean onPositive() {
                        return false;
                    }
                    @Override
                    public boolean onNegative() {
                        // The negative choice posts NavigationEvent(14, email); the positive
                        // choice only closes the dialog.
                        EventBus.getDefault().post(new NavigationEvent(14, email));
                        return false;
                    }
                }
        );
    }
    /**
     * Calls the "EMAIL_get_provider" callable with the email and shows which provider owns it. If
     * the call fails or the reply cannot be parsed, the generic provider-exists text is shown.
     */
    public final void showProviderDialog(final String email) {
        showProgress();
        final Map<String, Object> params = new HashMap<>();
        params.put("email", email);
        CloudFunctions.getInstance()
                .getHttpsCallable("EMAIL_get_provider")
                .call(params)
                .addOnCompleteListener(new OnCompleteListener() {
                    @Override
                    public void onComplete(Task task) {
                        hideProgress();
                        String title = getString(ResourceIds2.providerExistsTitle);
                        String info = getString(ResourceIds2.providerExistsMessage);
                        if (task.isSuccessful()) {
                            try {
                                // The callable's data is read as JSON and its integer "data" field
                                // is taken. Example: {"data":4} shows the format text filled with
                                // the type-4 provider name.
                                int objectType = new JSONObject(((CallResult) task.getResult()).getData().toString()).getInt("data");

                                switch (objectType) {
                                    // Type 1 uses the email-specific format. Types 3 to 9 use the
                                    // generic format with their own name. Type 2 and unknown types
                                    // keep the default text.
                                    case 1: {
                                        info = getResources().getString(ResourceIds2.providerExistsEmailFormat, getString(ResourceIds2.providerEmailName));
                                        break;
                                    }
                                    case 3: {
                                        info = getResources().getString(ResourceIds2.providerExistsFormat, getString(ResourceIds2.providerType3Name));
                                        break;
                                    }
                                    case 4: {
                                        info = getResources().getString(ResourceIds2.providerExistsFormat, getString(ResourceIds2.providerType4Name));
                                        break;
                                    }
                                    case 5: {
                                        info = getResources().getString(ResourceIds2.providerExistsFormat, getString(ResourceIds2.providerType5Name));
                                        break;
                                    }
                                    case 6: {
                                        info = getResources().getString(ResourceIds2.providerExistsFormat, getString(ResourceIds2.providerType6Name));
                                        break;
                                    }
                                    case 7: {
                                        info = getResources().getString(ResourceIds2.providerExistsFormat, getString(ResourceIds2.providerType7Name));
                                        break;
                                    }
                                    case 8: {
                                        info = getResources().getString(ResourceIds2.providerExistsFormat, getString(ResourceIds2.providerType8Name));
                                        break;
                                    }
                                    case 9: {
                                        info = getResources().getString(ResourceIds2.providerExistsFormat, getString(ResourceIds2.providerType9Name));
                                        break;
                                    }
                                    default: {
                                        break;
                                    }
                                }
                            } catch (Exception ignore) {
                            }
                        }

                        // The dialog is built even when the task failed, using the default title
                        // and text.
                        ConfirmDialog dialog = new ConfirmDialog(BaseAuthActivity.this);
                        dialog.showSimple(
                                title,
                                info,
                                getResources().getString(ResourceIds2.providerDialogClose),
                                getResources().getString(ResourceIds2.proceedButton),
                                false
                        );

                        dialog.setChoiceListeners(
                                new ConfirmDialog.ChoiceListener() {
                                    @Override
                                    public boolean onPositive() {
                                        return false;
                                    }

                                    @Override
                                    public boolean onNegative() {
                                        // The negative choice posts NavigationEvent(7, email).
                                        EventBus.getDefault().post(new NavigationEvent(7, email));
                                        return false;
                                    }
                                }
                        );
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        hideProgress();
                        ConfirmDialog dialog = new ConfirmDialog(BaseAuthActivity.this);
                        dialog.showSimple(
                                getResources().getString(ResourceIds2.providerExistsTitle),
                                getResources().getString(ResourceIds2.providerExistsMessage),
                                getResources().getString(ResourceIds2.providerDialogClose),
                                getResources().getString(ResourceIds2.proceedButton),
                                false
                        );

                        dialog.setChoiceListeners(
                                new ConfirmDialog.ChoiceListener() {
                                    @Override
                                    public boolean onPositive() {
                                        return false;
                                    }

                                    @Override
                                    public boolean onNegative() {
                                        EventBus.getDefault().post(new NavigationEvent(7, email));
                                        return false;
                                    }
                                }
                        );
                    }
                });
    }
    /**
     * Shown when Firebase reports no usable account. The negative choice starts registration with
     * the same email and password.
     */
    public final void showAccountExistsDialog(final String email, final String password) {
        hideProgress();
        ConfirmDialog dialog = new ConfirmDialog(BaseAuthActivity.this);
        dialog.showSimple(
                getResources().getString(ResourceIds2.noAccountTitle),
                getResources().getString(ResourceIds2.noAccountMessage),
                getResources().getString(ResourceIds2.noAccountDismiss),
                getResources().getString(ResourceIds2.noAccountCreate),
                false
        );

        dialog.setChoiceListeners(
                new ConfirmDialog.ChoiceListener() {
                    @Override
                    public boolean onPositive() {
                        return false;
                    }

                    @Override
                    public boolean onNegative() {
                        registerWithEmail(email, password);
                        return false;
                    }
                }
        );
    }
    /**
     * Skipped while the activity is finishing. The email shown is the address the verification
     * service suggested.
     */
    public final void showEmailConfirmDialog(final String email, final String password) {
        if (!isFinishing()) {
            hideProgress();
            ConfirmDialog dialog = new ConfirmDialog(BaseAuthActivity.this);
            dialog.showSimple(
                    getResources().getString(ResourceIds2.emailSuggestionTitle),
                    getResources().getString(ResourceIds2.emailSuggestionMessage, email),
                    getResources().getString(ResourceIds2.emailSuggestionDecline),
                    getResources().getString(ResourceIds2.emailSuggestionAccept),
                    false
            );

            dialog.setChoiceListeners(
                    new ConfirmDialog.ChoiceListener() {
                        @Override
                        public boolean onPositive() {
                            // Declining the suggestion sends the email-not-confirmed message
                            // through AppUtils.sendEmail.
                            showUnknownUserDialog();
                            return false;
                        }

                        @Override
                        public boolean onNegative() {
                            // Accepting the suggestion posts NavigationEvent(15, email) and reruns
                            // the matching check with the suggested address.
                            EventBus.getDefault().post(new NavigationEvent(15, email));
                            if (password == null) {
                                checkEmailProvider(email);
                            }
                            else
                            {
                                registerWithEmail(email, password);
                            }
                            return false;
                        }
                    }
            );
        }
    }
    public final void showUnknownUserDialog() {
        AppUtils.sendEmail(
                this,
                getResources().getString(ResourceIds2.emailNotConfirmedTitle),
                getResources().getString(ResourceIds2.emailNotConfirmedMessage)
        );
    }

    /**
     * Skipped while finishing. DialogCallback receives the flag; from markCompletedCourses, it
     * carries the subscription status.
     */
    public final void showPaywallDialog(boolean isRegister) {
        if (!isFinishing()) {
            ConfirmDialog dialog = new ConfirmDialog(this);
            dialog.showSimple(
                    getResources().getString(ResourceIds2.paywallTitle),
                    getResources().getString(ResourceIds2.paywallMessage),
                    getResources().getString(ResourceIds2.paywallPositive),
                    getResources().getString(ResourceIds2.paywallNegative),
                    true
            );
            dialog.setChoiceListeners(
                    new DialogCallback(BaseAuthActivity.this, isRegister)
            );
        }
    }
    /**
     * Removes the forgot-password fragment if it is attached, then posts NavigationEvent(3,
     * email).
     */
    public final void dismissPasswordResetAndNotify(String email) {
        FragmentManager manager = getSupportFragmentManager();
        Fragment fragment = manager.findFragmentByTag("performance_password_forgot_fragment_tag");
        if (fragment != null) {
            manager.beginTransaction().remove(fragment).commit();
        }
        EventBus.getDefault().post(new NavigationEvent(3, email));
    }

    /**
     * recreate() runs after 100 ms on a Handler bound to the calling thread.
     */
    public final void restartActivity() {
        Handler handler = new Handler();
        handler.postDelayed(this::recreate, 100L);
    }

    /**
     * Sends the email and language id with a force-refreshed ID token through
     * VerifyEmailCompleteListener. createAccountWithEmailAndPassword calls it with both flags
     * false. With no user, nothing is sent.
     */
    public void submitEmailWithToken(String email, boolean showTransparent, boolean isRegisterFlow)
    {
        try
        {
            if (showTransparent)
            {
                showProgressWithoutSpinner();
            }

            JSONObject postData = new JSONObject();
            postData.put("email", email);
            postData.put("lang_id", AppUtils.getLanguageId(this));

            final String requestBody = postData.toString();

            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

            if (user != null)
            {
                WeakReference<BaseAuthActivity> weakReference = new WeakReference<>(this);
                user.getIdToken(true)
                        .addOnCompleteListener(new VerifyEmailCompleteListener(this, weakReference, isRegisterFlow, requestBody, email, showTransparent));
            }
        }
        catch (Exception ignore)
        {
        }
    }

    /**
     * Returns the "user_id" claim from the token payload, or null when the token is null, has
     * fewer than two parts, cannot be decoded, or lacks the claim.
     */
    public final String extractUserIdFromToken(String idToken)
    {
        String uid = null;
        if (idToken != null)
        {
            // "[.]" splits on a literal dot. Example: "h.p.s" gives three parts, and "p" is
            // decoded.
            String[] parts = idToken.split("[.]");
            if (parts.length >= 2)
            {
                String payload = parts[1];

                try
                {
                    // Flag 0 is Base64.DEFAULT.
                    String payloadString = new String(Base64.decode(payload, 0), StandardCharsets.UTF_8);
                    JSONObject jsonObject = new JSONObject(payloadString);

                    // isNull is true both for a missing key and for a JSON null. Example:
                    // {"sub":"x"} leaves uid null.
                    if (!jsonObject.isNull("user_id"))
                    {
                        uid = jsonObject.getString("user_id");
                    }
                }
                catch (Exception e)
                {
                    Logger.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
            else
            {
                Logger.getInstance().recordException(new Throwable("idToken split size < 2, length= " + parts.length));
            }
        }
        return uid;
    }
    /**
     * Releases the user database handles and resets stored user data to the signed-out defaults.
     * It then runs performLogout and posts events. Outside the register flow, it restarts the
     * activity.
     */
    public final void clearUserData(boolean isRegisterFlow)
    {
        // The user database handles are released before the database name is reset to the default.
        UserDataDbHelper.getUserInstance(this).releaseInstances();
        DurationDatabase.getInstance(this).closeDatabase();
        ProgressDatabase.getInstance(this).releaseDatabase();

        AppPreferences.setCurrentUserId(this, null);
        // setCurrentUserDb adds ".db", so the name goes back to the default "languages_user_data.db"
        // that getCurrentUser compares against.
        AppPreferences.setCurrentUserDb(this, "languages_user_data");

        AppPreferences.setLevelWarningShow(this, true);

        AppPreferences.setUserAge(this, 0);

        // performLogout runs after the user id is cleared, so its recomputation works on the
        // signed-out state.
        performLogout();

        AppPreferences.disableDashTabApps(this);
        EventBus.getDefault().post(new DashboardEvent(1, 105, true));
        EventBus.getDefault().post(new DashboardEvent(2, 105, true));
        EventBus.getDefault().post(new DashboardEvent(3, 105, true));

        AppPreferences.setUserNickName(this, "");

        AppPreferences.setUserNormalName(this, "");
        // Both cached avatar images in the app files directory are deleted, so the signed-out
        // profile shows no old picture.
        File file = new File(getFilesDir().getAbsolutePath() + "/avatar.jpg");
        if (file.exists())
        {
            file.delete();
        }

        File bigAvatar = new File(getFilesDir().getAbsolutePath() + "/big.png");
        if (bigAvatar.exists())
        {
            bigAvatar.delete();
        }
        AppPreferences.setUserMail(this, "");

        EventBus.getDefault().post(new NavigationEvent(4));
        EventBus.getDefault().post(new NavigationEvent(6));
        EventBus.getDefault().post(new RangeInfo(39));

        // The subscription database and manager are created again for the signed-out state.
        SubscriptionDatabase.createInstance(this);

        SubscriptionManager.getInstance(this);

        new InAppNotifier().resetDefaultNotifications(this);

        AppPreferences.resetFreeHintsValues(this);
        AppPreferences.setNeedResetFreeHints(this, false);

        // Reopens the user database under the default name that was just set.
        UserDataDbHelper.getUserInstance(this);

        new InAppNotifier().createNotificationForLanguage(this, 12, 0);

        EventBus.getDefault().post(new RangeInfo(25));

        // In register flows, the screen is left as it is for the caller to continue.
        if (!isRegisterFlow)
        {
            runOnUiThread(() -> restartActivity());
        }
    }
    /**
     * After clearing local data, refreshes subscriptions from Firebase and queries billing
     * products, so access matches the signed-out user.
     */
    public final void clearUserDataAndReset(boolean isRegisterFlow)
    {
        clearUserData(isRegisterFlow);

        SubscriptionManager.getInstance(this).refreshFromFirebase();
        BillingManager2.getInstance(getApplicationContext()).queryAllProducts(2);
    }
    public final void signInWithGoogleIdToken(Credential credential) {
        // Only a CustomCredential of the Google ID token type is accepted. Anything else reports
        // an unknown auth error.
        if (credential instanceof CustomCredential && credential.getType().equals("com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL")) {
            GoogleIdTokenCredential googleIdToken = GoogleIdTokenCredential.createFrom(credential.getData());
            String idToken = googleIdToken.getIdToken();
            // A null access token is passed because the Google ID token alone identifies the user
            // to Firebase.
            signInWithCredential(GoogleAuthProvider.getCredential(idToken, null));
        } else {
            handleAuthErrorNoCredentials(null);
        }
    }
    /**
     * For the words (2) and phrases (3) categories, moves levels in state 2 to state 5 when they
     * are completed or still lack their images. Then, when online and shouldShowPaywall agrees, it
     * shows the paywall dialog on network type 1 or reloads course data on other types.
     */
    public void markCompletedCourses()
    {
        int languageId = AppUtils.getStoredLanguageId(this);
        SubscriptionManager manager = SubscriptionManager.getInstance(this);
        boolean subscribed = manager.hasActiveSubscription(languageId);

        try
        {
            LessonResult result = AppUtils.getDefaultCategory(this, 2, languageId);
            if (result != null)
            {
                int mainId = result.getMainId();
                LevelStateStore stateStore = new LevelStateStore(this);
                ArrayList<LevelStateStore.LevelState> subLevels = stateStore.getAllLevelsState(languageId, 2);
                for (LevelStateStore.LevelState levelState : subLevels)
                {
                    int subLevel = levelState.getLevelId();
                    // Example: a level in state 2 whose images are not all downloaded is set to 5,
                    // even if it is not completed.
                    if (levelState.getState() == 2
                            && (AppUtils.isLevelCompleted(this, languageId, 2, subLevel) || hasPresentationImages(this, languageId, 2, subLevel)))
                    {
                        stateStore.setLevelState(languageId, 2, mainId, subLevel, 5);
                    }
                }
            }

            LessonResult phrasesResult = AppUtils.getDefaultCategory(this, 3, languageId);

            if (phrasesResult != null)
            {
                int mainId = phrasesResult.getMainId();
                LevelStateStore stateStore = new LevelStateStore(this);
                ArrayList<LevelStateStore.LevelState> subLevels = stateStore.getAllLevelsState(languageId, 3);
                for (LevelStateStore.LevelState levelState : subLevels)
                {
                    int subLevel = levelState.getLevelId();
                    if (levelState.getState() == 2
                            && (AppUtils.isLevelCompleted(this, languageId, 3, subLevel) || hasPresentationImages(this, languageId, 3, subLevel)))
                    {
                        stateStore.setLevelState(languageId, 3, mainId, subLevel, 5);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            Logger.getInstance().recordException(ex);
        }

        if (AppUtils.getNetworkType(this) != 0 && shouldShowPaywall(subscribed))
        {
            if (AppUtils.getNetworkType(this) == 1)
            {
                runOnUiThread(() -> showPaywallDialog(subscribed));
            }
            else
            {
                reloadCourseData(subscribed);
            }
        }
    }
    /**
     * Returns false only when all three sampled images exist as zip files, or when levelId is 1. A
     * null cursor returns true.
     */
    public final boolean hasPresentationImages(Context context, int language, int courseType, int levelId)
    {
        if (levelId == 1)
        {
            return false;
        }

        // Selects up to three random groups of the level that are not excluded for the language.
        // From those, it takes up to three random presentations not excluded for the language and
        // returns their image ids. The values are ints concatenated straight into the SQL.
        String SQLQuery = "Select ImageID from Presentations where PresentationID in (Select PresentationID from GroupRelations where GroupID in (Select GroupID from Groups where LevelID = " + levelId + " and GroupID not in (Select GroupID from ExcludeGroups where LanguageID = " + language + ") order by random() limit 3)  and PresentationID not in (select ItemID from ExcludeID where LanguageID = " + language + ") order by random() limit 3)";

        Cursor cursor = AppUtils.getDatabaseByType(context, courseType).query(SQLQuery);
        boolean result;

        if (cursor != null)
        {
            int workedImg = 0;
            if (cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                while (!cursor.isAfterLast())
                {
                    // Each image is looked for as ImagesDirectory/<folder prefix><image id>.zip
                    // under the app files directory.
                    File imgFile = new File(context.getFilesDir().getAbsolutePath() + "/ImagesDirectory/" + AppUtils.getFolderPrefix(courseType) + cursor.getInt(0) + ".zip");
                    if (imgFile.exists())
                    {
                        workedImg++;
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
            // Example: two rows with both files present give workedImg 2, so the result is true;
            // three present files give false.
            result = workedImg != 3;
        }
        else
        {
            result = true;
        }
        return result;
    }
    /**
     * Resets downloads, then starts level downloads for words and phrases where needed, then
     * starts the alphabet download. The flag is forwarded to FileDownloaderUtil and getLevelState.
     */
    public final void reloadCourseData(boolean isRegisterFlow)
    {
        FileDownloaderUtil.getInstance(this, isRegisterFlow).resetDownloads();
        refreshCourseState(2, isRegisterFlow);
        refreshCourseState(3, isRegisterFlow);
        FileDownloaderUtil.getInstance(this, isRegisterFlow).startAlphabetDownload(false);
    }
    public final void refreshCourseState(Integer courseId, boolean isRegisterFlow)
    {
        int languageId = AppUtils.getStoredLanguageId(this);

        LevelStateStore stateStore = new LevelStateStore(this);
        LessonResult result = AppUtils.getDefaultCategory(this, courseId, languageId);
        if (result != null)
        {
            try
            {
                int mainId = result.getMainId();
                // Only the first subcategory is checked. An empty list throws, and the catch logs
                // the exception.
                int subId = ((LessonResult.SubCategory) result.getSubCategories().get(0)).getId();
                int lowestAvailableState = stateStore.getLevelState(languageId, courseId, mainId, subId, isRegisterFlow);
                Logger.getInstance().debug("ferefrre", subId + " " + lowestAvailableState);
                // Only state 5 starts a level download.
                if (lowestAvailableState == 5)
                {
                    FileDownloaderUtil.getInstance(this, isRegisterFlow).startLevelDownload(courseId, languageId, mainId, subId);
                }
            }
            catch (Exception ex)
            {
                Logger.getInstance().recordException(ex);
            }
        }
    }

    /**
     * True when the first words or phrases sub-level is in state 5, or when a setup download is
     * needed. With no stored language (id 0 or below) or any exception, the result is false.
     */
    public boolean shouldShowPaywall(boolean isSubscribed)
    {
        int languageId = AppUtils.getStoredLanguageId(this);
        LevelStateStore stateStore = new LevelStateStore(this);

        if (languageId > 0)
        {
            boolean needSyncCourse = FileDownloaderUtil.getInstance(this, isSubscribed).needsSetupDownload();
            int stateWords;
            int statePhrases;

            try
            {
                LessonResult result = AppUtils.getDefaultCategory(this, 2, languageId);

                if (result != null)
                {
                    int mainIdWords = result.getMainId();
                    int subIdWords = ((LessonResult.SubCategory) result.getSubCategories().get(0)).getId();
                    stateWords = stateStore.getLevelState(languageId, 2, mainIdWords, subIdWords, isSubscribed);

                    Logger.getInstance().debug("ferefrre", "stateWords: " + subIdWords + " " + stateWords);
                }
                else
                {
                    // -1 marks a missing category and never equals 5.
                    stateWords = -1;
                }

                result = AppUtils.getDefaultCategory(this, 3, languageId);
                if (result != null)
                {
                    int mainIdPhrases = result.getMainId();
                    int subIdPhrases = ((LessonResult.SubCategory) result.getSubCategories().get(0)).getId();
                    statePhrases = stateStore.getLevelState(languageId, 3, mainIdPhrases, subIdPhrases, isSubscribed);

                    Logger.getInstance().debug("ferefrre", "statePhrases: " + subIdPhrases + " " + statePhrases);
                }
                else
                {
                    statePhrases = -1;
                }
            }
            catch (Exception ex)
            {
                Logger.getInstance().recordException(ex);
                return false;
            }
            return stateWords == 5 || statePhrases == 5 || needSyncCourse;
        }
        return false;
    }

    /**
     * The last entry in the access list decides the result. Example: [[2],[1]] gives "Paid", and
     * an empty list gives "".
     */
    public final String getSubscriptionType()
    {
        String subscriptionType = "";
        ArrayList<int[]> accessList = SubscriptionManager.getInstance(this).getAccessList(AppUtils.getStoredLanguageId(this));
        for (int[] array : accessList)
        {
            switch (array[0])
            {
                case 0:
                case 1:
                case 3:
                case 5:
                {
                    subscriptionType = "Paid";
                    break;
                }
                case 2:
                {
                    subscriptionType = "Free";
                    break;
                }
                default:
                {
                    subscriptionType = "No";
                    break;
                }
            }
        }
        return subscriptionType;
    }
    public final void initAnalytics() {
        if (analytics == null) {
            analytics = FirebaseAnalytics.getInstance(this);
        }
    }

    /**
     * Returns null when there is no user or the user is anonymous.
     */
    public FirebaseUser getCurrentUser() {
        // Besides returning the user, this clears local user data when Firebase has no user but
        // the stored database name is not the default.
        initFirebaseAuth();
        if (auth != null) {
            if (auth.getCurrentUser() != null) {
                return !auth.getCurrentUser().isAnonymous() ? auth.getCurrentUser() : null;
            }
            // The comparison includes ".db" because setCurrentUserDb appends it.
            // clearUserData(false) also schedules an activity restart.
            if (!AppPreferences.getCurrentUserDb(this).equalsIgnoreCase("languages_user_data.db")) {
                clearUserData(false);
            }
        }
        return null;
    }
    /**
     * initFirebaseAuth always sets auth when it is null, so the dereference below is reached with
     * a non-null auth.
     */
    public boolean isUserSignedIn() {
        if (auth == null) {
            initFirebaseAuth();
        }
        return auth.getCurrentUser() != null && !auth.getCurrentUser().isAnonymous();
    }

    /**
     * Marks the signed-in account for removal by saving its sanitized uid ("NULL" without a user),
     * signs out, sets the pending prompt and posts NavigationEvent(7, null). The next sign-in with
     * the same uid triggers the removal dialog in completeSignIn.
     */
    public void onAuthCompleted() {
        if (isUserSignedIn()) {
            FirebaseAuth authInstance = auth;
            AppPreferences.setRemoveAccountUid(this,
                    authInstance != null && authInstance.getCurrentUser() != null ? AppUtils.sanitizeUid(auth.getCurrentUser().getUid()) : "NULL");
            signOutFromCredentials(false);
            isPendingSignInPrompt = true;
            EventBus.getDefault().post(new NavigationEvent(7, null));
        }
    }

    /**
     * Despite the name, this is true only for a signed-in, non-anonymous email sign-in (stored
     * type 5) whose address is not yet verified.
     */
    public boolean isEligibleForPaywall() {
        int signInType = AppPreferences.getUserSignInType(this);
        return auth != null
                && auth.getCurrentUser() != null
                && !auth.getCurrentUser().isAnonymous()
                && !auth.getCurrentUser().isEmailVerified()
                && signInType == 5;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isUserSignedIn() && isEligibleForPaywall()) {
            if (auth != null && auth.getCurrentUser() != null) {
                // For such users, reload() fetches the account again, so a verification done
                // outside the app shows up after resuming.
                auth.getCurrentUser().reload();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Forwards results to the Facebook CallbackManager; without this step, the Facebook
            // login callback is never called.
            if (callbackManager != null) {
                callbackManager.onActivityResult(requestCode, resultCode, data);
            }
        } catch (Exception ignore) {
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed by the first fragment found: forgot-password, then sign-in,
        // then register. If none is present, the default handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            FragmentManager manager = getSupportFragmentManager();

            Fragment passwordFG = manager.findFragmentByTag("performance_password_forgot_fragment_tag");
            if (passwordFG != null) {
                AppUtils.replaceFragmentAnimated(this, passwordFG);
                return true;
            }

            Fragment fragment = manager.findFragmentByTag("performance_sign_in_fragment_tag");
            if (fragment != null) {
                AppUtils.replaceFragmentAnimated(this, fragment);
                return true;
            }

            fragment = manager.findFragmentByTag("performance_register_fragment_tag");
            if (fragment != null) {
                AppUtils.replaceFragmentAnimated(this, fragment);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public final void handleServerResponse(Context context, String response, int responseCode) {

        // Only "100" is a success. responseCode 1 welcomes a new user and starts the sync job when
        // the dialog closes, whose end moves the screens on (NavigationEvent 2: a screen made again
        // under the welcome would take it along); 2 welcomes back; 3 shows the settings message.
        if (response.equalsIgnoreCase("100")) {

            MessageDialog2 dialog = new MessageDialog2();
            switch (responseCode) {
                case 1: {
                    boolean needShowInfoDialog = true;
                    // On the first start-up with a stored counter of 3, the welcome dialog is
                    // skipped and the sync job runs right away.
                    if (AppPreferences.isFirstApplicationStartUp(this) && AppUtils.getStoredCounter(this) == 3)
                    {
                        needShowInfoDialog = false;
                    }

                    if (needShowInfoDialog)
                    {
                        dialog.showMessage(
                                context,
                                context.getResources().getString(ResourceIds2.welcomeTitle),
                                getResources().getString(ResourceIds2.welcomeMessage)
                        );
                    }
                    else runSignInJob(true, false);

                    dialog.setOnCancelListener(new MessageDialog2.MessageDialogListener() {
                        @Override
                        public void onClose() {
                            runSignInJob(true, false);
                        }
                    });
                    break;
                }
                case 2: {
                    dialog.showMessage(
                            context,
                            context.getResources().getString(ResourceIds2.welcomeBackTitle),
                            getResources().getString(ResourceIds2.welcomeBackMessage)
                    );

                    dialog.setOnCancelListener(new MessageDialog2.MessageDialogListener() {
                        @Override
                        public void onClose() {
                            // Closing the welcome-back dialog navigates only when signInMethod is
                            // 2.
                            if (signInMethod == 2) {
                                EventBus.getDefault().post(new NavigationEvent(2, 0));
                            }
                        }
                    });
                    break;
                }
                case 3: {
                    dialog.showMessage(
                            context,
                            context.getResources().getString(ResourceIds2.settingsSignInTitle),
                            getResources().getString(ResourceIds2.settingsSignInMessage)
                    );
                    break;
                }
                default: {
                    break;
                }
            }
        } else {
            // Error texts 101, 103, 105 and 106 each map to their own message, and everything else
            // maps to the generic error.
            if (response.equalsIgnoreCase("101")) {
                AppUtils.sendFeedbackEmail(context, context.getResources().getString(ResourceIds2.requestMethodError));
            } else if (response.equalsIgnoreCase("103")) {
                AppUtils.sendFeedbackEmail(context, context.getResources().getString(ResourceIds2.providerUpdateError));
            } else if (response.equalsIgnoreCase("105")) {
                AppUtils.sendFeedbackEmail(context, context.getResources().getString(ResourceIds2.emailInUseError));
            } else if (response.equalsIgnoreCase("106")) {
                AppUtils.sendFeedbackEmail(context, context.getResources().getString(ResourceIds2.emailStoreError));
            } else {
                AppUtils.sendFeedbackEmail(context, context.getResources().getString(ResourceIds2.genericError));
            }
        }
    }

    /**
     * Removes the user's node under "v1/users", then deletes the Firebase account, then signs out,
     * hides progress, posts NavigationEvent(8) and shows the account-deleted message. Each step
     * waits for the previous one to complete, success or not.
     */
    public final void writeUserProfile(final AuthResult authResult) {
        if (authResult.getUser() != null) {
            FirebaseDatabase.getInstance().getReference("v1").child("users").child(AppUtils.getFirebaseUid(this, authResult.getUser())).removeValue()
                    .addOnCompleteListener(new OnCompleteListener() {
                        @Override
                        public void onComplete(Task task) {
                            authResult.getUser().delete().addOnCompleteListener(new OnCompleteListener() {
                                @Override
                                public void onComplete(Task deleteTask) {
                                    signOutFromCredentials(false);
                                    hideProgress();
                                    EventBus.getDefault().post(new NavigationEvent(8));
                                    MessageDialog2 dialog = new MessageDialog2();
                                    Context context = BaseAuthActivity.this;
                                    dialog.showMessage(context, context.getString(ResourceIds2.accountDeletedTitle), getString(ResourceIds2.accountDeletedMessage));
                                }
                            });
                        }
                    });
        }
        // Analytics data is reset at once, without waiting for the deletion, and also when the
        // user is null.
        resetAnalytics();
    }

    /**
     * Does nothing while finishing or while auth is null. On success, it records type 5 and sends
     * the email with a fresh token through submitEmailWithToken instead of handleSignInResult.
     */
    public final void createAccountWithEmailAndPassword(final String email, final String password) {
        if (!isFinishing() && auth != null) {
            if (checkLoginAllowed()) return;
            auth.createUserWithEmailAndPassword(email, password)
                    .addOnCompleteListener(BaseAuthActivity.this, new OnCompleteListener() {
                        @Override
                        public void onComplete(Task task) {
                            if (task.isSuccessful()) {
                                storeUserDisplayName((AuthResult) task.getResult(), 5);
                                submitEmailWithToken(email, false, false);
                            } else if (task.isComplete()) {
                                handleAuthError(task.getException().getMessage(), email, password);
                            }
                        }
                    });
        }
    }

    /**
     * Returns true only when offline, after hiding progress and showing the no-connection dialog;
     * callers stop when it returns true.
     */
    public final boolean checkLoginAllowed() {
        if (AppUtils.getNetworkType(this) == 0) {
            hideProgress();
            MessageDialog2 dialog = new MessageDialog2();
            dialog.showMessage(BaseAuthActivity.this, getResources().getString(ResourceIds2.noConnectionTitle), getResources().getString(ResourceIds2.noConnectionMessage));
            return true;
        }
        return false;
    }


    /**
     * The shared dialog is switched to its no-spinner mode before it is shown.
     */
    public void showProgressWithoutSpinner() {
        if (progressDialog == null) {
            progressDialog = new LoadingDialog2();
        }
        progressDialog.withoutSpinner();
        progressDialog.show(this);
    }

    public void showProgress() {
        if (progressDialog == null) {
            progressDialog = new LoadingDialog2();
        }
        progressDialog.withSpinner();
        progressDialog.show(this);
    }

    public void hideProgress() {
        // Skipped while the activity is finishing.
        if (progressDialog != null && !isFinishing()) {
            Logger.getInstance().debug("fefrefe", "hide progress");
            progressDialog.dismiss();
        }
    }
}
