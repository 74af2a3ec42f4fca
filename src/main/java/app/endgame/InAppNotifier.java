/*
 * Stores, schedules and renders in-app notifications. Each notification is a row in the user
 * database's Notifications table keyed by id and language; the row holds its creation time, a
 * whenShow value (0 for now, 1 for the next session, otherwise a time in milliseconds), a readed
 * flag, and optional stored title, message and extra data. A per-user SharedPreferences file holds
 * dismissals, download timestamps, session markers and one-shot flags. The check and reset methods
 * inspect app state, gate each id through canShow, and then write rows through insertNotification
 * or retire them through removeNotification. getNotifications and countNotifications read rows
 * back through query and shouldShow, and take their text from string resources or from a
 * per-language JSON file that fetchRemoteNotifications downloads from Firebase Storage. Both
 * readers first need getFilePath to find that JSON file, so nothing is listed until it exists
 * locally.
 */
package app.endgame;

import achievements.CategoryRepository;
import achievements.RemoteConfigReader;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import app.data.Badge;
import app.data.Quiz;
import app.data.ReviewItem;
import app.data.RuleItem;
import app.database.LearningDatabase;
import app.database.UserDataDbHelper;
import app.games.model.RangeInfo;
import app.progress.EarningsStore;
import app.progress.HintsRepository;
import app.progress.ProgressReader;
import app.progress.SubscriptionManager;
import app.resources.ResourceIds2;

import org.greenrobot.eventbus.EventBus;

import challenge.ChallengeManager;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;

import logging.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import model.ExerciseItem;

import org.json.JSONObject;

import review.ReviewLoader;

public class InAppNotifier {

    /**
     * Base of the SharedPreferences file name. getPreferences appends "_" and the first 14
     * characters of the current user database value, so every key below is kept separately per
     * user.
     */
    public final String namePrefix = "inAppNot";
    /**
     * Followed by the local file name (the language id), this key stores the Storage metadata
     * update time of the last completed download, which downloadFileIfNeeded compares with the
     * remote time.
     */
    public final String timestampKeyPrefix = "timestamp_";
    /**
     * Followed by a notification id, this key holds a boolean dismissal. The key has no language
     * part, so one dismissal hides that id in every language. Both canShow and shouldShow check it
     * before anything else.
     */
    public final String dontShowKeyPrefix = "dontshow_";
    /**
     * Prefix of one-shot flags whose keys add the notification id, the course and the item ids. A
     * missing key reads as true, and each check flips it to false when it fires, so each item can
     * trigger its notification once.
     */
    public final String reviewKeyPrefix = "review_";
    /**
     * Followed by a notification id, this key stores the session start time at which a whenShow =
     * 1 row was written, so shouldShow can hold that row back until a later session.
     */
    public final String createdSessionKeyPrefix = "created_session_";
    /**
     * Followed by the current day number, this key counts speech uses on that day for
     * countSpeechUse; a new key is written for each day.
     */
    public final String speechCountKeyPrefix = "speech_count_";

    /**
     * Holds no state besides the constant key prefixes, so separate instances behave the same and
     * all persistent state lives in the database and preferences.
     */
    public InAppNotifier() {

    }

