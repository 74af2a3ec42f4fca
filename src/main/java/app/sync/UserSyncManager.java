/*
 * Moves a signed-in user's learning data between the device and Firebase. checkIfNewUser decides
 * whether the account is new, either directly or from a single Realtime Database read, and hands
 * off to syncUserData. syncUserData branches on whether a legacy local database file exists. A new
 * user with progress goes to mergeLocalDatabases, straight away or after a confirm dialog. A new
 * user without progress, or one who declines the dialog, goes to restoreCoursesFromLocal. A
 * returning user gets local state reset and loginAndSync. Both the merge and the restore path
 * first call clearLocalDataIfLoggedOut to point the local databases and preferences at the uid,
 * then queue uploads; some upload helpers write with ServerValue.increment and lower or reset temp
 * counters in AppPreferences once the server confirms. Outcomes are reported through the callback
 * of the state inherited from CloudSync.
 */
package app.sync;

import achievements.RemoteConfigReader;

import app.games.model.GameSettings2;

import app.model.dashboard.TopicStats;

import app.progress.EarningsStore;
import app.progress.HintsRepository;

import app.resources.R;

import app.database.ChallengeDatabase;
import app.database.DurationDatabase;
import app.database.LearningDatabase;
import app.database.ProgressDatabase;
import app.database.UserDataDbHelper;

import app.dialog.ConfirmDialog;

import android.content.Context;
import android.content.res.Resources;

import androidx.annotation.NonNull;

import com.google.firebase.auth.FirebaseUser;

import org.greenrobot.eventbus.EventBus;

import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.google.firebase.firestore.SetOptions;
import com.google.firebase.firestore.DocumentSnapshot;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

/**
 * Declares no fields of its own; the state and callback it reports through, and helpers such as
 * loginAndSync, hasProgress and uploadAllSettings, come from CloudSync.
 */
public class UserSyncManager extends CloudSync {

    // ── Install ───────────────────────────────────────────────────────────────

    public void checkIfNewUser(Context context, boolean isSkipDialog, int loginType) {

        // A login status of 0 skips all syncing and only reports false to the callback; any other
        // value carries on.
        if (AppUtils.getLoginStatus(context) != 0) {

            // The context is cast to BaseAuthActivity, so callers must pass such an activity; any
            // other Context throws ClassCastException here, and the same holds for every method
            // below that does this cast.
            FirebaseUser user = ((BaseAuthActivity) context).getCurrentUser();

            if (user != null) {

                // When the dialog is skipped, or the flag is on and old app data still waits for
                // upload, the user is treated as new without any network read.
                if (isSkipDialog || (AppUtils.isFlagEnabled(context) && AppPreferences.isNeedToUploadOldAppData(context))) {

                    syncUserData(context, AppUtils.getFirebaseUid(context, user), true, loginType);

                }
                else {
                    // Otherwise one single-value read of the user's cc node decides: an absent
                    // value means a new account.
                    FirebaseDatabase.getInstance().getReference("v1").child("users").child(AppUtils.getFirebaseUid(context, user)).child("is").child("cc").orderByKey().addListenerForSingleValueEvent(new ValueEventListener() {

                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            // Continues on this same instance through the static bridge, with
                            // isNewUser true only when the snapshot held nothing.
                            onUserSettingsLoaded(UserSyncManager.this, context, AppUtils.getFirebaseUid(context, user),
                                    snapshot.getValue() == null, loginType);
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {
                            // A cancelled read ends the flow with false and syncs nothing.
                            if (state != null && state.callback != null) {
                                state.callback.onResult(false);
                            }
                        }
                    });
                }
            }
        }
        else if (state != null && state.callback != null) {
            // Reached only when the login status is 0.
            state.callback.onResult(false);
        }
    }

    // A start-up check: course and progress are taken from the cloud only when newer there (mode 3).
    public void checkSync(Context context) {
        loginAndSync(context, 3);
    }

    // ── Language/Course ───────────────────────────────────────────────────────