    /**
     * Starts an asynchronous download of the notification texts for the current language. It asks
     * Storage for the file's metadata and, on success, hands it to downloadFileIfNeeded, which
     * saves the file locally under the language id. On failure it tries a fixed fallback path and
     * saves that content under the same language id name. A null context returns at once, and
     * nothing is awaited, so callers see the file only after the listeners have run.
     */
    public void fetchRemoteNotifications(Context context) {
        if (context == null) {
            return;
        }

        // The remote path is the language id plus ".json"; for language id 5 it is
        // "inAppNotifications/android/5.json", while the local copy drops the extension.
        String path = "inAppNotifications/android/" + AppUtils.getLanguageId(context) + ".json";
        StorageReference ref = FirebaseStorage.getInstance("gs://app-resources.example").getReference();
        final StorageReference fileRef = ref.child(path);

        fileRef.getMetadata().addOnSuccessListener(new OnSuccessListener<StorageMetadata>() {
            @Override
            public void onSuccess(StorageMetadata storageMetadata) {
                // The language id string becomes the local file name, which is the first name
                // getFilePath looks for.
                InAppNotifier.processDownloadedFile(InAppNotifier.this, context, fileRef, storageMetadata, String.valueOf(AppUtils.getLanguageId(context)));
            }

        });

        fileRef.getMetadata().addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {
                // Fall back to the default notifications file
                final StorageReference fallbackRef = ref.child("inAppNotifications/android/16.json");

                // The fallback content is passed with the current language id as its file name, so
                // it lands where getFilePath looks first for this language, and its metadata time
                // becomes that file's stored timestamp.
                fallbackRef.getMetadata().addOnSuccessListener(new OnSuccessListener<StorageMetadata>() {
                    @Override
                    public void onSuccess(StorageMetadata storageMetadata) {
                        InAppNotifier.processDownloadedFile(InAppNotifier.this, context, fallbackRef, storageMetadata, String.valueOf(AppUtils.getLanguageId(context)));
                    }

                });

                fileRef.getMetadata().addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {

                    }
                });
            }
        });

    }

    /**
     * Static bridge used from the anonymous Storage listeners; it only forwards to
     * downloadFileIfNeeded on the given instance.
     */
    public static void processDownloadedFile(InAppNotifier inAppNotifier, Context context, StorageReference fileRef, StorageMetadata storageMetadata, String notification) {
        inAppNotifier.downloadFileIfNeeded(context, fileRef, storageMetadata, notification);
    }

    /**
     * Downloads only when the remote file is newer than the last saved download or the local file
     * is gone. For example, a saved time of 1000 against a remote time of 2000 downloads, while
     * equal times with the file present skip. The timestamp is written only in the success
     * listener, so a failed download leaves the old value and the next call tries again. A missing
     * key reads as 0, so a first call downloads whenever the remote time is positive.
     */
    public final void downloadFileIfNeeded(final Context context, StorageReference firebaseRef, final StorageMetadata metadata, final String fileName) {
        if (context == null) {
            return;
        }

        long dbTimestamp = getTimestamp(context, fileName);
        long metaTimestamp = metadata.getUpdatedTimeMillis();

        // Files live under the app's private files directory in "inappnotifications/". The
        // directory is created before getFile, which writes straight into localFile.
        String dirName = context.getFilesDir().getAbsolutePath() + "/inappnotifications/";

        File localFile = new File(dirName, fileName);

        if (dbTimestamp < metaTimestamp || !localFile.exists()) {
            AppUtils.createDirectory(dirName);

            firebaseRef.getFile(localFile).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                    // metaTimestamp is the metadata time read before the download started, so a
                    // file changed remotely in the meantime looks newer on the next call and is
                    // fetched again.
                    saveTimestamp(context, fileName, metaTimestamp);
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception exception) {

                }
            });
        }
    }

    /**
     * Returns 0 both when the key was never written and when no preferences are available, which
     * downloadFileIfNeeded treats as never downloaded.
     */
    public long getTimestamp(Context context, String fileName) {
        SharedPreferences sharedPrefs = getPreferences(context);
        if (sharedPrefs != null) {
            return sharedPrefs.getLong(timestampKeyPrefix + fileName, 0);
        }
        return 0;
    }

    /**
     * apply writes to disk asynchronously, but the in-memory preferences already hold the new
     * value, so an immediate getTimestamp sees it.
     */
    public void saveTimestamp(Context context, String fileName, long timestamp) {
        SharedPreferences sharedPrefs = getPreferences(context);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putLong(timestampKeyPrefix + fileName, timestamp);
                editor.apply();
            }
        }
    }

    /**
     * Looks for the downloaded JSON for the current language id, then for the file named "16", and
     * returns null when neither exists or the context is null. For language id 5 with only "16"
     * present, it returns the path ending in "inappnotifications/16". A null result makes
     * getNotifications and countNotifications skip the database and makes getAnotherString return
     * null.
     */
    public final String getFilePath(Context context) {
        String path = null;

        if (context != null) {
            path = context.getFilesDir().getAbsolutePath() + "/inappnotifications/" + AppUtils.getLanguageId(context);
            File file = new File(path);

            if (!file.exists()) {
                path = context.getFilesDir().getAbsolutePath() + "/inappnotifications/16";
            }

            file = new File(path);

            if (!file.exists()) {
                path = null;
            }
        }

        return path;
    }

    /**
     * Resolves a notification string from the downloaded JSON. The key is stringType, then the
     * mapped index, then level: the title for id 20 maps to 3 and gives "title_3", its second
     * button gives "button_3_2", and an id absent from mapNotificationId gives index 0, as in
     * "title_0". The file is read and parsed again on every call. Some ids get numbers filled in
     * after the lookup. Any exception, including a null JSON object when the file could not be
     * read or parsed, makes the result null.
     */
    public final String getAnotherString(Context context, String stringType, int idNot, String level) {
        if (context != null) {
            String path = getFilePath(context);

            if (path != null) {
                String stringName = stringType + mapNotificationId(idNot) + level;

                File file = new File(path);
                JSONObject jsonObject = readJsonFile(file);

                String messageText = null;

                try {
                    // isNull is true for a missing key as well as for a JSON null, so such keys
                    // leave messageText null and skip the substitutions below.
                    if (!jsonObject.isNull(stringName)) {
                        messageText = jsonObject.optString(stringName);
                    }

                    if (messageText != null) {

                        switch (idNot) {
                            case 28:
                            case 29:
                                // Ids 28 and 29 replace the literal text "20,000" in the message
                                // with the stored course index, formatted by AppUtils.formatNumber
                                // with ','. A message without that literal is left unchanged.
                                int index = AppUtils.getStoredCourseIndex(context);
                                String indexText = AppUtils.formatNumber(index, ',');
                                messageText = messageText.replace("20,000", indexText);
                                break;
                            case 31:
                            case 32:
                            case 33:
                            case 34:
                            case 30:
                                // Ids 30 to 34 fill a single argument with the first value of the
                                // current course totals; 35 is not listed and gets no
                                // substitution.
                                EarningsStore store = new EarningsStore();
                                int beeCount = store.getCurrentCourseTotals(context)[0];
                                String beeText = AppUtils.formatNumber(beeCount, ',');

                                messageText = AppUtils.formatSingleArg(messageText, beeText);
                                break;
                            case 36:
                            case 37:
                                EarningsStore store2 = new EarningsStore();
                                int beeCount2 = store2.getCurrentCourseTotals(context)[0];
                                String beeText2 = AppUtils.formatNumber(beeCount2, ',');
                                // Ids 36 and 37 fill two arguments: the first course total and the
                                // amount remaining to the course index. For example, an index of
                                // 20000 and a total of 12000 give 12000 and 8000 before
                                // formatting. shouldShow hides 36 and 37 once the total reaches
                                // the index, so in the list the remainder is positive.
                                String otherIndex = AppUtils.formatNumber(AppUtils.getStoredCourseIndex(context) - beeCount2, ',');
                                messageText = AppUtils.formatTwoArgs(messageText, beeText2, otherIndex);
                                break;
                        }
                    }
                } catch (Exception ex) {
                    messageText = null;
                }

                return messageText;
            }
        }

        return null;
    }

    // Maps a notification id to the index used for its keys in the downloaded JSON file
    public final int mapNotificationId(int notId) {
        // The indices follow no numeric order of ids: 22 gives 4 and 21 gives 5, while 47 gives 27
        // and 40 gives 28. Every id from 14 to 53 has an index from 1 to 40, and any other id,
        // such as those up to 13 or 54, falls through to 0.
        switch (notId) {
            case 14:
                return 1;
            case 15:
                return 2;
            case 20:
                return 3;
            case 22:
                return 4;
            case 21:
                return 5;
            case 18:
                return 6;
            case 19:
                return 7;
            case  24:
                return 8;
            case  23:
                return 9;
            case  16:
                return 10;
            case  17:
                return 11;
            case  25:
                return 12;
            case 28:
                return 13;
            case 29:
                return 14;
            case 30:
                return 15;
            case 31:
                return 16;
            case 32:
                return 17;
            case 36:
                return 18;
            case 33:
                return 19;
            case 34:
                return 20;
            case 37:
                return 21;
            case 38:
                return 22;
            case 35:
                return 23;
            case 39:
                return 24;
            case 26:
                return 25;
            case 27:
                return 26;
            case 47:
                return 27;
            case 40:
                return 28;
            case 41:
                return 29;
            case 42:
                return 30;
            case 43:
                return 31;
            case 44:
                return 32;
            case 45:
                return 33;
            case 46:
                return 34;
            case 48:
                return 35;
            case 49:
                return 36;
            case 50:
                return 37;
            case 51:
                return 38;
            case 52:
                return 39;
            case 53:
                return 40;
        }
        return 0;
    }

    /**
     * Builds the visible list for the current language. It returns null when the context or
     * database is missing, when getFilePath finds no JSON file, or when the query gives no cursor;
     * otherwise it returns a list that may be empty. Each row from query must pass shouldShow. A
     * row with a stored title or message is shown with that text. Any other row takes its text
     * from getTitle, getMessageText and getSubtitle, and is dropped when the title or message is
     * null. The cursor is closed before returning.
     */
    public ArrayList getNotifications(Context context) {
        if (context != null) {
            ArrayList<ExerciseItem> notifications = null;
            // The stored language id is used both to build the query and for shouldShow's
            // subscription and setting checks.
            int langId = AppUtils.getStoredLanguageId(context);
            LearningDatabase db = UserDataDbHelper.getUserInstance(context);

            if (db != null && getFilePath(context) != null) {
                notifications = new ArrayList<>();
                Cursor c = db.query(query(context));

                if (c != null) {

                    if (c.getCount() > 0) {
                        c.moveToFirst();

                        while (!c.isAfterLast()) {
                            int notId = c.getInt(c.getColumnIndex("id"));
                            int notLanguage = c.getInt(c.getColumnIndex("language"));
                            // The read flag given to ExerciseItem is fixed at 0 because query
                            // selects only rows with readed = 0.
                            int readed = 0;
                            int notApp = c.getInt(c.getColumnIndex("app"));
                            String notTitle = c.getString(c.getColumnIndex("title"));
                            String notText = c.getString(c.getColumnIndex("message"));
                            long notTime = c.getLong(c.getColumnIndex("time"));
                            int notShow = c.getInt(c.getColumnIndex("whenShow"));

                            if (shouldShow(context, notId, langId, notShow)) {
                                String[] buttons = getButtons(context, notId);

                                if (buttons != null) {
                                    // && binds tighter than ||, so this reads as "title non-empty
                                    // or message non-empty". Only createTextNotification stores
                                    // text; insertNotification writes "" for null text, so other
                                    // rows take the else branch.
                                    if (notTitle != null && !notTitle.isEmpty() || notText != null && !notText.isEmpty()) {

                                        String notButtons[] = getButtons(context, notId);

                                        ExerciseItem exItem = new ExerciseItem(notId, notLanguage, notApp, readed, notTitle, notText, null, notButtons, getButtonImages(context, notId), isPersistent(notId), notTime, null);
                                        notifications.add(exItem);
                                    } else {
                                        // additionalData is read only on this branch. The empty
                                        // string that insertNotification stores for a missing
                                        // value is turned back into null before it reaches
                                        // ExerciseItem.
                                        String notAdditionalData = c.getString(c.getColumnIndex("additionalData"));
                                        notTitle = getTitle(context, notId);
                                        notText = getMessageText(context, notId);
                                        String notSubTitle = getSubtitle(context, notId);


                                        // Both title and message must resolve. An id whose JSON
                                        // keys are missing is skipped without notice, even though
                                        // its row stays unread.
                                        if (notTitle != null && notText != null) {
                                            ExerciseItem exItem = new ExerciseItem(notId, notLanguage, notApp, readed, notTitle, notText, notSubTitle, buttons, getButtonImages(context, notId), isPersistent(notId), notTime, notAdditionalData == null || notAdditionalData.isEmpty() ? null : notAdditionalData);
                                            notifications.add(exItem);
                                        }
                                    }
                                }


                            }

                            c.moveToNext();
                        }
                    }

                    c.close();

                    return notifications;
                }
            }
        }
        return null;
    }

    /**
     * Counts what getNotifications would list, with the same query and shouldShow filter, but it
     * only requires getTitle to be non-null and ignores stored text, message and buttons. A row
     * with stored text whose id has no resource or JSON title is therefore listed but not counted.
     * A row with a title but no message is counted but not listed. Returns 0 when the context,
     * database, JSON file or cursor is missing.
     */
    public int countNotifications(Context context) {
        int count = 0;
        if (context != null) {

            int notId;
            int langId = AppUtils.getStoredLanguageId(context);
            LearningDatabase db = UserDataDbHelper.getUserInstance(context);

            if (db != null && getFilePath(context) != null) {
                Cursor c = db.query(query(context));

                if (c != null) {

                    if (c.getCount() > 0) {
                        c.moveToFirst();

                        while (!c.isAfterLast()) {
                            notId = c.getInt(c.getColumnIndex("id"));

                            if (shouldShow(context, notId, langId, c.getInt(c.getColumnIndex("whenShow"))) && getTitle(context, notId) != null) {
                                count++;
                            }

                            c.moveToNext();
                        }
                    }

                    c.close();
                }
            }
        }
        return count;
    }

    /**
     * Selects unread rows for language 0 or the stored language whose whenShow is 0, 1, or a time
     * in milliseconds earlier than now, with the newest creation time first. A row scheduled with
     * whenShow = now + 7 days stays out until that moment. whenShow = 1 rows are selected at once
     * and are held back by shouldShow instead.
     */
    public final String query(Context context) {
        int langId = AppUtils.getStoredLanguageId(context);
        return "Select * from Notifications where (language = 0 or language = " + langId + ") and readed = 0 and ((whenShow = 0 or whenShow = 1) or whenShow < " + AppUtils.getTrueTimeMillis() + ") ORDER BY time DESC";
    }

    /**
     * Deletes the rows for ids 7, 8 and 9 in language 0 (they are removable, so they are deleted
     * rather than marked read). It then recreates each one whose matching earning preference is 0.
     * A recreated row gets a fresh creation time and readed 0, and each insert with whenShow 0
     * posts a RangeInfo(25) event.
     */
    public void resetDefaultNotifications(Context context) {
        if (context != null) {
            resetNotifications(context);

            new RemoteConfigReader();
            if (AppPreferences.getNotificationEarningFbLike(context) == 0 ) {
                InAppNotifier notifier = new InAppNotifier();
                notifier.createNotificationForLanguage(context, 7, 0);
            }

            if (AppPreferences.getNotificationEarningFbShare(context) == 0) {
                InAppNotifier notifier = new InAppNotifier();
                notifier.createNotificationForLanguage(context, 8, 0);
            }

            if (AppPreferences.getNotificationEarningInsFollow(context) == 0) {
                InAppNotifier notifier = new InAppNotifier();
                notifier.createNotificationForLanguage(context, 9, 0);
            }
        }
    }

    /**
     * Retires ids 7, 8 and 9 for language 0 through removeNotification, which deletes them because
     * isRemovable lists all three.
     */
    public void resetNotifications(Context context) {
        if (context != null) {
            InAppNotifier notifier = new InAppNotifier();
            notifier.removeNotification(context, 7, 0);
            notifier.removeNotification(context, 8, 0);
            notifier.removeNotification(context, 9, 0);
        }
    }

    /**
     * Ids 3 to 9, 12, 13 and 54 take their titles from string resources. Every other id, including
     * 2 and 11, is looked up in the JSON as "title_" plus its mapped index, and unmapped ids land
     * on "title_0". A null context gives null.
     */
    public String getTitle(Context context, int notId) {
        if (context != null) {
            switch (notId) {
                case 5:
                    return context.getString(ResourceIds2.notification5Title);
                case 6:
                    return context.getString(ResourceIds2.notification6Title);
                case 9:
                    return context.getString(ResourceIds2.notification9Title);
                case 8:
                    return context.getString(ResourceIds2.notification8Title);
                case 7:
                    return context.getString(ResourceIds2.notification7Title);
                case 3:
                    return context.getResources().getString(ResourceIds2.notification3Title);
                case 4:
                    return context.getResources().getString(ResourceIds2.notification4Title);
                case 12:
                    return context.getString(ResourceIds2.notification12Title);
                case 54:
                    return context.getString(ResourceIds2.notification54Title);
                case 13:
                    return context.getString(ResourceIds2.notification13Title);
                default:
                    return getAnotherString(context, "title_", notId, "");
            }
        }

        return null;
    }

    /**
     * Uses the same split as getTitle: resource messages for 3 to 9, 12, 13 and 54, and "message_"
     * plus the mapped index from the JSON for all other ids.
     */
    public String getMessageText(Context context, int notId) {

        if (context != null) {
            switch (notId) {
                case 7:
                    return context.getString(ResourceIds2.notification7Message);
                case 8:
                    return context.getString(ResourceIds2.notification8Message);
                case 9:
                    return context.getString(ResourceIds2.notification9Message);
                case 5:
                    return context.getString(ResourceIds2.notification5Message);
                case 6:
                    return context.getString(ResourceIds2.notification6Message);
                case 3:
                    return context.getResources().getString(ResourceIds2.notification3Message);
                case 4:
                    return context.getResources().getString(ResourceIds2.notification4Message);
                case 12:
                    return context.getString(ResourceIds2.notification12Message);
                case 54:
                    return context.getString(ResourceIds2.notification54Message);
                case 13:
                    return context.getString(ResourceIds2.notification13Message);
                default:
                    return getAnotherString(context, "message_", notId, "");
            }
        }

        return null;
    }

    /**
     * The JSON key is "button_" + index + "_1"; for id 14 (index 1) that is "button_1_1".
     */
    public final String getFirstButtonText(Context context, int notId) {
        return getAnotherString(context, "button_", notId, "_1");
    }

    /**
     * The JSON key ends in "_2". The result is null when the key is missing, which makes
     * getButtons fall back to one button.
     */
    public final String getSecondButtonText(Context context, int notId) {
        return getAnotherString(context, "button_", notId, "_2");
    }

    /**
     * Only ids 3 and 4 have a subtitle. Every other id, and a null context, gives null, which
     * getNotifications passes on to ExerciseItem.
     */
    public String getSubtitle(Context context, int notId) {
        if (context != null) {
            switch (notId) {
                case 3:
                    return context.getResources().getString(ResourceIds2.notification3Subtitle);
                case 4:
                    return context.getResources().getString(ResourceIds2.notification4Subtitle);
            }
        }

        return null;
    }

    /**
     * Ids 2 to 9, 11 to 13 and 54 use resource labels; 7, 8 and 9 share one first label, and 5, 6,
     * 11, 12 and 13 share a single-button label. Other ids read both JSON labels. When both exist,
     * the array holds the "_2" label first and the "_1" label second; otherwise it holds one
     * element, the "_1" label, which may be null. The result is null only for a null context.
     */
    public String[] getButtons(Context context, int notId) {
        if (context != null) {
            switch (notId) {
                case 9:
                    return new String[]{context.getResources().getString(ResourceIds2.notification7FirstButton), context.getResources().getString(ResourceIds2.notification9SecondButton)};
                case 8:
                    return new String[]{context.getResources().getString(ResourceIds2.notification7FirstButton), context.getResources().getString(ResourceIds2.notification8SecondButton)};
                case 7:
                    return new String[]{context.getResources().getString(ResourceIds2.notification7FirstButton), context.getResources().getString(ResourceIds2.notification7SecondButton)};
                case 5:
                case 6:
                    return new String[]{context.getResources().getString(ResourceIds2.notificationSingleButton)};
                case 4:
                case 3:
                case 2:
                    return new String[]{context.getResources().getString(ResourceIds2.notification2FirstButton), context.getResources().getString(ResourceIds2.notification2SecondButton)};
                case 54:
                    return new String[]{context.getResources().getString(ResourceIds2.notification54FirstButton), context.getResources().getString(ResourceIds2.notification54SecondButton)};
                case 13:
                case 12:
                case 11:
                    return new String[]{context.getResources().getString(ResourceIds2.notificationSingleButton)};
                default:
                    String secondButtonText = getSecondButtonText(context, notId);
                    String firstButtonText = getFirstButtonText(context, notId);

                    if (secondButtonText != null && firstButtonText != null) {
                        return new String[]{secondButtonText, firstButtonText};
                    }

                    return new String[]{firstButtonText};
            }
        }

        return null;
    }

    /**
     * The listed ids return false and every other id returns true, for example 10, 15 to 23, 25,
     * 29, 35, 45, 47, 52, 53 and 54. getNotifications passes the value into ExerciseItem.
     */
    public final boolean isPersistent(int notId) {
        switch (notId) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 11:
            case 12:
            case 13:
            case 14:
            case 24:
            case 26:
            case 27:
            case 28:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 46:
            case 48:
            case 49:
            case 50:
            case 51:
                return false;
            default:
                return true;
        }
    }

    /**
     * Translates an id into the two numbers passed to CategoryRepository.findTutorialEntry and
     * returns what it finds. Some ids share a pair, such as 25 to 27 with (11, 1) and 30 to 35
     * with (12, 1). Ids below 16, and 39, 40, 42, 44, 48 and 54, have no entry and return null, as
     * does a null context.
     */
    public final String[] getButtonImages(Context context, int notId) {
        if (context != null) {

            CategoryRepository progressRepo = new CategoryRepository();

            switch (notId) {
                case 16:
                    return progressRepo.findTutorialEntry(context, 6, 2);
                case 17:
                    return progressRepo.findTutorialEntry(context, 6, 3);
                case 18:
                    return progressRepo.findTutorialEntry(context, 6, 4);
                case 19:
                    return progressRepo.findTutorialEntry(context, 6, 5);
                case 20:
                    return progressRepo.findTutorialEntry(context, 6, 6);
                case 21:
                    return progressRepo.findTutorialEntry(context, 6, 7);
                case 22:
                    return progressRepo.findTutorialEntry(context, 6, 8);
                case 23:
                    return progressRepo.findTutorialEntry(context, 6, 9);
                case 24:
                    return progressRepo.findTutorialEntry(context, 6, 10);
                case 25:
                case 26:
                case 27:
                    return progressRepo.findTutorialEntry(context, 11, 1);
                case 28:
                case 29:
                    return progressRepo.findTutorialEntry(context, 11, 2);
                case 30:
                case 31:
                case 32:
                case 33:
                case 34:
                case 35:
                    return progressRepo.findTutorialEntry(context, 12, 1);
                case 36:
                    return progressRepo.findTutorialEntry(context, 10, 1);
                case 37:
                    return progressRepo.findTutorialEntry(context, 13, 2);
                case 38:
                    return progressRepo.findTutorialEntry(context, 14, 1);
                case 41:
                    return progressRepo.findTutorialEntry(context, 7, 1);
                case 43:
                    return progressRepo.findTutorialEntry(context, 5, 2);
                case 45:
                    return progressRepo.findTutorialEntry(context, 4, 1);
                case 46:
                    return progressRepo.findTutorialEntry(context, 4, 7);
                case 49:
                    return progressRepo.findTutorialEntry(context, 3, 8);
                case 47:
                    return progressRepo.findTutorialEntry(context, 3, 11);
                case 50:
                    return progressRepo.findTutorialEntry(context, 4, 3);
                case 51:
                    return progressRepo.findTutorialEntry(context, 4, 2);
                case 52:
                    return progressRepo.findTutorialEntry(context, 1, 1);
                case 53:
                    return progressRepo.findTutorialEntry(context, 10, 2);
            }
        }

        return null;
    }

    /**
     * The file name is namePrefix, "_" and the first 14 characters of the current user database
     * value. That value must therefore have at least 14 characters, or substring throws. Users
     * whose values share those 14 characters share one file. A null context gives null, and the
     * callers here check for null and skip their reads or writes.
     */
    public final SharedPreferences getPreferences(Context context) {
        SharedPreferences sharedPrefs = null;

        if (context != null) {
            String userDb = AppPreferences.getCurrentUserDb(context).substring(0, 14);
            sharedPrefs = context.getSharedPreferences(namePrefix + "_" + userDb, Context.MODE_PRIVATE);
        }

        return sharedPrefs;
    }

    /**
     * The key has no language part, so dismissing an id hides it for all languages; passing false
     * re-enables it.
     */
    public void setDontShow(Context context, int notId, boolean dontShow) {
        SharedPreferences sharedPrefs = getPreferences(context);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putBoolean(dontShowKeyPrefix + notId, dontShow);
                editor.apply();
            }
        }
    }

    /**
     * A missing key and missing preferences both read as not dismissed.
     */
    public boolean isDismissed(Context context, int notId) {
        SharedPreferences sharedPrefs = getPreferences(context);
        return sharedPrefs != null && sharedPrefs.getBoolean(dontShowKeyPrefix + notId, false);
    }

    /**
     * Creates ids 3 and 4 for the given language, shown immediately, unless removeNotification has
     * already recorded them as removed for that language or the app-level condition for that id is
     * false.
     */
    public void checkLanguageNotifications(Context context, int language) {
        if (context != null) {
            if (!AppPreferences.isNotificationRemoved(context, language, 3) && AppUtils.canShowNotification3(context)) {
                createNotificationForLanguage(context, 3, language);
            }

            if (!AppPreferences.isNotificationRemoved(context, language, 4) && AppUtils.canShowNotification4(context)) {
                createNotificationForLanguage(context, 4, language);
            }
        }
    }

    /**
     * Marks the row for the id and language as read. If no row exists, an unread row is inserted
     * and then updated to read, so afterwards a read marker with the current creation time exists,
     * and canShow measures its cooldowns from that time. The insert uses whenShow 0 and so also
     * posts a RangeInfo(25) event.
     */
    public void markAsRead(Context context, int notId, int notLang) {
        if (context != null) {
            ContentValues values;
            LearningDatabase db = UserDataDbHelper.getUserInstance(context);
            values = new ContentValues();
            values.put("readed", 1);

            // The where clause matches both id and language, so a read marker for language 0 does
            // not affect the same id in another language.
            int count = db.updateRows("Notifications", values, "id=? AND language=?", new String[]{String.valueOf(notId), String.valueOf(notLang)});

            if (count == 0) {
                insertNotification(context, notId, notLang, 0, 0, null, null, null);
                count = db.updateRows("Notifications", values, "id=? AND language=?", new String[]{String.valueOf(notId), String.valueOf(notLang)});
            }
        }
    }

    /**
     * Removable ids (2 to 9, 11, 12) lose their row, so canShow sees no row and allows them again.
     * Every other id keeps its row with readed = 1, so canShow's cooldown from the row's creation
     * time applies. For ids 3 and 4 the removal is also recorded per language, which stops
     * checkLanguageNotifications from recreating them.
     */
    public void removeNotification(Context context, int notId, int notLang) {
        if (context != null) {
            LearningDatabase db = UserDataDbHelper.getUserInstance(context);

            if (db != null) {
                if (isRemovable(notId)) {
                    db.deleteRows("Notifications", "id=? AND language=?", new String[]{String.valueOf(notId), String.valueOf(notLang)});
                } else {
                    ContentValues values;
                    values = new ContentValues();
                    values.put("readed", 1);
                    db.updateRows("Notifications", values, "id=? AND language=?", new String[]{String.valueOf(notId), String.valueOf(notLang)});
                }
            }

            switch (notId) {
                case 3:
                case 4:
                    AppPreferences.setNotificationRemoved(context, notLang, notId, true);
                    break;
            }
        }
    }

    /**
     * Shortcut for rows created in language 0, which covers the ids made by createNotificationAt,
     * createTimedNotification and createImmediateNotification.
     */
    public void removeDefaultNotification(Context context, int notId) {
        removeNotification(context, notId, 0);
    }

    /**
     * Display-time filter used by getNotifications and countNotifications with the stored language
     * id. A dismissed id is hidden. A whenShow = 1 row returns right after the session test, so
     * the per-id checks below do not apply to it. Other rows pass unless their id has a live
     * condition that fails, and ids without a case are shown.
     */
    public final boolean shouldShow(Context context, int notId, int notLang, int whenShow) {
        if (isDismissed(context, notId)) {
            return false;
        }

        // Session-bound notifications are shown only in a later session than the one that created them
        if (whenShow == 1) {
            // Example: a row created in the session that started at time S stores S. While the
            // session start is still S the row is hidden, and after a new session starts it is
            // shown. With no stored value the key reads 0, so the row shows unless the session
            // start is also 0.
            return AppPreferences.getSessionStartTime(context) != getCreatedSession(context, notId);
        }

        boolean showNotification = true;

        switch (notId) {
            case 25:
            case 26:
            case 27:

                // Ids 25 to 28 are hidden while the course in notLang has an active subscription.
                showNotification = !SubscriptionManager.getInstance(context).isActiveForCourse(notLang);

                break;
            case 28:
                showNotification = !SubscriptionManager.getInstance(context).isActiveForCourse(notLang);
                break;
            case 29:
                // Id 29 also needs the first course total to have reached the stored course index;
                // for example, 20000 earned against an index of 20000 passes.
                showNotification = !SubscriptionManager.getInstance(context).isActiveForCourse(notLang)
                        && new EarningsStore().getCurrentCourseTotals(context)[0] >= AppUtils.getStoredCourseIndex(context);
                break;
            case 35:
                HintsRepository hintsRepository = new HintsRepository();
                int[] hintCounts = hintsRepository.loadHints(context);

                // Shown when either of the first two hint counts is 0.
                showNotification = hintCounts[0] == 0 || hintCounts[1] == 0;
                break;
            case 41:
            case 42:
                // The opposite of 25 to 28: ids 41 and 42 appear only with an active subscription.
                showNotification = SubscriptionManager.getInstance(context).hasActiveSubscription(notLang);
                break;
            case 50:
                // Shown only while the "sf" setting for this language is 0. canShow creates id 50
                // only while that setting, read for the stored language, is non-zero, so a row
                // made then appears once the setting drops to 0.
                showNotification = AppPreferences.getSettingValue(context, notLang, "sf") == 0;
                break;
            case 53:
                // Hidden once the long reminder is recorded as completed.
                showNotification = !AppPreferences.isLongReminderCompleted(context);
                break;
            case 36:
            case 37:
                EarningsStore earningsStore = new EarningsStore();

                // Stays true only while the first course total is below the course index; reaching
                // the index hides 36 and 37.
                if (earningsStore.getCurrentCourseTotals(context)[0] < AppUtils.getStoredCourseIndex(context)) {
                    break;
                }

                showNotification = false;
                break;
            case 52:
                // Hidden for subscribed users.
                showNotification = !AppUtils.isSubscribed(context);
                break;
        }

        return showNotification;
    }

    /**
     * Lists the ids whose rows removeNotification deletes instead of marking read. All other ids
     * keep a read row, so their cooldowns in canShow still see the creation time.
     */
    public final boolean isRemovable(int notId) {
        switch (notId) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 11:
            case 12:
                return true;
        }

        return false;
    }

    /**
     * Creates id 49 for immediate display when isEnabled allows it. canShow lets 49 through only
     * while no row with a non-zero time exists for language 0, so once that row exists further
     * calls do nothing.
     */
    public void resetNotification49(Context context) {
        if (context != null) {
            if (isEnabled(context, 49)) {
                createNotificationAt(context, 49, 0L);
            }
        }
    }

    /**
     * Same as resetNotification49 for id 50, whose canShow rule also requires the "sf" setting of
     * the stored language to be non-zero.
     */
    public void resetNotification50(Context context) {
        if (context != null) {
            if (isEnabled(context, 50)) {
                createNotificationAt(context, 50, 0L);
            }
        }
    }

    /**
     * Same one-time creation for id 13. The insert with whenShow 0 already posts RangeInfo(25),
     * and this method posts it a second time.
     */
    public void resetNotification13(Context context) {
        if (context != null) {
            if (isEnabled(context, 13)) {
                createNotificationAt(context, 13, 0);

                EventBus.getDefault().post(new RangeInfo(25));
            }
        }
    }

    /**
     * Writes a row for an explicit language and app with any whenShow, for example id 37 for the
     * current course or id 28 at a subscription end time.
     */
    public void createScheduledNotification(Context context, int notId, int notApp, int notLang, long timeShow) {
        insertNotification(context, notId, notLang, notApp, timeShow, null, null, null);
    }

    /**
     * Uses the stored language id and stores data as additionalData, which getNotifications hands
     * to ExerciseItem.
     */
    public void createNotificationWithData(Context context, int notId, int notApp, long timeShow, String data) {
        insertNotification(context, notId, AppUtils.getStoredLanguageId(context), notApp, timeShow, null, null, data);
    }

    /**
     * Writes a language 0 row with an app value; it is used here with whenShow 1 for ids 26 and
     * 27.
     */
    public void createNotificationWithApp(Context context, int notId, int notApp, long timeShow) {
        insertNotification(context, notId, 0, notApp, timeShow, null, null, null);
    }

    /**
     * Writes a row with language 0 and app 0. whenShow is passed through, so 0 shows now, 1 shows
     * in the next session and a larger value shows at that time.
     */
    public void createNotificationAt(Context context, int notId, long timeShow) {
        insertNotification(context, notId, 0, 0, timeShow, null, null, null);
    }

    /**
     * Writes a row with language 0, app 0 and whenShow 0, which is visible at once and posts
     * RangeInfo(25).
     */
    public void createImmediateNotification(Context context, int notId) {
        insertNotification(context, notId, 0, 0, 0, null, null, null);
    }

    /**
     * Passes the same arguments to insertNotification as createNotificationAt.
     */
    public void createTimedNotification(Context context, int notId, long timeShow) {
        insertNotification(context, notId, 0, 0, timeShow, null, null, null);
    }

    /**
     * Writes a row for the stored language with an app value. The review checks use it with
     * whenShow 1 or with a time such as the default timestamp plus 7 days.
     */
    public void createReviewNotification(Context context, int notId, int notApp, long timeShow) {
        insertNotification(context, notId, AppUtils.getStoredLanguageId(context), notApp, timeShow, null, null, null);
    }

    /**
     * Writes an immediate row for a given language; it is used for ids 3 and 4 per language and
     * for 7 to 9 in language 0.
     */
    public void createNotificationForLanguage(Context context, int notId, int notLang) {
        insertNotification(context, notId, notLang, 0, 0, null, null, null);
    }

    /**
     * Stores its own title and message, which getNotifications shows directly instead of looking
     * up text.
     */
    public void createTextNotification(Context context, int notId, int notLang, String notTitle, String notText) {
        insertNotification(context, notId, notLang, 0, 0, notTitle, notText, null);
    }

    /**
     * Upserts the row for (id, language): it updates first and inserts only when no row matched,
     * which keeps one row per pair. The update rewrites every column. Recreating a read
     * notification therefore makes it unread again, stamps a new creation time that restarts
     * canShow's cooldowns, and clears any stored text or data not passed in. Null text and data
     * are stored as "". Example: whenShow = default timestamp + 7 days keeps the row out of query
     * for a week.
     */
    public void insertNotification(Context context, int notId, int notLang, int notApp, long timeShow, String notTitle, String notText, String notAdded) {
        if (context != null) {
            ContentValues values;
            LearningDatabase db = UserDataDbHelper.getUserInstance(context);
            if (db != null) {
                values = new ContentValues();
                values.put("id", notId);
                values.put("language", notLang);
                values.put("time", AppUtils.getTrueTimeMillis());
                values.put("whenShow", timeShow);
                values.put("app", notApp);
                values.put("readed", 0);
                values.put("title", notTitle == null ? "" : notTitle);
                values.put("message", notText == null ? "" : notText);
                values.put("additionalData", notAdded == null ? "" : notAdded);

                int count = db.updateRows("Notifications", values, "id=? AND language=?", new String[]{String.valueOf(notId), String.valueOf(notLang)});

                if (count == 0) {
                    db.insertRow("Notifications", null, values);
                }
            }

            // Records the current session start so shouldShow can hold a next-session row back
            // until a new session begins.
            if (timeShow == 1) {
                saveCreatedSession(context, notId);
            }

            // Only immediate rows post RangeInfo(25) on the default EventBus; scheduled and
            // next-session rows post nothing.
            if (timeShow == 0) {
                EventBus.getDefault().post(new RangeInfo(25));
            }
        }
    }

    /**
     * Overwrites any earlier marker for the id, so recreating a next-session row moves it to the
     * session after the current one.
     */
    public void saveCreatedSession(Context context, int notId) {
        SharedPreferences sharedPrefs = getPreferences(context);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putLong(createdSessionKeyPrefix + notId, AppPreferences.getSessionStartTime(context));
                editor.apply();
            }
        }
    }

    /**
     * Returns 0 when nothing was saved or preferences are unavailable.
     */
    public long getCreatedSession(Context context, int notId) {
        SharedPreferences sharedPrefs = getPreferences(context);
        if (sharedPrefs != null) {
            return sharedPrefs.getLong(createdSessionKeyPrefix + notId, 0);
        }
        return 0;
    }

    /**
     * Counts speech uses per day while id 51 is still allowed. The first five calls of a day raise
     * the count from 0 to 5, and the sixth call sees 5 and creates id 51 instead of counting. Once
     * that row exists canShow blocks 51, so later calls do nothing. Each day uses a new key, so
     * counts do not carry over.
     */
    public void countSpeechUse(Context context) {
        if (context != null) {
            if (isEnabled(context, 51)) {
                SharedPreferences sharedPrefs = getPreferences(context);
                if (sharedPrefs != null) {
                    String dayNumber = String.valueOf(AppUtils.getCurrentDayNumber());
                    int count = sharedPrefs.getInt(speechCountKeyPrefix + dayNumber, 0);
                    if (count >= 5) {
                        createNotificationAt(context, 51, 0);
                    } else {
                        SharedPreferences.Editor editor = sharedPrefs.edit();
                        if (editor != null) {
                            editor.putInt(speechCountKeyPrefix + dayNumber, sharedPrefs.getInt(speechCountKeyPrefix + dayNumber, 0) + 1);
                            editor.apply();
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs the periodic checks in a fixed order inside one try block. An exception in one check
     * skips all the checks after it and is dropped. A null context does nothing.
     */
    public void checkAllNotifications(Context context) {
        if (context != null) {
            try {
                checkTestReminder(context, 2);
                checkProgressReminder(context);
                checkReviewReminder(context);
                checkReviewDue(context);
                checkWeekReminder(context, 2);
                checkExerciseReminder(context, 2);
                checkWordCountNotifications(context);
                checkStreakReminder(context);
                checkProgressWords(context);
                scheduleReminder52(context);
                // 30 days in milliseconds is 2,592,000,000, which is above the int maximum of
                // 2,147,483,647, so the final 1000L factor makes the product long; the first three
                // multiplications still fit in int. scheduleLongReminder accepts this delay only
                // once a time is already scheduled.
                scheduleLongReminder(context, 30 * 24 * 60 * 60 * 1000L);
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Handles id 16 for the current course. Each completed topic whose one-shot flag is still
     * unset is counted and flagged. The notification is created, visible from the default
     * timestamp plus 7 days, when at least 3 topics are new, or when at least 1 is new and there
     * are at least 3 completed topics in all. Example: 2 completed topics, both new, create
     * nothing but are both flagged; a later run with a third topic counts 1 new of 3 and creates
     * the notification.
     */
    public final void checkReviewReminder(Context context) {
        if (context != null) {
            int courseId = AppUtils.getStoredLanguageId(context);

            if (canShow(context, courseId, 16)) {
                ArrayList<ReviewItem> items = new ReviewLoader(
                        context,
                        SubscriptionManager.getInstance(context).isActiveForCourse(courseId)
                ).getCompletedTopics(context);

                if (items != null && !items.isEmpty()) {
                    SharedPreferences sp = getPreferences(context);

                    if (sp != null) {
                        int count = 0;

                        for (ReviewItem item : items) {
                            if (sp.getBoolean(
                                    reviewKeyPrefix + "16_" + courseId + "_"
                                            + item.getCategoryId() + "_" + item.getTopicId(),
                                    true)) {
                                count++;

                                SharedPreferences.Editor editor = sp.edit();

                                if (editor != null) {
                                    editor.putBoolean(
                                            reviewKeyPrefix + "16_" + courseId + "_"
                                                    + item.getCategoryId() + "_" + item.getTopicId(),
                                            false);
                                    editor.apply();
                                }
                            }
                        }

                        if (count >= 3
                                || (items.size() >= 3 && count >= 1)) {
                            createReviewNotification(
                                    context,
                                    16,
                                    1,
                                    AppUtils.getDefaultTimestamp()
                                            + 7 * 24 * 60 * 60 * 1000L
                            );
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles id 17. Every rule topic whose flag is unset is flagged and triggers a
     * createReviewNotification call, so several new topics in one run rewrite the same row several
     * times.
     */
    public final void checkReviewDue(Context context) {
        if (context != null) {
            int courseId = AppUtils.getStoredLanguageId(context);

            if (canShow(context, courseId, 17)) {
                ArrayList<RuleItem> items = new ReviewLoader(
                        context,
                        SubscriptionManager.getInstance(context).isActiveForCourse(courseId)
                ).getAbcTopics(context);

                if (items != null && !items.isEmpty()) {
                    for (int i = 0; i < items.size(); i++) {
                        int itemId = items.get(i).getId();

                        // getPreferences is called once per item, and every call resolves the same
                        // file.
                        SharedPreferences sp = getPreferences(context);

                        if (sp != null) {
                            if (sp.getBoolean(
                                    reviewKeyPrefix + "17_" + courseId + "_" + itemId,
                                    true)) {
                                SharedPreferences.Editor editor = sp.edit();

                                if (editor != null) {
                                    editor.putBoolean(
                                            reviewKeyPrefix + "17_" + courseId + "_" + itemId,
                                            false);
                                    editor.apply();
                                }

                                createReviewNotification(
                                        context,
                                        17,
                                        1,
                                        AppUtils.getDefaultTimestamp()
                                                + 7 * 24 * 60 * 60 * 1000L
                                );
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles id 23 for the current course, which canShow allows only for a special-type course
     * with an active subscription. The totals of the words returned for the arguments 2 and 8 are
     * summed. A sum of 3 or more schedules the notification for the default timestamp plus 7 days,
     * 0 removes it, and 1 or 2 leaves any existing row as it is.
     */
    public final void checkProgressReminder(Context context) {
        if (context != null) {
            int courseId = AppUtils.getStoredLanguageId(context);

            if (canShow(context, courseId, 23)) {
                ArrayList<Quiz> quizes = new ReviewLoader(
                        context,
                        SubscriptionManager.getInstance(context).isActiveForCourse(courseId)
                ).getWordsByLevel(context, courseId, 2, 8);

                int count = 0;

                if (quizes != null && !quizes.isEmpty()) {
                    for (int i = 0; i < quizes.size(); i++) {
                        count += quizes.get(i).getTotal();
                    }
                }

                if (count >= 3) {
                    createReviewNotification(
                            context,
                            23,
                            2,
                            AppUtils.getDefaultTimestamp()
                                    + 7 * 24 * 60 * 60 * 1000L
                    );
                } else if (count == 0) {
                    removeNotification(context, 23, courseId);
                }
            }
        }
    }

    /**
     * Handles ids 26 and 27 in language 0, created for the next session with app values 2 and 3.
     * Id 26 needs at least 400 in the summed totals for the arguments 2 and 6. Id 27 needs both
     * levels below to exceed 1 and at least 250 in the totals for the arguments 3 and 6. canShow
     * refuses both while the course subscription is active and once any row exists. In this method
     * the loader receives false as its second argument, unlike the other checks, which pass the
     * course subscription state.
     */
    public final void checkWordCountNotifications(Context context) {
        if (context != null) {
            int courseId = AppUtils.getStoredLanguageId(context);

            if (isEnabled(context, 26)) {
                int count = 0;
                ArrayList<Quiz> quizes = new ReviewLoader(
                        context,
                        false
                ).getWordsByLevel(context, courseId, 2, 6);

                for (Quiz quiz : quizes) {
                    count += quiz.getTotal();
                }

                if (count >= 400) {
                    createNotificationWithApp(
                            context,
                            26,
                            2,
                            1
                    );
                }
            }

            if (isEnabled(context, 27)) {
                // Taking the minimum means both the course level and the translation level must be
                // above 1; for example, levels 3 and 1 give 1 and skip id 27.
                int translationAToL = Math.min(
                        AppUtils.getCourseLevel(context, 3, courseId),
                        AppUtils.getTranslationLevel(context, 3, AppUtils.getLanguageId(context))
                );

                if (translationAToL > 1) {
                    int count = 0;
                    ArrayList<Quiz> quizes = new ReviewLoader(
                            context,
                            false
                    ).getWordsByLevel(context, courseId, 3, 6);

                    for (Quiz quiz : quizes) {
                        count += quiz.getTotal();
                    }

                    if (count >= 250) {
                        createNotificationWithApp(
                                context,
                                27,
                                3,
                                1
                        );
                    }
                }
            }
        }
    }

    /**
     * Handles ids 22 and 24 for the current course. At the first badge with state 2, it creates
     * whichever of the two canShow allows, giving 24 the additional data "7", and returns,
     * skipping the removals and the level 3 pass. When no badge qualifies, each allowed id is
     * removed, and on the level 2 pass the check repeats once at level 3. Because 22 and 24 are
     * not removable, removing an existing row marks it read. The level 3 pass can then recreate it
     * only if that row was created at least 14 days (22) or 7 days (24) before the default
     * timestamp.
     */
    public final void checkTestReminder(Context context, int maxLevel) {
        if (context != null) {
            int courseId = AppUtils.getStoredLanguageId(context);
            boolean checkReading = canShow(context, courseId, 22);
            boolean checkWriting = canShow(context, courseId, 24);

            if (checkReading || checkWriting) {
                boolean readingDone = false, writingDone = false;
                ArrayList<Badge> items = new ReviewLoader(
                        context,
                        SubscriptionManager.getInstance(context).isActiveForCourse(courseId)
                ).getWords(context, courseId, maxLevel);

                if (items != null && !items.isEmpty()) {
                    for (int j = 0; j < items.size(); j++) {
                        if (items.get(j).getState() == 2) {

                            if (checkReading) {
                                // whenShow 1 shows the reminder in the next session, and maxLevel
                                // is stored as the app value.
                                createReviewNotification(context, 22, maxLevel, 1);
                                readingDone = true;
                            }

                            if (checkWriting) {
                                createNotificationWithData(context, 24, maxLevel, 1, String.valueOf(7));
                                writingDone = true;
                            }

                            return;
                        }
                    }
                }

                if (!readingDone) {
                    if (checkReading) {
                        removeNotification(context, 22, courseId);
                    }
                }

                if (!writingDone) {
                    if (checkWriting) {
                        removeNotification(context, 24, courseId);
                    }
                }

                if (!readingDone || !writingDone) {
                    if (maxLevel == 2) {
                        checkTestReminder(context, 3);
                    }
                }
            }
        }
    }

    /**
     * Handles id 19 for the current course by summing the question counts of the returned items. A
     * sum of 5 or more schedules the notification for the default timestamp plus one day, 0
     * removes it, and 1 to 4 leave any row alone. Only a count of 0 on the level 2 pass leads to a
     * retry at level 3. There, the row just removed, if it existed, is marked read, so it blocks
     * recreation unless its creation time is at least 7 days old.
     */
    public final void checkWeekReminder(Context context, int maxLevel) {
        if (context != null) {
            int courseId = AppUtils.getStoredLanguageId(context);

            if (canShow(context, courseId, 19)) {
                ArrayList<Quiz> listenings = new ReviewLoader(
                        context,
                        SubscriptionManager.getInstance(context).isActiveForCourse(courseId)
                ).getWordsByLevel(context, courseId, maxLevel, 4);
                int count = 0;

                if (listenings != null && !listenings.isEmpty()) {
                    for (int i = 0; i < listenings.size(); i++) {
                        count += listenings.get(i).getQuestions().size();
                    }
                }

                if (count >= 5) {
                    createReviewNotification(
                            context,
                            19,
                            maxLevel,
                            AppUtils.getDefaultTimestamp()
                                    + 24 * 60 * 60 * 1000L
                    );
                } else if (count == 0) {
                    removeNotification(context, 19, courseId);
                }

                if (maxLevel == 2) {
                    if (count == 0) {
                        checkWeekReminder(context, 3);
                    }
                }
            }
        }
    }

    /**
     * Handles id 20 for the current course, driven by the caller's word count for one topic. With
     * 3 or more words and the topic's flag unset, the flag is set and the notification is created
     * for the next session with the caller's app value. With fewer than 3 words, the notification
     * is removed when the items for that app value and argument 5 are missing, empty, or total 0.
     * Both branches run only when canShow allows 20, so a pending unread row blocks removal as
     * well.
     */
    public void checkReviewPrompt(Context context, int notApp, int topicId, int wordCount) {
        if (context != null) {
            int courseId = AppUtils.getStoredLanguageId(context);

            if (canShow(context, courseId, 20)) {
                if (wordCount >= 3) {
                    SharedPreferences sp = getPreferences(context);

                    if (sp != null) {
                        if (sp.getBoolean(reviewKeyPrefix + "20_" + courseId + "_" + topicId, true)) {
                            SharedPreferences.Editor editor = sp.edit();

                            if (editor != null) {
                                editor.putBoolean(reviewKeyPrefix + "20_" + courseId + "_" + topicId, false);
                                editor.apply();
                            }

                            createReviewNotification(
                                    context,
                                    20,
                                    notApp,
                                    1
                            );
                        }
                    }
                }

                if (wordCount < 3) {
                    boolean shouldRemove = false;
                    ArrayList<Quiz> items = new ReviewLoader(
                            context,
                            SubscriptionManager.getInstance(context).isActiveForCourse(courseId)
                    ).getWordsByLevel(context, courseId, notApp, 5);

                    if (items != null && !items.isEmpty()) {
                        int count = 0;

                        for (int i = 0; i < items.size(); i++) {
                            count += items.get(i).getTotal();
                        }

                        if (count == 0) {
                            shouldRemove = true;
                        }
                    } else {
                        shouldRemove = true;
                    }

                    if (shouldRemove) {
                        removeNotification(context, 20, courseId);
                    }
                }
            }
        }
    }

    /**
     * Creates id 47 in language 0 for the next session when either table has at least one row with
     * isKnow = 1. The phrases table is queried only when the words table has none.
     */
    public final void checkProgressWords(Context context) {
        if (context != null) {
            if (isEnabled(context, 47)) {
                if (countKnownItems(context, "progressWords") > 0) {
                    createNotificationAt(context, 47, 1);
                } else if (countKnownItems(context, "progressPhrases") > 0) {
                    createNotificationAt(context, 47, 1);
                }
            }
        }
    }

    /**
     * The row for id 53 in language 0 is read only for its whenShow, and a missing row counts as
     * 0. Example: with no row, a 10-day delay creates the reminder at the default timestamp plus
     * 10 days, while the 30-day delay from checkAllNotifications does nothing. Once canShow lets
     * 53 through again (the row is read and 30 days have passed since its creation), the 30-day
     * delay reschedules it. Any other delay value schedules nothing.
     */
    public void scheduleLongReminder(Context context, long delay) {
        if (context != null) {
            if (isEnabled(context, 53)) {
                if (!AppPreferences.isLongReminderCompleted(context)) {
                    int state = 0;
                    LearningDatabase db = UserDataDbHelper.getUserInstance(context);
                    Cursor c = db.query("Select whenShow from Notifications where id = 53 and language = 0");
                    long timeShow = 0;

                    if (c != null) {
                        if (c.getCount() > 0) {
                            c.moveToFirst();

                            timeShow = c.getLong(0);
                        }

                        c.close();
                    }

                    // A 10-day delay is applied only while no time is scheduled (no row, or whenShow
                    // 0), and a 30-day delay only once a time was scheduled.
                    if ((timeShow == 0 && delay == 10 * 24 * 60 * 60 * 1000L) || (timeShow > 0 && delay == 30 * 24 * 60 * 60 * 1000L)) {
                        state = 1;
                    }

                    if (state == 1) {
                        createNotificationAt(context, 53, AppUtils.getDefaultTimestamp() + delay);
                    }
                }
            }
        }
    }

    /**
     * Creates id 52 in language 0 for the next session. canShow allows it when no row exists, or 7
     * days after the creation of a read row, and shouldShow hides it for subscribed users.
     */
    public final void scheduleReminder52(Context context) {
        if (context != null) {
            if (isEnabled(context, 52)) {
                createNotificationAt(context, 52, 1);
            }
        }
    }

    /**
     * Handles id 25 in language 0. It is shown at once when the course has no active subscription
     * and the product chosen by the flag is not recorded as purchased. Otherwise its row is marked
     * read, since 25 is not removable.
     */
    public void checkSubscriptionNotification(Context context) {
        if (context != null) {
            int courseId = AppUtils.getStoredLanguageId(context);

            if (isEnabled(context, 25)) {
                SubscriptionManager subManager = SubscriptionManager.getInstance(context);

                if (!subManager.isActiveForCourse(courseId)
                        && !AppPreferences.isProductPurchased(context, subManager.getPurchaseByProductId(
                                AppUtils.isFlagEnabled(context) ? "com.fel.one.subscription" : "com.fel.all.subscription")
                                .getDetails().getProductId()))
                {
                    createImmediateNotification(context, 25);
                } else {
                    removeDefaultNotification(context, 25);
                }
            }
        }
    }

    /**
     * Runs the checks for ids 43, 44 and 46 in that order; each of them checks the context itself.
     */
    public void checkDailyReminders(Context context) {
        checkNotification43(context);
        checkNotification44(context);
        checkChallengeReminder(context);
    }

    /**
     * Keeps the earning milestones in step with the first course total: each id is offered when
     * the total is in its range and retired otherwise. The ranges are 500 to 2499 for 30, 2500 to
     * 4999 for 31, 5000 and up for 32, 1000 to 9999 for 33, and 10000 and up for 34, so they
     * overlap. For example, a total of 3000 offers 31 and 33 and retires 30, 32 and 34. Retiring
     * marks rows read, which for these ids lets canShow offer them again 30 days after their
     * creation.
     */
    public void checkNumberMilestones(Context context) {
        if (context != null) {
            int courseId = AppUtils.getStoredLanguageId(context);
            EarningsStore earningsStore = new EarningsStore();
            int beeEarned = earningsStore.getCurrentCourseTotals(context)[0];

            if ( beeEarned >= 500 && beeEarned < 2500) {
                if (isEnabled(context, 30)) {
                    createTimedNotification(context, 30, 0);
                }
            } else {
                removeDefaultNotification(context, 30);
            }

            if ( beeEarned >= 2500 && beeEarned < 5000) {
                if (isEnabled(context, 31)) {
                    createTimedNotification(context, 31, 0);
                }
            } else {
                removeDefaultNotification(context, 31);
            }

            if ( beeEarned >= 5000) {
                if (isEnabled(context, 32)) {
                    createTimedNotification(context, 32, 0);
                }
            } else {
                removeDefaultNotification(context, 32);
            }

            if ( beeEarned >= 1000 && beeEarned < 10000) {
                if (isEnabled(context, 33)) {
                    createTimedNotification(context, 33, 0);
                }
            } else {
                removeDefaultNotification(context, 33);
            }

            if ( beeEarned >= 10000) {
                if (isEnabled(context, 34)) {
                    createTimedNotification(context, 34, 0);
                }
            } else {
                removeDefaultNotification(context, 34);
            }

            int courseIndex = AppUtils.getStoredCourseIndex(context);

            // Id 36 also needs the total to be below the stored course index with no active course
            // subscription, for example 6000 against an index of 20000 without a subscription.
            if (beeEarned >= 5000 && beeEarned < courseIndex && !SubscriptionManager.getInstance(context).isActiveForCourse(courseId)) {
                if (isEnabled(context, 36)) {
                    createTimedNotification(context, 36, 0);
                }
            } else {
                removeDefaultNotification(context, 36);
            }

            if (beeEarned >= 10000 && beeEarned < courseIndex && !SubscriptionManager.getInstance(context).isActiveForCourse(courseId)) {
                ChallengeManager challengeManager = new ChallengeManager();

                // Id 37 is created for the current course, rather than language 0, only when the
                // challenge manager reports 0 milliseconds until reset. Any other reset time, or a
                // failed outer condition, removes that course's row.
                if (challengeManager.getMillisUntilReset(context) == 0) {
                    if (canShow(context, courseId, 37)) {
                        createScheduledNotification(context, 37, 0, courseId, 0);
                    }
                } else {
                    removeNotification(context, 37, courseId);
                }
            } else {
                removeNotification(context, 37, courseId);
            }
        }
    }

    /**
     * Handles id 28 for the current course. After a recent web renewal it is scheduled with
     * whenShow set to the subscription end time, so query selects it once that time passes;
     * otherwise it is marked read. canShow allows 28 when no row exists or the row's creation time
     * is before the default timestamp.
     */
    public void checkNotification28(Context context) {
        if (context != null) {
            int langId = AppUtils.getStoredLanguageId(context);

            if (canShow(context, langId, 28)) {
                if (SubscriptionManager.getInstance(context).hasRecentWebRenewal()) {
                    long timestamp = SubscriptionManager.getInstance(context).getSubscriptionStatus(langId).getEndTime();
                    createScheduledNotification(context, 28, 0, langId, timestamp);
                } else {
                    removeNotification(context, 28, langId);
                }
            }
        }
    }

    /**
     * Handles id 29 for the current course. It is removed while the course subscription is active,
     * created for immediate display once the first course total reaches the stored course index,
     * and removed again while the total is below it. canShow allows it when no row exists or the
     * row is read, with no waiting period.
     */
    public void checkNotification29(Context context) {
        if (context != null) {
            int courseId = AppUtils.getStoredLanguageId(context);

            if (canShow(context, courseId, 29)) {
                SubscriptionManager subscriptionManager = SubscriptionManager.getInstance(context);
                boolean hasActiveCourseSubscription = subscriptionManager.isActiveForCourse(courseId);

                if (hasActiveCourseSubscription) {
                    removeNotification(context, 29, courseId);
                    return;
                }

                EarningsStore earningsStore = new EarningsStore();

                if (earningsStore.getCurrentCourseTotals(context)[0] >= AppUtils.getStoredCourseIndex(context)) {
                    createScheduledNotification(context, 29, 0, courseId, 0);
                } else {
                    removeNotification(context, 29, courseId);
                }
            }
        }
    }

    /**
     * Shows id 43 in language 0 at once while the streak status is not 2. canShow also requires a
     * streak count of at least 5 and no earlier row.
     */
    public final void checkNotification43(Context context) {
        if (context != null) {
            int streak = AppPreferences.getStreakStatus(context);

            if (streak != 2) {
                if (isEnabled(context, 43)) {
                    createNotificationAt(context, 43, 0);
                }
            }
        }
    }

    /**
     * Shows id 44 in language 0 at once. canShow requires challenge status 1 and no earlier row.
     */
    public final void checkNotification44(Context context) {
        if (context != null) {
            if (isEnabled(context, 44)) {
                createNotificationAt(context, 44, 0);
            }
        }
    }

    /**
     * Shows id 41 in language 0 at once. canShow requires an active subscription and no earlier
     * row, and shouldShow checks the subscription again when displaying.
     */
    public void checkNotification41(Context context) {
        if (context != null) {
            if (isEnabled(context, 41)) {
                createNotificationAt(context, 41, 0);
            }
        }
    }

    /**
     * Offers id 46 in language 0 while the "ch" setting is not 1. canShow also requires at least
     * 10 days since the first app start and no earlier row.
     */
    public final void checkChallengeReminder(Context context) {
        if (context != null) {
            if (AppPreferences.getSettingValue(context, 0, "ch") != 1) {
                if (isEnabled(context, 46)) {
                    createNotificationAt(context, 46, 0);
                }
            }
        }
    }

    /**
     * Offers id 45 in language 0 while the "rs" setting is not 1. canShow requires a session start
     * at least 24 hours old and, once a row exists, a read row created 30 or more days ago.
     */
    public void checkRsReminder(Context context) {
        if (context != null) {
            if (AppPreferences.getSettingValue(context, 0, "rs") != 1) {
                if (isEnabled(context, 45)) {
                    createNotificationAt(context, 45, 0);
                }
            }
        }
    }

    /**
     * Schedules id 48 in language 0 for 21 days after the first app start; a first start at time T
     * makes it visible from T plus 1,814,400,000 ms. With no recorded first start nothing is
     * created, and canShow allows it only when no row exists.
     */
    public final void checkStreakReminder(Context context) {
        if (context != null) {
            if (isEnabled(context, 48)) {
                long timestamp = AppPreferences.getFirstStartAppTimestamp(context);

                if (timestamp > 0) {
                    createNotificationAt(context, 48, timestamp + 21 * 24 * 60 * 60 * 1000L);
                }
            }
        }
    }

    /**
     * Shows id 40 in language 0 at once. canShow requires a special-type course and no earlier
     * row.
     */
    public void checkUnusedReminder(Context context) {
        if (context != null) {
            if (isEnabled(context, 40)) {
                createNotificationAt(context, 40, 0);
            }

        }
    }

    /**
     * Handles ids 21, 18 and 24 for the current course, over the items for this level and argument
     * 6. For each item, id 21 is created for the next session when its flag is unset and the
     * average progress values at indices 1 and 2 add up to at least 1. For each sub-question, the
     * dashboard progress is tested the same way. A hit sets one flag shared by 18 and 24, creates
     * 18 for the default timestamp plus 7 days, and creates 24 for the next session with data "3".
     * If any allowed id was not created on the level 2 pass, the whole check runs again at level
     * 3. Unlike the other checks, nothing is removed.
     */
    public final void checkExerciseReminder(Context context, int maxLevel) {
        if (context != null) {
            int courseId = AppUtils.getStoredLanguageId(context);
            boolean checkReviewExercise = canShow(context, courseId, 21);
            boolean checkDashboardExercise = canShow(context, courseId, 18);
            boolean checkExerciseWriting = canShow(context, courseId, 24);

            if (checkReviewExercise || checkDashboardExercise || checkExerciseWriting) {
                SharedPreferences sp = getPreferences(context);
                boolean completedReviewExercise = false;
                boolean completedDashboardExercise = false;
                boolean completedWritingExercise = false;
                ArrayList<Quiz> quizes = new ReviewLoader(
                        context,
                        SubscriptionManager.getInstance(context).isActiveForCourse(courseId)
                ).getWordsByLevel(context, courseId, maxLevel, 6);

                if (quizes != null && !quizes.isEmpty()) {
                    for (int i = 0; i < quizes.size(); i++) {
                        int quizId = quizes.get(i).getId();

                        if (checkReviewExercise) {
                            if (sp != null
                                    && sp.getBoolean(
                                    reviewKeyPrefix + "21_" + courseId + "_" + quizId,
                                    true)) {
                                float[] reviews = new ProgressReader().loadAverageProgress(
                                        context,
                                        courseId,
                                        maxLevel,
                                        quizId);

                                // The flag is set only on a hit, so an item tested without a hit
                                // is tested again on the next run.
                                if ((reviews[1] + reviews[2]) >= 1) {
                                    SharedPreferences.Editor editor = sp.edit();

                                    if (editor != null) {
                                        editor.putBoolean(
                                                reviewKeyPrefix + "21_" + courseId + "_" + quizId,
                                                false);
                                        editor.apply();
                                    }

                                    createReviewNotification(
                                            context,
                                            21,
                                            maxLevel,
                                            1
                                    );

                                    completedReviewExercise = true;
                                }
                            }
                        }

                        if (checkDashboardExercise || checkExerciseWriting) {
                            for (int k = 0; k < quizes.get(i).getQuestions().size(); k++) {
                                // The cast requires every element of getQuestions to be a Quiz.
                                int subQuizId = ((Quiz) quizes.get(i).getQuestions().get(k)).getId();

                                // The flag key names both the item and the sub-question and is
                                // shared by ids 18 and 24, so a sub-question that fired for one
                                // cannot fire later for the other.
                                if (sp != null
                                        && sp.getBoolean(
                                        reviewKeyPrefix + "18_" + courseId + "_"
                                                + quizId + "_" + subQuizId,
                                        true)) {

                                    float[] exercises = new ProgressReader().loadDashboardProgress(
                                            context,
                                            courseId,
                                            maxLevel,
                                            quizId,
                                            subQuizId);

                                    if ((exercises[1] + exercises[2]) >= 1) {
                                        SharedPreferences.Editor editor = sp.edit();

                                        if (editor != null) {
                                            editor.putBoolean(
                                                    reviewKeyPrefix + "18_" + courseId + "_"
                                                            + quizId + "_" + subQuizId,
                                                    false
                                            );
                                            editor.apply();
                                        }


                                        if (checkDashboardExercise) {
                                            createReviewNotification(
                                                    context,
                                                    18,
                                                    maxLevel,
                                                    AppUtils.getDefaultTimestamp()
                                                            + 7 * 24 * 60 * 60 * 1000L
                                            );

                                            completedDashboardExercise = true;
                                        }

                                        if (checkExerciseWriting) {
                                            createNotificationWithData(
                                                    context,
                                                    24,
                                                    maxLevel,
                                                    1,
                                                    String.valueOf(3)
                                            );

                                            completedWritingExercise = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Example: with 21 allowed and 18 and 24 blocked, a level 2 pass that creates 21
                // ends here, while one that creates nothing retries at level 3.
                if ((checkReviewExercise && !completedReviewExercise)
                        || (checkDashboardExercise && !completedDashboardExercise)
                        || (checkExerciseWriting && !completedWritingExercise)) {
                    if (maxLevel == 2) {
                        checkExerciseReminder(context, 3);
                    }
                }
            }
        }
    }

    /**
     * Shows id 39 in language 0 at once. canShow refuses it while the app flag is enabled and once
     * any row exists.
     */
    public void checkNotification39(Context context) {
        if (context != null) {
            if (isEnabled(context, 39)) {
                createTimedNotification(context, 39, 0);
            }
        }
    }

    /**
     * Shows id 35 in language 0 at once. canShow allows it with no row, or 7 days after the
     * creation of a read row, and shouldShow shows it only while a hint count is 0.
     */
    public void checkNotification35(Context context) {
        if (context != null) {
            if (isEnabled(context, 35)) {
                createTimedNotification(context, 35, 0);
            }
        }
    }

    /**
     * Shows id 38 in language 0 at once, but only when no row exists yet.
     */
    public void checkNotification38(Context context) {
        if (context != null) {
            if (isEnabled(context, 38)) {
                createTimedNotification(context, 38, 0);
            }
        }
    }

    /**
     * Checks an id for language 0, the language of the reminders created through
     * createNotificationAt, createTimedNotification and createImmediateNotification.
     */
    public final boolean isEnabled(Context context, int id) {
        return canShow(context, 0, id);
    }

    /**
     * Decides whether a notification may be created for the given language. The language must be 0
     * or the stored language, and the id must not be dismissed. Ids 23, 26, 27, 39 to 46, 50 and
     * 53 must then meet their own app conditions. Finally, the row for (id, language), if any, is
     * read, and the id's group rule compares its creation time and read flag with the default
     * timestamp. Ids without a group rule pass, and any exception gives false.
     */
    public final boolean canShow(Context context, int language, int notId) {
        try {
            int courseId = AppUtils.getStoredLanguageId(context);

            // Language 0 is accepted for any course; a row for another course is refused, for
            // example language 7 while the stored course is 5.
            if (!(language == 0 || language == courseId)) {
                return false;
            }

            if (isDismissed(context, notId)) {
                return false;
            }

            // Id 23 also needs a special-type course with an active subscription.
            if (notId == 23) {
                if (!AppUtils.isSpecialType(courseId)
                        || !SubscriptionManager.getInstance(context).hasActiveSubscription(courseId)) {
                    return false;
                }
            }

            if (notId == 39) {
                if (AppUtils.isFlagEnabled(context)) {
                    return false;
                }
            }

            if (notId == 40) {
                if (!AppUtils.isSpecialType(courseId)) {
                    return false;
                }
            }

            if (notId == 26 || notId == 27) {
                SubscriptionManager subManager = SubscriptionManager.getInstance(context);

                if (subManager.isActiveForCourse(courseId)) {
                    return false;
                }
            }

            if (notId == 41 || notId == 42) {
                SubscriptionManager subManager = SubscriptionManager.getInstance(context);

                if (!subManager.hasActiveSubscription(courseId)) {
                    return false;
                }
            }

            if (notId == 43) {
                int streak = AppPreferences.getStreakCount(context);

                if (streak < 5) {
                    return false;
                }
            }

            if (notId == 44) {
                int challenge = AppUtils.getChallengeStatus(context);

                if (challenge != 1) {
                    return false;
                }
            }

            if (notId == 45) {
                long timestamp = AppPreferences.getSessionStartTime(context);

                // Example: a session that began 30 hours ago passes, while one that began 20 hours
                // ago, or no recorded session start, blocks id 45.
                if (timestamp == 0 || (AppUtils.getTrueTimeMillis() - timestamp) < 24 * 60 * 60 * 1000L) {
                    return false;
                }
            }

            if (notId == 46) {
                long timestamp = AppPreferences.getFirstStartAppTimestamp(context);

                if (timestamp == 0 || (AppUtils.getTrueTimeMillis() - timestamp) < 10 * 24 * 60 * 60 * 1000L ) {
                    return false;
                }
            }

            if (notId == 50) {
                if (AppPreferences.getSettingValue(context, courseId, "sf") == 0) {
                    return false;
                }
            }

            if (notId == 53) {
                if (AppPreferences.isLongReminderCompleted(context)) {
                    return false;
                }
            }

            LearningDatabase db = UserDataDbHelper.getUserInstance(context);
            // Only the first row is read; insertNotification's update-before-insert keeps a single
            // row per (id, language). With no row, time and read stay 0, which the group rules
            // treat as never created.
            Cursor c = db.query("Select time, readed, additionalData from Notifications where id = " + notId + " and language = " + language);
            long timestamp = 0;
            int read = 0;
            String additionalData = null;

            if (c != null) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    timestamp = c.getLong(0);
                    read = c.getInt(1);
                    additionalData = c.getString(2);
                }

                c.close();
            }

            switch (notId) {
                // Ids 16, 17, 18, 19, 20, 23 and 24 share one rule. They are allowed when no row
                // exists, blocked while the row is unread, and allowed again once the row is read
                // and was created at least 7 days before the default timestamp. Example: created
                // on day 0 and read on day 2, the id is allowed again from day 7, because the wait
                // counts from creation, not from reading.
                case 16:
                    if (timestamp != 0) {
                        if (read == 1) {
                            if ((AppUtils.getDefaultTimestamp() - timestamp) >= 7 * 24 * 60 * 60 * 1000L) {
                                return true;
                            }
                        }

                        return false;
                    }

                    return true;
                case 17:
                    if (timestamp != 0) {
                        if (read == 1) {
                            if ((AppUtils.getDefaultTimestamp() - timestamp) >= 7 * 24 * 60 * 60 * 1000L) {
                                return true;
                            }
                        }

                        return false;
                    }

                    return true;
                case 20:
                    if (timestamp != 0) {
                        if (read == 1) {
                            if ((AppUtils.getDefaultTimestamp() - timestamp) >= 7 * 24 * 60 * 60 * 1000L) {
                                return true;
                            }
                        }

                        return false;
                    }

                    return true;
                case 18:
                    if (timestamp != 0) {
                        if (read == 1) {
                            if ((AppUtils.getDefaultTimestamp() - timestamp) >= 7 * 24 * 60 * 60 * 1000L) {
                                return true;
                            }
                        }

                        return false;
                    }

                    return true;
                case 24:
                    if (timestamp != 0) {
                        if (read == 1) {
                            if ((AppUtils.getDefaultTimestamp() - timestamp) >= 7 * 24 * 60 * 60 * 1000L) {
                                return true;
                            }
                        }

                        return false;
                    }

                    return true;
                case 23:
                    if (timestamp != 0) {
                        if (read == 1) {
                            if ((AppUtils.getDefaultTimestamp() - timestamp) >= 7 * 24 * 60 * 60 * 1000L) {
                                return true;
                            }
                        }

                        return false;
                    }

                    return true;
                // Id 22 follows the same rule with 14 days instead of 7.
                case 22:
                    if (timestamp != 0) {
                        if (read == 1) {
                            if ((AppUtils.getDefaultTimestamp() - timestamp) >= 14 * 24 * 60 * 60 * 1000L) {
                                return true;
                            }
                        }

                        return false;
                    }

                    return true;
                case 19:
                    if (timestamp != 0) {
                        if (read == 1) {
                            if ((AppUtils.getDefaultTimestamp() - timestamp) >= 7 * 24 * 60 * 60 * 1000L) {
                                return true;
                            }
                        }

                        return false;
                    }

                    return true;
                // Id 29 needs no wait: any read row, or no row, allows it again.
                case 29:
                    if (timestamp == 0 || read == 1) {
                        return true;
                    }

                    return false;
                // Id 28 is allowed when no row exists or the row was created before the default
                // timestamp, whether or not it was read.
                case 28:
                    if (timestamp == 0 || timestamp < AppUtils.getDefaultTimestamp()) {
                        return true;
                    }

                    return false;
                // Ids 35 and 52 use the same 7-day rule as the first group.
                case 35:
                case 52:
                    if (timestamp != 0) {
                        if (read == 1) {
                            if ((AppUtils.getDefaultTimestamp() - timestamp) >= 7 * 24 * 60 * 60 * 1000L) {
                                return true;
                            }
                        }

                        return false;
                    }

                    return true;
                // These ids may come back 30 days after creation once read; a row created on day 0
                // and read on day 1 is allowed from day 30. An unread row blocks them for as long
                // as it stays unread.
                case 25:
                case 30:
                case 31:
                case 32:
                case 33:
                case 34:
                case 47:
                case 36:
                case 37:
                case 45:
                case 53:
                    if (timestamp == 0 || (read == 1
                            && (AppUtils.getDefaultTimestamp() - timestamp) >= 30 * 24 * 60 * 60 * 1000L)) {
                        return true;
                    }

                    return false;
                // One-time ids are allowed only while no row with a creation time exists. None of
                // them is in isRemovable, so removeNotification only marks them read and they stay
                // blocked.
                case 13:
                case 26:
                case 27:
                case 38:
                case 39:
                case 40:
                case 41:
                case 42:
                case 43:
                case 44:
                case 46:
                case 48:
                case 49:
                case 50:
                case 51:
                    return timestamp == 0 && read == 0;
            }

           // Ids without a rule, such as 2 to 12 and 54, are allowed whatever their row says.
           return true;
        } catch (Exception ex) { }

        // Reached only after an exception above, which makes the answer no.
        return false;
    }

    /**
     * itemName is placed into the SQL as a table name, so it must name a table with an isKnow
     * column; the callers shown pass "progressWords" and "progressPhrases". Returns 0 when the
     * cursor is null or empty.
     */
    public final int countKnownItems(Context context, String itemName) {
        int count = 0;
        LearningDatabase db = UserDataDbHelper.getUserInstance(context);
        Cursor c = db.query("Select Count() from " + itemName + " where isKnow = 1");

        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                count = c.getInt(0);
            }
            c.close();
        }
        return count;
    }

    /**
     * Reads the whole file into a buffer sized by available() and parses it as UTF-8 JSON. A
     * missing file, a read error or invalid JSON gives null, and any read or parse error is
     * logged. getAnotherString calls this for every string it resolves, so each title, message and
     * button lookup reads the file again.
     */
    public JSONObject readJsonFile(File file) {
        JSONObject jObject = null;

        if (file.exists()) {
            try {
                InputStream is = new BufferedInputStream(new FileInputStream(file));
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();

                jObject = new JSONObject(new String(buffer, StandardCharsets.UTF_8));

            } catch (Exception ex) {
                ex.printStackTrace();
                Logger.getInstance().log("roneoirinrer", ex.getMessage());
            }
        }

        return jObject;
    }
}