    public void uploadNativeLanguage(Context context, int nativeLngId) {

        FirebaseUser user = ((BaseAuthActivity) context).getCurrentUser();

        if (user != null) {

            // Nothing is written unless needsConsentPrompt returns true.
            if (AppUtils.needsConsentPrompt(context)) {

                FirebaseDatabase database = FirebaseDatabase.getInstance();

                final DatabaseReference _articlesDatabaseReference = database.getReference("v1").child("users").child(AppUtils.getFirebaseUid(context, user)).child("is").child("cc");

                // Both paths go into one updateChildren call, so the id and its timestamp land
                // under tr together.
                Map<String, Object> childUpdates = new HashMap<>();
                childUpdates.put("/tr/id/", nativeLngId);
                // ServerValue.TIMESTAMP is filled in by the server, so the exact value is only
                // known after reading the node back.
                childUpdates.put("/tr/ed/", ServerValue.TIMESTAMP);

                _articlesDatabaseReference.updateChildren(childUpdates).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> updateTask) {
                        // Runs once the write finishes, whether it succeeded or not, and reads the
                        // cc node again to learn the server-set time.
                        database.getReference("v1").child("users").child(AppUtils.getFirebaseUid(context, user))
                                .child("is").child("cc").addListenerForSingleValueEvent(new ValueEventListener() {

                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                                        if(AppUtils.needsConsentPrompt(context) && dataSnapshot.getValue() != null) {
                                            if (dataSnapshot.child("tr").getValue() != null) {
                                                // Long.parseLong needs ed to hold a whole number;
                                                // the result becomes the local copy of the remote tr
                                                // timestamp.
                                                long timestamp = Long.parseLong(String.valueOf(dataSnapshot.child("tr").child("ed").getValue()));
                                                AppPreferences.setCnlTimestamp(context, "tr", timestamp);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onCancelled(@NonNull DatabaseError databaseError) {
                                    }
                                });
                    }
                });
            }
        }
    }

    // ── Flowers ───────────────────────────────────────────────────────────────

    public static void downloadFlowerPrice(Context context) {

        // Static and reading the user from FirebaseAuth, so any Context works here, unlike the
        // methods that cast to BaseAuthActivity.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        if (user != null) {

            FirebaseFirestore db = FirebaseFirestore.getInstance();

            // Reads the user's Firestore document at app/c_v1/u/{uid}.
            db.collection("app").document("c_v1").collection("u").document(AppUtils.getFirebaseUid(context, user)).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {

                    // A failed read, a missing document, a missing profile map or a null price all
                    // leave the stored price as it was.
                    if (task.isSuccessful()) {
                        DocumentSnapshot snapshot = task.getResult();

                        if (snapshot.exists()) {
                            // Unchecked cast: profile must be stored as a map, or a
                            // ClassCastException is thrown.
                            Map<String, Object> mapFirstName = (Map<String, Object>) snapshot.get("profile");

                            if(mapFirstName != null) {
                                if (mapFirstName.containsKey("subs_flower_price")) {
                                    if(mapFirstName.get("subs_flower_price") != null) {
                                        // Going through String.valueOf lets a number Firestore
                                        // returns as a Long be parsed as an int, e.g. a stored 120
                                        // becomes 120; a value outside the int range throws
                                        // NumberFormatException.
                                        AppPreferences.setFlowersSubscriptionPrice(context, Integer.parseInt(String.valueOf(mapFirstName.get("subs_flower_price"))));
                                    }
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    // ── Core Sync ─────────────────────────────────────────────────────────────

    public final void syncUserData(Context context, String uid, boolean isNewUser, int loginType) {
        // Every exception in the sync flow is caught. A failure leaves the remaining steps
        // unrun and reports false to the caller's callback.
        try {
            // Finds the app's databases folder by asking for the path of a database named "A" and
            // taking its parent directory.
            String path = context.getDatabasePath("A").getParent();
            // The legacy file gates the whole merge, restore and login branch; without it only the
            // flower price step below runs.
            boolean oldDbMerged = new File(path + "//" + "languages_user_data.db").exists();

            if (oldDbMerged) {

                if (isNewUser) {

                    // A new account starts with the four notification earning values at 0.
                    AppPreferences.setNotificationEarningFbLike(context, 0);
                    AppPreferences.setNotificationEarningFbShare(context, 0);
                    AppPreferences.setNotificationEarningInsFollow(context, 0);
                    AppPreferences.setNotificationEarningInsShare(context, 0);
                    // Only fetches the user database instance; the returned object is not kept.
                    UserDataDbHelper.getUserInstance(context);

                    if(hasProgress(context)) {
                        // With the flag on and old data pending, merging starts without asking the
                        // user.
                        if(AppUtils.isFlagEnabled(context) && AppPreferences.isNeedToUploadOldAppData(context)) {

                            mergeLocalDatabases(context, uid, loginType);
                        }
                        else {
                            // Otherwise the user is asked first; the dialog priority state is set
                            // before the dialog is shown.
                            AppPreferences.setDialogPriorityState(context, true);
                            ConfirmDialog dialog = new ConfirmDialog(context);

                            Resources res = context.getResources();
                            dialog.showSimple(
                                    res.getString(R.string.need_to_upload_data_title),
                                    res.getString(R.string.need_to_upload_data_msg),
                                    res.getString(R.string.yes),
                                    res.getString(R.string.no),
                                    true);

                            dialog.setChoiceListeners(new ConfirmDialog.ChoiceListener() {
                                @Override
                                public boolean onPositive() {
                                    // Yes merges the legacy data into the account.
                                    onMergeAccepted(UserSyncManager.this, context, uid, loginType);
                                    return false;
                                }

                                @Override
                                public boolean onNegative() {
                                    // No keeps only the legacy Courses table and uploads local
                                    // state through restoreCoursesFromLocal.
                                    onMergeDeclined(UserSyncManager.this, context, uid);
                                    return false;
                                }
                            });
                        }
                    }
                    else {
                        // A new user without local progress goes straight to the course restore.
                        restoreCoursesFromLocal(context, uid);
                    }
                }
                else {
                    // Login types 1 and 4 get default settings applied before the user switch.
                    if(loginType == 1 || loginType == 4) {
                        AppUtils.applyDefaultSettings(context, false);
                    }
                    // A returning user has the databases switched to this uid before anything is
                    // uploaded.
                    clearLocalDataIfLoggedOut(context, uid);

                    // Age is uploaded only when it is above 0.
                    if(!(AppPreferences.getUserAge(context) <= 0)) {
                        uploadSimpleSetting(context, "ua", AppPreferences.getUserAge(context));
                    }

                    AppPreferences.setHotOffer(context, 0);
                    // Both stored remote timestamps go back to 0, so none from an earlier account
                    // remains when loginAndSync runs with the login type as its mode.
                    AppPreferences.setCnlTimestamp(context, "ac", 0);
                    AppPreferences.setCnlTimestamp(context, "tr", 0);
                    loginAndSync(context, loginType);
                }
            }
            // Runs whether or not the legacy file exists: a new user writes the remote-config
            // price, a returning user reads the saved one.
            if (isNewUser) {
                uploadFlowerPrice(context);
            }
            else {
                downloadFlowerPrice(context);
            }
        } catch (Exception e) {
            if (state != null && state.callback != null) {
                state.callback.onResult(false);
            }
        }
    }

    // ── DB merge ──────────────────────────────────────────────────────────────

    public static void onUserSettingsLoaded(final UserSyncManager instance, final Context context, final String uid, final boolean isNewUser, final int loginType) {
        // These static bridges let the anonymous listeners call back into a given instance.
        instance.syncUserData(context, uid, isNewUser, loginType);
    }

    /**
     * Forwards an accepted dialog to the full merge with the original login type.
     */
    public static void onMergeAccepted(final UserSyncManager instance, final Context context, final String uid, int loginType) {
        instance.mergeLocalDatabases(context, uid, loginType);
    }

    /**
     * Forwards a declined dialog to the Courses-only restore.
     */
    public static void onMergeDeclined(final UserSyncManager instance, final Context context, final String uid) {
        instance.restoreCoursesFromLocal(context, uid);
    }

    /**
     * Copies every legacy table into the current user's three databases, writes the old course
     * settings into preferences, then either parks earnings and hints in temp counters or uploads
     * them, and finally starts loginAndSync. Because clearLocalDataIfLoggedOut changes the current
     * user id, the reads of settings and lngId must come before it.
     */
    public final void mergeLocalDatabases(Context context, String uid, int loginType) {

        GameSettings2 settings = AppPreferences.getSettingsForCurrentCourse(context);

        // Collect state before switching user context
        int lngId = AppUtils.getStoredLanguageId(context);

        // Switch instances to the new user
        clearLocalDataIfLoggedOut(context, uid);

        // Merge tables from each attached old database into the new user database
        LearningDatabase userDatabase = UserDataDbHelper.getUserInstance(context);
        // Each database is merged in its own transaction; an exception in one block is swallowed
        // and does not stop the next block.
        if(userDatabase != null) {
            try {
                // Attaching happens before beginTransaction because SQLite refuses ATTACH inside
                // an open transaction.
                userDatabase.attachDatabase(context, "languages_user_data");

                userDatabase.database.beginTransaction();

                // The legacy userSettings table is dropped rather than copied.
                userDatabase.execute("DROP TABLE languages_user_data.userSettings");
                // INSERT ... SELECT * needs the same column count and order in both schemas; a
                // duplicate key throws, the catch swallows it and the whole block is rolled back.
                userDatabase.execute("INSERT INTO Notifications SELECT * FROM languages_user_data.Notifications");
                userDatabase.execute("INSERT INTO alphabetWordsState SELECT * FROM languages_user_data.alphabetWordsState");
                userDatabase.execute("INSERT INTO alphabetWrongExceptions SELECT * FROM languages_user_data.alphabetWrongExceptions");
                userDatabase.execute("INSERT INTO progressAbc SELECT * FROM languages_user_data.progressAbc");
                userDatabase.execute("INSERT INTO progressWords SELECT * FROM languages_user_data.progressWords");
                userDatabase.execute("INSERT INTO progressPhrases SELECT * FROM languages_user_data.progressPhrases");
                userDatabase.execute("INSERT INTO earnings SELECT * FROM languages_user_data.earnings");
                userDatabase.execute("INSERT INTO hints SELECT * FROM languages_user_data.hints");
                userDatabase.execute("INSERT INTO Courses SELECT * FROM languages_user_data.Courses");

                // Once copied, the legacy tables are emptied so that a later merge finds no rows
                // to insert again.
                userDatabase.execute("DELETE FROM languages_user_data.alphabetWordsState");
                userDatabase.execute("DELETE FROM languages_user_data.alphabetWrongExceptions");
                userDatabase.execute("DELETE FROM languages_user_data.progressAbc");
                userDatabase.execute("DELETE FROM languages_user_data.progressWords");
                userDatabase.execute("DELETE FROM languages_user_data.progressPhrases");
                userDatabase.execute("DELETE FROM languages_user_data.earnings");
                userDatabase.execute("DELETE FROM languages_user_data.hints");
                // Courses keeps only the current language's rows in the legacy file: with lngId 5,
                // every row whose LanguageID is not 5 is deleted.
                userDatabase.execute("DELETE FROM languages_user_data.Courses where LanguageID != " + lngId);

                userDatabase.database.setTransactionSuccessful();
                // If any statement throws, control jumps to the catch and this detach is not
                // reached.
                userDatabase.detachDatabase(context, "languages_user_data");
            } catch (Exception e) {
                // ignored
            } finally {
                // endTransaction commits only when setTransactionSuccessful was reached; otherwise
                // every change in this block is rolled back.
                if (userDatabase.database.inTransaction())
                    userDatabase.database.endTransaction();
            }
        }

        // The duration database uses the same attach, copy, empty pattern for its three tables
        // under the D_ alias.
        LearningDatabase userDurationDatabase = DurationDatabase.getInstance(context);
        if(userDurationDatabase != null) {
            try {
                userDurationDatabase.attachDatabase(context, "D_languages_user_data");

                userDurationDatabase.database.beginTransaction();

                // Table inAppDuration
                userDurationDatabase.execute("INSERT INTO inAppDuration SELECT * FROM D_languages_user_data.inAppDuration");
                userDurationDatabase.execute("DELETE FROM D_languages_user_data.inAppDuration");

                // Table inGameDuration
                userDurationDatabase.execute("INSERT INTO inGameDuration SELECT * FROM D_languages_user_data.inGameDuration");
                userDurationDatabase.execute("DELETE FROM D_languages_user_data.inGameDuration");

                // Table streak
                userDurationDatabase.execute("INSERT INTO streak SELECT * FROM D_languages_user_data.streak");
                userDurationDatabase.execute("DELETE FROM D_languages_user_data.streak");

                userDurationDatabase.database.setTransactionSuccessful();
                userDurationDatabase.detachDatabase(context, "D_languages_user_data");

            } catch (Exception e) {
                // ignored
            } finally {
                if (userDurationDatabase.database.inTransaction()) {
                    userDurationDatabase.database.endTransaction();
                }
            }
        }

        // The progress database repeats the pattern for its three progress tables under the P_
        // alias.
        LearningDatabase pUserDatabase = ProgressDatabase.getInstance(context);
        if(pUserDatabase != null) {
            try {
                pUserDatabase.attachDatabase(context, "P_languages_user_data");

                pUserDatabase.database.beginTransaction();

                // Copy the progress tables
                pUserDatabase.execute("INSERT INTO levelProgress SELECT * FROM P_languages_user_data.levelProgress");
                pUserDatabase.execute("INSERT INTO totalProgress SELECT * FROM P_languages_user_data.totalProgress");
                pUserDatabase.execute("INSERT INTO dashboardProgress SELECT * FROM P_languages_user_data.dashboardProgress");

                // Clear the progress tables of the old database
                pUserDatabase.execute("DELETE FROM P_languages_user_data.levelProgress");
                pUserDatabase.execute("DELETE FROM P_languages_user_data.totalProgress");
                pUserDatabase.execute("DELETE FROM P_languages_user_data.dashboardProgress");

                pUserDatabase.database.setTransactionSuccessful();
                pUserDatabase.detachDatabase(context, "P_languages_user_data");

            } catch (Exception e) {
                // ignored
            } finally {
                if (pUserDatabase.database.inTransaction()) {
                    pUserDatabase.database.endTransaction();
                }
            }
        }

        // Copy settings from old DB to new user DB
        AppPreferences.setSettingValueGlobal(context, "so", 1);
        // Global writes take a key only; the Default writes are also keyed by lngId, so they
        // belong to the current language.
        AppPreferences.setSettingValueGlobal(context, "sr", settings.getSpeechRate());
        AppPreferences.setSettingValueGlobal(context, "ch", settings.getChapter());
        AppPreferences.setSettingValueDefault(context, lngId, "la", settings.getLanguage());
        AppPreferences.setSettingValueDefault(context, lngId, "js", settings.getJumpSpeed());
        AppPreferences.setSettingValueDefault(context, lngId, "sm", settings.getScreenMode());
        AppPreferences.setSettingValueDefault(context, lngId, "tr", settings.getTransition(context));
        AppPreferences.setSettingValueDefault(context, lngId, "kb", settings.getKeyboard());

        AppPreferences.setSettingValueGlobal(context, "dp", settings.getDisplayPage());
        AppPreferences.setSettingValueGlobal(context, "cg", settings.getCategory());

        // With the flag on, amounts go into temp counters instead of being written to the server
        // now.
        if (AppUtils.isFlagEnabled(context) && AppPreferences.isNeedToUploadOldAppData(context)) {

            // getCourseAppTotals returns an array, and index 1 is read as the bee total for each
            // of app ids 1, 2 and 3.
            EarningsStore earningsStore = new EarningsStore();

            // Collect flowers
            int flowers = AppPreferences.getFlowersLanguagesUserData(context);

            // Collect bees
            int bees1 = earningsStore.getCourseAppTotals(context, lngId, 1)[1];
            int bees2 = earningsStore.getCourseAppTotals(context, lngId, 2)[1];
            int bees3 = earningsStore.getCourseAppTotals(context, lngId, 3)[1];

            // Save dates to upload when internet connection
            AppPreferences.addFlowersTemp(context, flowers);

            // Save dates to upload when internet connection
            if (bees1 > 0)
                AppPreferences.addBeesTemp(context, lngId, 1, bees1);
            if (bees2 > 0)
                AppPreferences.addBeesTemp(context, lngId, 2, bees2);
            if (bees3 > 0)
                AppPreferences.addBeesTemp(context, lngId, 3, bees3);

            // Collect hints, keeping the larger of both values
            int[] hints = new RemoteConfigReader().getNewUserHints(context);
            int hints1 = hints[0];
            int hints2 = hints[1];
            int[] storedHints = new HintsRepository().loadHints(context);
            hints1 = Math.max(hints1, storedHints[0]);
            hints2 = Math.max(hints2, storedHints[1]);
            // Save dates to upload when internet connection
            AppPreferences.addHintsTemp(context, 1, hints1);
            AppPreferences.addHintsTemp(context, 2, hints2);
        }
        else {

            // Without the flag, the legacy flower count replaces the current one and is uploaded
            // at once together with bees and hints.
            AppPreferences.setFlowers(context, AppPreferences.getFlowersLanguagesUserData(context));
            uploadExerciseProgress(context);
            uploadBoosterCounts(context);
        }

        // The legacy flower count is read on both paths and cleared here so a later merge does not
        // add it again.
        AppPreferences.clearFlowersLanguagesUserData(context);

        uploadUserAppSettings(context);
        uploadAllSettings(context);
        // The Firebase writes above are asynchronous, so loginAndSync starts without waiting for
        // them to finish.
        loginAndSync(context, loginType);
        if(context instanceof BaseAuthActivity) {
            ((BaseAuthActivity) context).logSignUp();
        }


        // Challenge Rows
        ChallengeDatabase challengeDatabase = ChallengeDatabase.getInstance(context);
        // Escape quotes so the id cannot break out of the SQL literal
        String escapedUid = uid != null ? uid.replace("'", "''") : null;
        // Challenge rows still tagged with the legacy id move to this uid with sync set to 0.
        challengeDatabase.executeStatement("update progress set userID = '" + escapedUid + "', sync = 0 where userID = 'languages_user_data'");

        // Cleared at the end, so the merge-without-asking branches in checkIfNewUser and
        // syncUserData no longer fire once a merge has gone through.
        AppPreferences.setNeedUploadOldAppData(context, false);
    }

    /**
     * Used when a new user has no progress or declines the merge: only the legacy Courses table
     * replaces the current one, then local state is uploaded and earnings and hints are fetched.
     */
    public final void restoreCoursesFromLocal(Context context, String uid) {
        clearLocalDataIfLoggedOut(context, uid);

        LearningDatabase userDatabase = UserDataDbHelper.getUserInstance(context);
        if(userDatabase != null) {
            try {
                userDatabase.attachDatabase(context, "languages_user_data");
                userDatabase.database.beginTransaction();
                // Delete and insert share one transaction, so if the insert throws the rollback
                // brings back the deleted rows.
                userDatabase.execute("DELETE FROM Courses");
                userDatabase.execute("INSERT INTO Courses SELECT * FROM languages_user_data.Courses");

                userDatabase.database.setTransactionSuccessful();
                userDatabase.detachDatabase(context, "languages_user_data");
            } catch (Exception e) {
                // ignored
            } finally {
                if (userDatabase.database.inTransaction())
                    userDatabase.database.endTransaction();
            }
        }

        uploadBoosterCounts(context);
        uploadExerciseProgress(context);
        uploadUserAppSettings(context);
        uploadAllSettings(context);

        downloadEarningsAndHints(context, true);
        if(context instanceof BaseAuthActivity) {
            ((BaseAuthActivity) context).logSignUp();
        }
    }

    // ── Shared helpers ────────────────────────────────────────────────────────

    public void resetRemoteBoosters(final Context context) {

        FirebaseUser user = ((BaseAuthActivity) context).getCurrentUser();

        if (user != null) {

            if (AppUtils.needsConsentPrompt(context)) {

                DatabaseReference reference = FirebaseDatabase.getInstance().getReference("v1")
                        .child("users").child(AppUtils.getFirebaseUid(context, user)).child("bo").child("fh");

                // Values to write
                Map<String, Object> childUpdates = new HashMap<>();
                // Both entries under bo/fh are set to 0 in one update.
                childUpdates.put("/1/", 0);
                childUpdates.put("/2/", 0);

                reference.updateChildren(childUpdates).addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        // The pending-reset flag is cleared only after the server confirms the
                        // write; on failure it stays set.
                        AppPreferences.setNeedResetFreeHints(context, false);
                    }
                });
            }
        }

        // Local free-hint values are reset straight away, even when signed out or without consent,
        // independent of the remote write.
        AppPreferences.resetFreeHintsValues(context);
    }

    /** Starts the two lesson counts of the session limit again from 0. */
    public void resetSessions(Context context) {
        android.content.SharedPreferences preferences = AppPreferences.getPreferences(context);
        // A null preferences object skips the reset; apply() writes to disk asynchronously.
        if (preferences != null) preferences.edit().putInt("lesson_count_1", 0).putInt("lesson_count_2", 0).apply();
    }

    public final void clearLocalDataIfLoggedOut(Context context, String uid) {
        // Release the local databases and switch them to the given user
        {
            // Runs with no condition: all three database singletons are released first, and only
            // then are the current-user preferences pointed at uid.
            UserDataDbHelper.getUserInstance(context).releaseInstances();
            DurationDatabase.getInstance(context).closeDatabase();
            ProgressDatabase.getInstance(context).releaseDatabase();

            // The same uid is stored both as the current database and as the current user id,
            // before setUserAccess runs.
            AppPreferences.setCurrentUserDb(context, uid);
            AppPreferences.setCurrentUserId(context, uid);

            AppPreferences.setUserAccess(context);
        }
    }

    public final void uploadExerciseProgress(final Context context) {

        FirebaseUser user = ((BaseAuthActivity) context).getCurrentUser();

        if (user != null) {

            if (AppUtils.needsConsentPrompt(context)) {

                final FirebaseDatabase database = FirebaseDatabase.getInstance();

                // First update flowers
                DatabaseReference badgesDatabaseReference = database.getReference("v1")
                        .child("users").child(AppUtils.getFirebaseUid(context, user)).child("ea");

                // Values to write
                Map<String, Object> childUpdates = new HashMap<>();
                // ServerValue.increment makes the server add the local count to its own total
                // instead of replacing it, e.g. remote 40 plus local 10 becomes 50.
                childUpdates.put("/fl/", ServerValue.increment(AppPreferences.getFlowers(context)));

                // Sent without a completion listener, so the local flower count is not reset here.
                badgesDatabaseReference.updateChildren(childUpdates);

                // Second upload bees
                final DatabaseReference bDatabaseReference = database.getReference("v1")
                        .child("users").child(AppUtils.getFirebaseUid(context, user)).child("ex");

                EarningsStore earningsStore = new EarningsStore();
                ArrayList<EarningsStore.Earning> list = earningsStore.loadEarnings(context);

                // Each local earning row writes its bees as an absolute value at
                // ex/{courseId}/{appId}/be, replacing what the server holds.
                if (!list.isEmpty()) {
                    for (EarningsStore.Earning earnings : list) {

                        Map<String, Object> beeUpdates = new HashMap<>();
                        beeUpdates.put("/" + earnings.getCourseId() + "/" + earnings.getAppId() + "/be/", earnings.getBees());

                        bDatabaseReference.updateChildren(beeUpdates);
                    }
                }
                else {
                    // With no rows, zeros are written for app ids 1 to 3 of the stored language.
                    int languageId = AppUtils.getStoredLanguageId(context);
                    int news = 0;

                    Map<String, Object> beeUpdates = new HashMap<>();
                    beeUpdates.put("/" + languageId + "/1/be/", news);
                    beeUpdates.put("/" + languageId + "/2/be/", news);
                    beeUpdates.put("/" + languageId + "/3/be/", news);

                    bDatabaseReference.updateChildren(beeUpdates);
                }
            }
        }
    }

    public final void uploadBoosterCounts(Context context) {

        // Uploads only when a stored hint count is positive and at least one temp count is
        // nonzero.
        int[] hintValues = new HintsRepository().loadHints(context);
        if(hintValues[0] > 0 || hintValues[1] > 0) {

            int local1 = AppPreferences.getHintsTemp(context, 1);
            int local2 = AppPreferences.getHintsTemp(context, 2);

            if(local1 != 0 || local2 != 0) {

                // uploadHintCounts casts the context to BaseAuthActivity, which is why other
                // contexts are filtered out here.
                if(context instanceof BaseAuthActivity) {
                    UserSyncManager userSyncManager = new UserSyncManager();
                    userSyncManager.uploadHintCounts(context, local1, local2);
                }
            }
        }
    }

    public final void uploadFlowerPrice(final Context context) {

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        if (user != null) {

            // The price comes from remote config; SetOptions.merge keeps the document's other
            // fields, including other keys inside profile.
            int flowerPrice = new RemoteConfigReader().getSubscriptionFlowerPrice(context);

            FirebaseFirestore db = FirebaseFirestore.getInstance();

            Map<String, Object> update = new HashMap<>();
            update.put("subs_flower_price", flowerPrice);

            Map<String, Object> mapFinal = new HashMap<>();
            mapFinal.put("profile", update);

            db.collection("app").document("c_v1").collection("u").document(AppUtils.getFirebaseUid(context, user)).set(mapFinal, SetOptions.merge());

            // The local copy is set at once, not after the write completes.
            AppPreferences.setFlowersSubscriptionPrice(context, flowerPrice);
        }
    }

    public final void uploadUserAppSettings(Context context) {

        if (AppUtils.needsConsentPrompt(context)) {
            // The course-state upload, current course id and native language are all queued before
            // the callback fires.
            uploadCourseStateList(context);

            int courseId;
            courseId = AppUtils.getStoredLanguageId(context);

            CourseSyncTask courseSyncTask = new CourseSyncTask(context);
            courseSyncTask.insertCurrentCourseId(context, courseId);

            uploadNativeLanguage(context, AppUtils.getLanguageId(context));

            if (state != null && state.callback != null) {
                // Reports false to the callback, then posts TopicStats(1) on the default EventBus;
                // neither happens without consent.
                state.callback.onResult(false);
            }

            EventBus.getDefault().post(new TopicStats(1));
        }
    }

    public void uploadLevelFlowers(final Context context, int languageId, int levelId, int flowers, int ees) {

        FirebaseUser user = ((BaseAuthActivity) context).getCurrentUser();

        if (user != null) {

            if (AppUtils.needsConsentPrompt(context)) {

                boolean flowersFlag;
                DatabaseReference _articlesDatabaseReference;
                FirebaseDatabase database = FirebaseDatabase.getInstance();

                // Two passes: pass 0 adds flowers at ea/fl, pass 1 adds ees at
                // ex/{languageId}/{levelId}/be; a pass whose count is 0 or below is skipped.
                for (int i = 0; i < 2; i++) {

                    flowersFlag = i == 0;

                    if (i == 0 && flowers > 0 || i == 1 && ees > 0) {

                        final String type = flowersFlag ? "fl" : "be";
                        int number = flowersFlag ? flowers : ees;

                        _articlesDatabaseReference =
                                flowersFlag ?
                                        database.getReference("v1").child("users").child(AppUtils.getFirebaseUid(context, user)).child("ea") :
                                        database.getReference("v1").child("users").child(AppUtils.getFirebaseUid(context, user)).child("ex").child(String.valueOf(languageId)).child(String.valueOf(levelId));

                        // Values to write
                        Map<String, Object> childUpdates = new HashMap<>();
                        // The key is relative to the reference picked above, and increment makes
                        // writes from several devices add up instead of overwriting each other.
                        childUpdates.put(type + "/", ServerValue.increment(number));

                        final int finalLevelId = levelId;
                        final int finalLanguageId = languageId;
                        _articlesDatabaseReference.updateChildren(childUpdates).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {

                                // After a successful write the matching temp counter is reset: the
                                // flower temp for fl, otherwise the bee temp for this language and
                                // level.
                                if (task.isComplete() && task.isSuccessful()) {

                                    // Reset shared to 0 to be able continue add new values
                                    if(AppUtils.needsConsentPrompt(context)) {
                                        if (type.equalsIgnoreCase("fl")) {
                                            AppPreferences.resetFlowersTemp(context);
                                        }
                                        else {
                                            AppPreferences.resetBeesTemp(context, finalLanguageId, finalLevelId);
                                        }
                                    }
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    public void uploadHintCounts(final Context context, int hints1, int hints2) {
        FirebaseUser user = ((BaseAuthActivity) context).getCurrentUser();

        if (user != null) {

            if (AppUtils.needsConsentPrompt(context)) {

                FirebaseDatabase database = FirebaseDatabase.getInstance();

                for (int i = 0; i < 2; i++) {
                    // Zero counts are skipped; negative counts are still sent and lower the server
                    // total.
                    if (i == 0 && hints1 == 0 || i == 1 && hints2 == 0)
                        continue;

                    // type is 1 or 2 and names the child under bo/hi that the count is added to.
                    final int type = i == 0 ? 1 : 2;
                    final int number = i == 0 ? hints1 : hints2;

                    DatabaseReference _articlesDatabaseReference = database.getReference("v1")
                            .child("users").child(AppUtils.getFirebaseUid(context, user)).child("bo").child("hi");

                    // Values to write
                    Map<String, Object> childUpdates = new HashMap<>();
                    childUpdates.put(type + "/", ServerValue.increment(number));

                    _articlesDatabaseReference.updateChildren(childUpdates).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {

                            if (task.isComplete() && task.isSuccessful()) {

                                // Reset shared to 0 to be able continue add new values
                                if(AppUtils.needsConsentPrompt(context)) {
                                    // On success the sent amount is taken back out of the temp
                                    // counter: sending 3 adds -3, sending -2 adds 2, so the
                                    // counter moves by exactly what reached the server.
                                    AppPreferences.addHintsTemp(context, type, number > 0 ? -number : Math.abs(number));
                                }
                            }
                        }
                    });
                }

            }
        }
    }
}
