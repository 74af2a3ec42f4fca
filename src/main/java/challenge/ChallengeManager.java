/*
 * Runs a daily five-letter word game for each user and course. It keeps one local "progress" row
 * per user and course, holding counters, a histogram of winning attempts, the last word id and the
 * in-progress guesses, plus a "words" table that maps day numbers to word ids. refreshChallenge
 * starts the flow. It pulls remote progress from Firestore and, when needed, fetches a month's
 * word schedule from the Firebase Realtime Database; saveWords then stores that schedule on a
 * background thread and resolves today's word. Game results go through saveProgress and
 * updateLastTries, which mark the row unsynced and push it to Firestore. One ListenerHolder
 * carries the single UI callback that reports start, completion, errors and saved words.
 */
package challenge;

import com.google.firebase.auth.FirebaseUser;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.text.format.DateUtils;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import com.google.firebase.Timestamp;

import model.ChallengeProgress;
import board.ItemGroup;
import board.LabelItem;

import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;

import app.resources.ResourceIds2;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import app.database.ChallengeDatabase;

public class ChallengeManager {
    /**
     * Segments of the Firestore path app/c_v1/u/{uid}/daily_c/{courseId}, shared by
     * uploadProgress, uploadLastTries and downloadProgress, so each document holds one user's
     * progress for one course.
     */
    public final String rootCollection = "app";
    public final String versionDocument = "c_v1";
    public final String usersCollection = "u";
    public final String dailyCollection = "daily_c";
    /**
     * Document field keys. The upload methods write them and downloadProgress reads them back, so
     * renaming one breaks the round trip for documents already stored.
     */
    public final String lastChangeField = "last_change";
    public final String courseIdField = "course_id";
    public final String lastDayField = "l_day";
    public final String lastWordField = "l_word";
    public final String playedField = "played";
    public final String guessedField = "guessed";
    public final String inRowField = "row";
    public final String statsField = "stats";
    public final String lastTriesField = "l_tries";
    /**
     * Created lazily by obtainListenerHolder, so it stays null until setListener is called. For
     * that reason every callback site checks both the holder and its listener for null.
     */
    public ChallengeManager.ListenerHolder listenerHolder;

    /**
     * Returns the six per-attempt win counts, try1 to try6, for the current user and course, read
     * from the first matching progress row. A null context gives an empty list; a missing row
     * gives six zeros.
     */
    public ArrayList getTries(Context context) {
        ArrayList tries = new ArrayList<>();
        if (context != null) {
            // The local user key is the current user's database file name with ".db" stripped. The
            // same key is used by the other local-only readers in this class.
            String userID = AppPreferences.getCurrentUserDb(context).replace(".db", "");
            int courseID = AppUtils.getStoredLanguageId(context);
            ChallengeDatabase database = ChallengeDatabase.getInstance(context);
            String query = "Select * from progress where userID = '" + userID + "' and courseID = " + courseID + "";
            Cursor cursor = database.rawQuery(query);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    tries.add(cursor.getInt(cursor.getColumnIndex("try1")));
                    tries.add(cursor.getInt(cursor.getColumnIndex("try2")));
                    tries.add(cursor.getInt(cursor.getColumnIndex("try3")));
                    tries.add(cursor.getInt(cursor.getColumnIndex("try4")));
                    tries.add(cursor.getInt(cursor.getColumnIndex("try5")));
                    tries.add(cursor.getInt(cursor.getColumnIndex("try6")));
                }
                cursor.close();
            }

            // Filled only when no row was read, so callers always get six entries whenever the
            // context is non-null.
            if (tries.isEmpty()) {
                for (int i = 0; i < 6; i++) {
                    tries.add(0);
                }
            }
        }
        return tries;
    }

    /**
     * Records one finished game. tryNumber 1 to 6 is the attempt that won and 0 is a loss. stats
     * is the list of guess strings, stored comma-joined as lastTries. Counters are read from the
     * existing row, advanced, and then written back with sync 0.
     */
    public void saveProgress(Context context, int challengeID, int tryNumber, List stats) {
        ChallengeDatabase database = ChallengeDatabase.getInstance(context);
        String userID = AppPreferences.getCurrentUserDb(context).replace(".db", "");
        int courseID = AppUtils.getStoredLanguageId(context);
        int currentDay = AppUtils.getCurrentDayNumber();

        boolean isExistProgress = false;

        // These starting values are used for the first game stored; when a row already exists
        // they are replaced by the stored values.
        int playedCount = 1;
        // The first-game defaults are played 1, guessed 1 on a win or 0 on a loss, and a streak of
        // 1. A stored row overwrites all three.
        int guessedCount = tryNumber > 0 ? 1 : 0;
        int inRowCount = 1;
        int[] triesCount = new int[6];
        String triesString = "";


        triesString = triesToString(stats);
        String query = "Select * from progress where userID = '" + userID + "' and courseID = " + courseID + "";

        Cursor cursor = database.rawQuery(query);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                isExistProgress = true;
                cursor.moveToFirst();
                // Played always grows by one, and guessed grows only on a win. Example: a stored
                // row of played 7 and guessed 5 with tryNumber 0 becomes 8 and 5.
                playedCount = cursor.getInt(cursor.getColumnIndex("played")) + 1;
                int guessed = cursor.getInt(cursor.getColumnIndex("guessed"));
                if (tryNumber > 0) {
                    guessed++;
                }
                guessedCount = guessed;
                int rowCount = cursor.getInt(cursor.getColumnIndex("inRow"));
                int lastDay = cursor.getInt(cursor.getColumnIndex("lastDay"));
                // The streak counts consecutive calendar days with a saved game, whether won or
                // lost. Example: lastDay 100 and currentDay 101 with a stored inRow of 4 gives 5.
                // A gap of 2 or more days, or a distance of 0, leaves inRowCount at 1.
                int distance = currentDay - lastDay;
                if (distance == 1) {
                    rowCount++;
                    inRowCount = rowCount;
                }

                triesCount[0] = cursor.getInt(cursor.getColumnIndex("try1"));
                triesCount[1] = cursor.getInt(cursor.getColumnIndex("try2"));
                triesCount[2] = cursor.getInt(cursor.getColumnIndex("try3"));
                triesCount[3] = cursor.getInt(cursor.getColumnIndex("try4"));
                triesCount[4] = cursor.getInt(cursor.getColumnIndex("try5"));
                triesCount[5] = cursor.getInt(cursor.getColumnIndex("try6"));
            }
            cursor.close();
        }

        // Only a win from 1 to 6 bumps the histogram, at index tryNumber - 1. Example: tryNumber 3
        // adds one to triesCount[2], which is written as try3; a loss changes nothing.
        if (tryNumber > 0 && tryNumber <= 6) {
            triesCount[tryNumber - 1] = triesCount[tryNumber - 1] + 1;
        }

        String insertDebug = "insert: " + courseID + " " + playedCount + " " + guessedCount + " " + inRowCount + " " + currentDay + " " + triesString;
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("userID", userID);
            contentValues.put("courseID", courseID);
            contentValues.put("played", playedCount);
            contentValues.put("guessed", guessedCount);
            contentValues.put("inRow", inRowCount);
            contentValues.put("try1", triesCount[0]);
            contentValues.put("try2", triesCount[1]);
            contentValues.put("try3", triesCount[2]);
            contentValues.put("try4", triesCount[3]);
            contentValues.put("try5", triesCount[4]);
            contentValues.put("try6", triesCount[5]);
            contentValues.put("lastDay", currentDay);
            contentValues.put("lastWordID", challengeID);
            contentValues.put("lastTries", triesString);
            // sync 0 flags the row as changed locally. uploadProgress sends only rows with sync 0,
            // and markSynced sets the flag back to 1 after a successful write.
            contentValues.put("sync", 0);

            // The update or insert choice depends on whether the earlier query found a row, so
            // each user and course keeps a single row.
            if (isExistProgress) {
                database.update("progress", contentValues, "userID =? and courseID =?", new String[]{userID, String.valueOf(courseID)});
            } else {
                database.insertRow("progress", null, contentValues);
            }

            // The upload runs after the local write so that it reads the values just saved.
            // Exceptions from the write, or from starting the upload, are swallowed here.
            uploadProgress(context, courseID);
        } catch (Exception ignored) {

        }
    }

    /**
     * Replaces a course's word schedule with words, a list of int[3] holding {dayNumber,
     * challengeId, wordId} as built by downloadChallengeWords, and then checks whether today's
     * word can be resolved. All database work runs on a new thread, so listener callbacks from
     * here arrive off the calling thread. A null context or an empty list reports onError with an
     * empty message.
     */
    public final void saveWords(final Context context, final int courseId, final ArrayList words, final int monthFromNow) {
        if (context != null && !words.isEmpty()) {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    ChallengeDatabase database = ChallengeDatabase.getInstance(context);
                    // database.database is the underlying SQLiteDatabase. When it is null nothing
                    // is written and the load-error message is reported.
                    if (database.database != null) {
                        SQLiteStatement statement = null;
                        try {
                            database.database.beginTransaction();
                            // Existing words are deleted first so that the list can be rewritten
                            // in full; this delete runs inside the transaction.
                            database.executeSilently("Delete from words where courseID = " + courseId);
                            // The insert is compiled once and rebound for each row. clearBindings
                            // stops values from a previous row from carrying over.
                            statement = database.database.compileStatement("INSERT INTO words (courseID, challengeID, day, wordID) Values (?,?,?,?)");
                            for (int i = 0; i < words.size(); i++) {
                                // The array order differs from the column order. Index 1 goes to
                                // challengeID, index 0 to day and index 2 to wordID.
                                int[] word = (int[]) words.get(i);

                                statement.clearBindings();
                                statement.bindLong(1, courseId);
                                statement.bindLong(2, word[1]);
                                statement.bindLong(3, word[0]);
                                statement.bindLong(4, word[2]);

                                statement.execute();
                            }
                            // This is reached only if every insert succeeded. If an insert throws,
                            // the flag is never set, so endTransaction rolls back the delete along
                            // with any partial inserts.
                            database.database.setTransactionSuccessful();
                        } finally {
                            if (statement != null) {
                                statement.close();
                            }
                            if (database.database.inTransaction()) {
                                database.database.endTransaction();
                            }

                            // This runs in the finally block, so the word check happens even after
                            // a failed write. It re-reads the schedule through getChallengeWordId.
                            int wordID = getChallengeWordId(context);
                            String word = AppUtils.getWordTextIfAvailable(context, courseId, wordID);

                            // Either a non-zero id or available text counts as success. The fetch
                            // time is then stored and onSaved fires. Otherwise the next month is
                            // fetched, which can chain month after month until a word resolves or
                            // a fetch reports an error.
                            if (wordID != 0 || word != null) {
                                // The stored time is today's day start. refreshChallenge compares
                                // its month with the current month to decide whether the schedule
                                // must be fetched again.
                                AppPreferences.setChallengeWordsTime(context, courseId, AppUtils.getTodayUtcMillis());
                                if (listenerHolder != null && listenerHolder.listener != null) {
                                    listenerHolder.listener.onSaved();
                                }
                            } else {
                                downloadChallengeWords(context, courseId, monthFromNow + 1);
                            }
                        }
                    } else {
                        if (listenerHolder != null && listenerHolder.listener != null) {
                            listenerHolder.listener.onError(context.getResources().getString(ResourceIds2.challengeLoadError));
                        }
                    }
                }
            };

            thread.start();
        } else {
            if (listenerHolder != null && listenerHolder.listener != null) {
                listenerHolder.listener.onError("");
            }
        }
    }

    /**
     * Saves the in-progress guesses for wordID without touching the game counters. Passing null
     * stats stores an empty string, which clears the guesses; markLetters uses this to reset a
     * finished board.
     */
    public void updateLastTries(Context context, int wordID, List stats) {

        if (context != null) {

            String triesString = triesToString(stats);

            ChallengeDatabase database = ChallengeDatabase.getInstance(context);
            String userID = AppPreferences.getCurrentUserDb(context).replace(".db", "");

            int courseID = AppUtils.getStoredLanguageId(context);
            ChallengeProgress savedProgress = queryProgress(context, userID, courseID);

            try {
                ContentValues contentValues = new ContentValues();
                contentValues.put("lastWordID", wordID);
                contentValues.put("lastTries", triesString);
                contentValues.put("sync", 0);

                // For an existing row only lastWordID, lastTries and sync change. When no row
                // exists, a new one is created with every counter at zero.
                if (savedProgress != null) {
                    database.update("progress", contentValues, "userID =? and courseID =?", new String[]{userID, String.valueOf(courseID)});
                } else {
                    contentValues.put("userID", userID);
                    contentValues.put("courseID", courseID);
                    contentValues.put("played", 0);
                    contentValues.put("guessed", 0);
                    contentValues.put("inRow", 0);
                    contentValues.put("try1", 0);
                    contentValues.put("try2", 0);
                    contentValues.put("try3", 0);
                    contentValues.put("try4", 0);
                    contentValues.put("try5", 0);
                    contentValues.put("try6", 0);
                    // lastDay 0 never equals a real current day, so getMillisUntilReset treats a
                    // row created this way as not yet played today.
                    contentValues.put("lastDay", 0);
                    database.insertRow("progress", null, contentValues);
                }
            } catch (Exception ignored) {
            }

            // Only the word and guesses fields are merged remotely. The row keeps sync 0, so the
            // next uploadProgress sends the full row.
            uploadLastTries(context, courseID);
        }
    }

    /**
     * The holder keeps only one listener, so each call replaces the previous one.
     */
    public void setListener(ChallengeManager.ChallengeListener listener) {
        ListenerHolder holder = this.obtainListenerHolder();
        holder.listener = listener;
    }

    /**
     * Sets sync to 1 for the current user-database key. The challengeID parameter is matched
     * against the courseID column, like the course id that the upload methods pass in.
     */
    public final void markSynced(Context context, int challengeID) {
        if (context != null) {
            ChallengeDatabase database = ChallengeDatabase.getInstance(context);
            String userID = AppPreferences.getCurrentUserDb(context).replace(".db", "");
            ContentValues newValues = new ContentValues();
            newValues.put("sync", 1);
            database.update("progress", newValues, "userID =? and courseID =?", new String[]{userID, String.valueOf(challengeID)});
        }
    }

    /**
     * Pushes the local row for course challengeID to Firestore. It returns at once without a
     * context, a data connection, a subscription or a signed-in Firebase user. Only rows still
     * flagged sync 0 are sent.
     */
    public final void uploadProgress(final Context context, final int challengeID) {
        if (context == null || !AppUtils.hasDataConnection(context) || !AppUtils.isSubscribed(context)) {
            return;
        }

        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser auser = auth.getCurrentUser();

        if (auser != null) {
            final String uid = AppUtils.getFirebaseUid(context, auser);

            // The local row is looked up by the Firebase uid, not by the user-database key used in
            // saveProgress.
            ChallengeProgress savedProgress = queryProgress(context, uid, challengeID);

            if (savedProgress != null && savedProgress.getSync() == 0) {
                final FirebaseFirestore firestore = FirebaseFirestore.getInstance();

                Map<String, Object> values = new HashMap<>();
                values.put(courseIdField, challengeID);
                // serverTimestamp is filled in by Firestore on write. That is why the document is
                // read back after a successful set to learn the actual time.
                values.put(lastChangeField, FieldValue.serverTimestamp());
                values.put(lastDayField, savedProgress.getLastDay());
                values.put(lastWordField, savedProgress.getLastWordId());
                values.put(playedField, savedProgress.getPlayed());
                values.put(guessedField, savedProgress.getGuessed());
                values.put(inRowField, savedProgress.getInRow());
                // The histogram and the guess list are sent as values from ChallengeProgress, and
                // downloadProgress reads both back as lists.
                values.put(statsField, savedProgress.getStats());
                values.put(lastTriesField, savedProgress.getLastTries());

                // The document id is the course id. SetOptions.merge keeps any remote fields that
                // are absent from this map.
                firestore.collection(rootCollection).document(versionDocument).collection(usersCollection).document(uid).collection(dailyCollection).document(String.valueOf(challengeID)).set(values, SetOptions.merge())
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                // The read-back stores the server time as this course's
                                // last-change mark. downloadProgress then runs without UI refresh,
                                // asking only for documents changed after that mark.
                                firestore.collection(rootCollection).document(versionDocument).collection(usersCollection).document(uid).collection(dailyCollection).document(String.valueOf(challengeID)).get()
                                        .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                                            @Override
                                            public void onSuccess(DocumentSnapshot documentSnapshot) {
                                                if (documentSnapshot != null && documentSnapshot.get(lastChangeField) != null) {
                                                    Timestamp time = (Timestamp) documentSnapshot.get(lastChangeField);
                                                    if (time != null) {
                                                        AppPreferences.setChallengeLastChanges(context, challengeID, time.toDate().getTime());
                                                    }
                                                }
                                                downloadProgress(context, challengeID, false);
                                            }
                                        });
                                // This runs as soon as the write succeeds and does not wait for
                                // the read-back above, so the row is flagged synced even if that
                                // read fails.
                                markSynced(context, challengeID);
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                // On failure only a message string is built. The row stays at sync
                                // 0, so a later uploadProgress call sends it again.
                                String log = "onFailure upload " + e.getMessage();
                            }
                        });
            }
        }
    }

    /**
     * A lighter upload that merges only the course id, the last word, the guesses and a server
     * timestamp. It uses the same guards as uploadProgress and does not mark the row synced.
     */
    public final void uploadLastTries(final Context context, final int challengeID) {
        if (context == null || !AppUtils.hasDataConnection(context) || !AppUtils.isSubscribed(context)) {
            return;
        }

        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser auser = auth.getCurrentUser();

        if (auser != null) {
            final String uid = AppUtils.getFirebaseUid(context, auser);

            ChallengeProgress savedProgress = queryProgress(context, uid, challengeID);

            if (savedProgress != null && savedProgress.getSync() == 0) {
                final FirebaseFirestore firestore = FirebaseFirestore.getInstance();

                Map<String, Object> values = new HashMap<>();
                values.put(courseIdField, challengeID);
                values.put(lastWordField, savedProgress.getLastWordId());
                values.put(lastTriesField, savedProgress.getLastTries());
                values.put(lastChangeField, FieldValue.serverTimestamp());

                firestore.collection(rootCollection).document(versionDocument).collection(usersCollection).document(uid).collection(dailyCollection).document(String.valueOf(challengeID)).set(values, SetOptions.merge());
            }
        }
    }

    /**
     * A word is accepted only when it is non-null, exactly five characters long, and every
     * lowercased character appears in the course's keyboard alphabet string. Example: a
     * four-letter word, or one with a character outside the alphabet, returns false.
     */
    public final boolean isValidWord(Context context, int courseId, String word) {
        if (word != null && word.length() == 5) {
            String alphabet = AppUtils.getKeyboardAlphabet(context, courseId);
            String log = "lrkvnikbjevrerve" + courseId;
            String log1 = courseId + " " + word;
            for (int i = 0; i < word.length(); i++) {
                if (!alphabet.contains(String.valueOf(word.toLowerCase().charAt(i)))) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * True only when the course has a challenge alphabet, today's game has not been recorded
     * (getMillisUntilReset returns 0), and the preference check with argument 1 agrees.
     */
    public boolean isDailyAvailable(Context context) {
        if (AppUtils.hasChallengeAlphabet(context)) {
            long millisUntilReset = getMillisUntilReset(context);
            if (millisUntilReset == 0) {
                return AppPreferences.isChallengeDialogNeeded(context, 1);
            }
        }
        return false;
    }

    /**
     * Splits a stored comma-joined guess string into a list. Example: "crane,slate" gives
     * ["crane", "slate"]. StringTokenizer skips empty tokens, so "a,,b" gives two entries, and a
     * null or empty input gives an empty list.
     */
    public final List splitTries(String baseString) {
        List words = new ArrayList();
        if (baseString != null && !baseString.isEmpty()) {
            StringTokenizer tokenizer = new StringTokenizer(baseString, ",");
            do {
                words.add(tokenizer.nextToken());
            } while (tokenizer.hasMoreTokens());
        }
        FirebaseCrashlytics.getInstance().log("Challenge-> convertTriesToList: " + words.isEmpty());
        return words;
    }

    /**
     * The inverse of splitTries. Elements are cast to String and joined with commas, so ["crane",
     * "slate"] gives "crane,slate". An empty list gives "" and null gives "".
     */
    public final String triesToString(List tries) {

        if (tries != null) {
            StringBuilder builder = new StringBuilder();
            for (int j = 0; j < tries.size(); j++) {
                builder.append((String) tries.get(j));
                if (j < (tries.size() - 1)) {
                    builder.append(",");
                }
            }
            FirebaseCrashlytics.getInstance().log("Challenge-> convertTriesToString: " + builder);
            return builder.toString();
        }
        return "";
    }

    /**
     * Pulls remote progress documents for course challengeID changed after the stored last-change
     * mark and merges each into the local row. When toRefreshView is true, onComplete fires on
     * every exit: offline or unsubscribed, no signed-in user, query failure, and after the merge.
     */
    public void downloadProgress(final Context context, final int challengeID, final boolean toRefreshView) {
        if (context == null || !AppUtils.hasDataConnection(context) || !AppUtils.isSubscribed(context)) {
            if (toRefreshView && listenerHolder != null && listenerHolder.listener != null) {
                listenerHolder.listener.onComplete();
            }
            return;
        }

        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser auser = auth.getCurrentUser();

        if (auser != null) {
            final String uid = AppUtils.getFirebaseUid(context, auser);

            FirebaseFirestore firestore = FirebaseFirestore.getInstance();
            // A stored mark of 0 becomes the epoch, so the first call fetches every document for
            // the course. The equality filter limits results to this course id.
            firestore.collection(rootCollection).document(versionDocument).collection(usersCollection).document(uid).collection(dailyCollection)
                    .whereGreaterThan(lastChangeField, new Timestamp(new Date(AppPreferences.getChallengeLastChanges(context, challengeID)))).whereEqualTo(courseIdField, challengeID)
                    .get()
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            String log = "onFailure download" + e.getMessage();

                            if (toRefreshView && listenerHolder != null && listenerHolder.listener != null) {
                                listenerHolder.listener.onComplete();
                            }
                        }
                    }).addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                        @Override
                        public void onSuccess(QuerySnapshot querySnapshot) {

                            String log = "onSuccess download " + querySnapshot.getDocuments() + " lastTime: " + AppPreferences.getChallengeLastChanges(context, challengeID);
                            for (int i = 0; i < querySnapshot.getDocuments().size(); i++) {
                                DocumentSnapshot documentSnapshot = (DocumentSnapshot) querySnapshot.getDocuments().get(i);
                                if (documentSnapshot != null && documentSnapshot.getData() != null) {
                                    String log2 = "document: " + i;
                                    Map<String, Object> item = documentSnapshot.getData();
                                    // The course id is checked again on each document. Numeric
                                    // Firestore values arrive as Long, so they go through
                                    // String.valueOf and parseInt, and a value of 3 becomes 3.
                                    if (item.get(courseIdField) != null && Integer.parseInt(String.valueOf(item.get(courseIdField))) == challengeID) {
                                        try {
                                            int playedCount = 0;
                                            if (item.get(playedField) != null) {
                                                playedCount = Integer.parseInt(String.valueOf(item.get(playedField)));
                                            }

                                            int guessedCount = 0;
                                            if (item.get(guessedField) != null) {
                                                guessedCount = Integer.parseInt(String.valueOf(item.get(guessedField)));
                                            }

                                            int inrowCount = 0;
                                            if (item.get(inRowField) != null) {
                                                inrowCount = Integer.parseInt(String.valueOf(item.get(inRowField)));
                                            }

                                            int lastDayCount = 0;
                                            if (item.get(lastDayField) != null) {
                                                lastDayCount = Integer.parseInt(String.valueOf(item.get(lastDayField)));
                                            }

                                            int lastWordCount = 0;
                                            if (item.get(lastWordField) != null) {
                                                lastWordCount = Integer.parseInt(String.valueOf(item.get(lastWordField)));
                                            }
                                            Timestamp lastChange = (Timestamp) documentSnapshot.get(lastChangeField);
                                            List stats;
                                            if (documentSnapshot.get(statsField) != null) {
                                                stats = (List) documentSnapshot.get(statsField);
                                            } else {
                                                stats = new ArrayList<>();
                                            }
                                            List triesList;
                                            if (documentSnapshot.get(lastTriesField) != null) {
                                                triesList = (List) documentSnapshot.get(lastTriesField);
                                            } else {
                                                triesList = new ArrayList();
                                            }

                                            // Missing or empty stats are padded to six Long zeros,
                                            // because the merge below indexes positions 0 to 5 and
                                            // casts each one to long.
                                            if (stats == null || stats.isEmpty()) {
                                                stats = new ArrayList();
                                                for (int k = 0; k < 6; k++) {
                                                    stats.add((long) 0);
                                                }
                                            }

                                            if (triesList == null) {
                                                triesList = new ArrayList();
                                            }

                                            // The local row is found by the Firebase uid, the same
                                            // key that uploadProgress reads.
                                            ChallengeProgress savedProgress = queryProgress(context, uid, challengeID);

                                            int syncState = 1;
                                            String update = "update DataBase: " + (savedProgress != null) + " " + stats.size();
                                            if (savedProgress != null) {
                                                // The guesses are merged only when both sides refer
                                                // to the same last word. Local guesses win when the
                                                // remote list is no longer, and lastDay takes the
                                                // later of the two. With different last words, the
                                                // remote word, guesses and day replace the local
                                                // ones.
                                                if (lastWordCount == savedProgress.getLastWordId()) {

                                                    if (triesList.size() <= savedProgress.getLastTries().size()) {
                                                        lastWordCount = savedProgress.getLastWordId();
                                                    }

                                                    if (triesList.size() <= savedProgress.getLastTries().size()) {
                                                        triesList = savedProgress.getLastTries();
                                                    }
                                                    lastDayCount = Math.max(lastDayCount, savedProgress.getLastDay());
                                                }
                                                // The counters take the larger side, so neither
                                                // device loses games. Example: remote played 10 and
                                                // local 12 gives 12.
                                                playedCount = Math.max(playedCount, savedProgress.getPlayed());
                                                guessedCount = Math.max(guessedCount, savedProgress.getGuessed());
                                                inrowCount = Math.max(inrowCount, savedProgress.getInRow());

                                                // The histogram is merged element by element with
                                                // max. Example: remote try3 = 4 and local try3 = 6
                                                // stores 6.
                                                stats.set(0, Math.max((long) stats.get(0), savedProgress.getTry1()));
                                                stats.set(1, Math.max((long) stats.get(1), savedProgress.getTry2()));
                                                stats.set(2, Math.max((long) stats.get(2), savedProgress.getTry3()));
                                                stats.set(3, Math.max((long) stats.get(3), savedProgress.getTry4()));
                                                stats.set(4, Math.max((long) stats.get(4), savedProgress.getTry5()));
                                                stats.set(5, Math.max((long) stats.get(5), savedProgress.getTry6()));
                                                // The local sync flag is kept, so unsent local
                                                // changes still upload later. A row created from
                                                // remote data starts at 1.
                                                syncState = savedProgress.getSync();
                                            }

                                            String sql = "update: " + challengeID + " " + lastDayCount + " " + triesToString(triesList);
                                            ContentValues newValues = new ContentValues();
                                            newValues.put("userID", uid);
                                            newValues.put("courseID", challengeID);
                                            newValues.put("played", playedCount);
                                            newValues.put("guessed", guessedCount);
                                            newValues.put("inRow", inrowCount);
                                            newValues.put("try1", (long) stats.get(0));
                                            newValues.put("try2", (long) stats.get(1));
                                            newValues.put("try3", (long) stats.get(2));
                                            newValues.put("try4", (long) stats.get(3));
                                            newValues.put("try5", (long) stats.get(4));
                                            newValues.put("try6", (long) stats.get(5));
                                            newValues.put("lastDay", lastDayCount);
                                            newValues.put("lastWordID", lastWordCount);
                                            // triesToString casts each element to String, so the
                                            // remote lastTries array must hold strings.
                                            newValues.put("lastTries", triesToString(triesList));
                                            newValues.put("sync", syncState);

                                            ChallengeDatabase database = ChallengeDatabase.getInstance(context);
                                            if (savedProgress != null) {
                                                database.update("progress", newValues, "userID =? and courseID =?", new String[]{uid, String.valueOf(challengeID)});
                                            } else {
                                                database.insertRow("progress", null, newValues);
                                            }

                                            // The last-change mark advances to each merged
                                            // document's time, narrowing the next download.
                                            if (lastChange != null) {
                                                AppPreferences.setChallengeLastChanges(context, challengeID, lastChange.toDate().getTime());
                                            }

                                        } catch (Exception e) {
                                            // A parse or cast failure affects only this document.
                                            // It is logged to Crashlytics and the loop continues
                                            // with the others.
                                            FirebaseCrashlytics.getInstance().log("Challenge-> downloadChallengeStats Exception: " + e.getMessage());
                                            String log3 = "insertInDb error " + e;
                                        }
                                    }
                                }
                            }

                            if (toRefreshView && listenerHolder != null && listenerHolder.listener != null) {
                                listenerHolder.listener.onComplete();
                            }
                        }
                    });
        } else if (toRefreshView && listenerHolder != null && listenerHolder.listener != null) {
            listenerHolder.listener.onComplete();
        }
    }


    /**
     * The entry point for opening the challenge on course challengeID. It fires onStarted and then
     * decides whether the word schedule must be fetched again. A null context, or a course without
     * a challenge alphabet, does nothing and fires no callback.
     */
    public void refreshChallenge(Context context, int challengeID) {
        if (context == null || !AppUtils.hasChallengeAlphabet(context)) {
            return;
        }

        Calendar currentMonth = AppUtils.getDefaultCalendar();
        Calendar lastMonth = AppUtils.getDefaultCalendar();
        currentMonth.setTimeInMillis(AppUtils.getTodayUtcMillis());

        long lastTime = AppPreferences.getChallengeWordsTime(context, challengeID);
        lastMonth.setTimeInMillis(lastTime);

        FirebaseCrashlytics.getInstance().log("Challenge-> downloadChallengeWords: " + lastTime);
        String log = "LastChallengeDate: " + lastTime + " " + challengeID;

        if (listenerHolder != null && listenerHolder.listener != null) {
            listenerHolder.listener.onStarted();
        }

        // A refetch is needed when no fetch time is stored, when the stored time falls in a
        // different calendar month than today, or when no word id resolves for today. Example: a
        // schedule fetched in March triggers a new fetch in April.
        if (lastTime == 0 || currentMonth.get(Calendar.MONTH) != lastMonth.get(Calendar.MONTH) || getChallengeWordId(context) == 0) {
            // In the refetch branch, progress is synced without onComplete. The word flow ends the
            // load with onSaved or onError. The other branch lets downloadProgress signal
            // onComplete itself.
            downloadProgress(context, challengeID, false);
            downloadChallengeWords(context, challengeID, 0);         // start with the current month
        } else {
            downloadProgress(context, challengeID, true);
        }
    }

    /**
     * Reads one month of the schedule, monthFromNow months after today, from the path
     * words/{course}/{year}/{month}, and passes the parsed entries to saveWords. Without a data
     * connection it reports the no-connection message and reads nothing.
     */
    public final void downloadChallengeWords(final Context context, final int challengeID, final int monthFromNow) {
        if (AppUtils.hasDataConnection(context)) {
            final Calendar monthCalendar = AppUtils.getDefaultCalendar();
            monthCalendar.setTimeInMillis(AppUtils.getTodayUtcMillis());
            monthCalendar.add(Calendar.MONTH, monthFromNow);
            String log1;

            String year = String.valueOf(monthCalendar.get(Calendar.YEAR));
            // Calendar.MONTH is zero-based, so 1 is added to match the path. Example: April has
            // MONTH 3 and is read as "4".
            String month = String.valueOf(monthCalendar.get(Calendar.MONTH) + 1);
            log1 = year + ":" + month;

            // addListenerForSingleValueEvent reads the value once and does not keep listening for
            // changes.
            FirebaseDatabase.getInstance("https://felchallenge.firebaseio.com")
                    .getReference("v1")
                    .child("words")
                    .child(String.valueOf(challengeID))
                    .child(year)
                    .child(month)
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // A month with no data at all reports the load error. saveWords is not
                            // called and no further months are tried.
                            if (dataSnapshot.getValue() != null) {
                                String log = "downloadChallengeWords: " + dataSnapshot;

                                ArrayList<int[]> wordList = new ArrayList<>();

                                // The calendar takes the fetched month's year and month, and each
                                // child key sets the day of month. The day number stored for each
                                // entry therefore comes from key, month and year together.
                                Calendar itemCalendar = AppUtils.getDefaultCalendar();
                                itemCalendar.set(Calendar.YEAR, monthCalendar.get(Calendar.YEAR));
                                itemCalendar.set(Calendar.MONTH, monthCalendar.get(Calendar.MONTH));
                                int today = AppUtils.getCurrentDayNumber();

                                for (DataSnapshot item : (Iterable<DataSnapshot>) dataSnapshot.getChildren()) {
                                    // Only children with a key, a challenge_id and a word_id are
                                    // kept. Other children are skipped silently.
                                    if (item.getKey() != null && item.child("challenge_id").getValue() != null && item.child("word_id").getValue() != null) {
                                        int day = Integer.parseInt(String.valueOf(item.getKey()));
                                        itemCalendar.set(Calendar.DAY_OF_MONTH, day);
                                        int[] word = new int[3];
                                        int dayNumber = AppUtils.toDayNumber(itemCalendar.getTimeInMillis());
                                        int challengeId = Integer.parseInt(String.valueOf(item.child("challenge_id").getValue()));
                                        int wordId = Integer.parseInt(String.valueOf(item.child("word_id").getValue()));

                                        word[0] = dayNumber;
                                        word[1] = challengeId;
                                        word[2] = wordId;
                                        wordList.add(word);
                                        String log1 = dayNumber + " " + challengeId + " " + wordId;

                                        // When an entry falls on today, its word text is cached in
                                        // preferences right away, before the schedule is saved.
                                        if (dayNumber == today) {
                                            String todayWord = AppUtils.getWordTextIfAvailable(context, challengeID, wordId);
                                            if (todayWord != null) {
                                                AppPreferences.setChallengeWord(context, wordId, todayWord.toLowerCase());
                                            }
                                        }
                                    }
                                }

                                // monthFromNow is passed along so that saveWords can ask for the
                                // following month if today's word is still unresolved.
                                saveWords(context, challengeID, wordList, monthFromNow);
                            } else {
                                if (listenerHolder != null && listenerHolder.listener != null) {
                                    listenerHolder.listener.onError(context.getResources().getString(ResourceIds2.challengeLoadError));
                                }
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            if (listenerHolder != null && listenerHolder.listener != null) {
                                listenerHolder.listener.onError(databaseError.getDetails());
                            }
                            String log = "downloadChallengeWords: onCancelled " + databaseError.getMessage() + " " + databaseError.getDetails();
                        }
                    });
        } else {
            // With no connection this path reports an error and never calls saveWords, so no
            // onSaved follows.
            if (listenerHolder != null && listenerHolder.listener != null) {
                listenerHolder.listener.onError(context.getResources().getString(ResourceIds2.noConnectionMessage));
            }
        }
    }

    public String getWordOfToday(Context context) {
        return getWord(context, getChallengeWordId(context));
    }

    /**
     * Returns the word cached in preferences if there is one, whatever wordID is. Otherwise it
     * looks up the text for wordID, with 0 meaning today's id, in the stored course, caches it and
     * returns it lowercased. It returns null when no text is found.
     */
    public String getWord(Context context, int wordID) {
        String word = AppPreferences.getChallengeWord(context);
        if (word == null) {
            if (wordID == 0) {
                wordID = getChallengeWordId(context);
            }

            int currentCourseId = AppUtils.getStoredLanguageId(context);
            word = AppUtils.getWordTextIfAvailable(context, currentCourseId, wordID);
            if (word != null) {
                AppPreferences.setChallengeWord(context, wordID, word);
                return word.toLowerCase();
            }
        }
        return word;
    }

    /**
     * Resolves today's word id in a fixed order. First comes the id saved in preferences, if its
     * text is a valid word; then the words-table row for today's day number; then the earliest
     * later day whose word is valid. It returns 0 for a null context, and may return 0 when no row
     * exists.
     */
    public int getChallengeWordId(Context context) {
        if (context != null) {
            int currentDay = AppUtils.getCurrentDayNumber();
            int currentCourseId = AppUtils.getStoredLanguageId(context);
            int savedWordID = AppPreferences.getChallengeWordId(context);
            String savedWord = AppUtils.getWordTextIfAvailable(context, currentCourseId, savedWordID);
            FirebaseCrashlytics.getInstance().log("Challenge-> getChallengeWordID: " + savedWordID + " " + savedWord + " " + currentDay);

            // The saved id is kept without checking its day, as long as it is non-zero and its
            // text passes isValidWord.
            if (savedWordID == 0 || !isValidWord(context, currentCourseId, savedWord)) {
                ChallengeDatabase database = ChallengeDatabase.getInstance(context);
                String query = "Select wordID from words where courseID = " + currentCourseId + " and day = " + currentDay + "";

                Cursor cursor = database.rawQuery(query);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        savedWordID = cursor.getInt(0);
                    }
                    cursor.close();
                }

                savedWord = AppUtils.getWordTextIfAvailable(context, currentCourseId, savedWordID);
                String log1 = "wordID: " + savedWordID + " " + savedWord + " course: " + currentCourseId + " " + isValidWord(context, currentCourseId, savedWord);
                // This fallback runs only when today's row is missing or its word fails
                // validation. Later days are tried in ascending day order, and the first valid one
                // is cached and returned at once.
                if (!isValidWord(context, currentCourseId, savedWord)) {
                    ArrayList<Integer> laterWordIds = new ArrayList<>();
                    String laterWordsQuery = "Select wordID from words where courseID = " + currentCourseId + " and day > " + currentDay + " order by day ASC";

                    Cursor laterWordsCursor = database.rawQuery(laterWordsQuery);
                    if (laterWordsCursor != null) {
                        if (laterWordsCursor.getCount() > 0) {
                            laterWordsCursor.moveToFirst();
                            while (!laterWordsCursor.isAfterLast()) {
                                laterWordIds.add(laterWordsCursor.getInt(0));
                                laterWordsCursor.moveToNext();
                            }
                        }
                        laterWordsCursor.close();
                    }
                    for (int nextID : laterWordIds) {
                        savedWord = AppUtils.getWordTextIfAvailable(context, currentCourseId, nextID);
                        String log2 = "next wordID: " + nextID + " " + savedWord + " course: " + currentCourseId;
                        if (isValidWord(context, currentCourseId, savedWord)) {
                            AppPreferences.setChallengeWord(context, nextID, savedWord.toLowerCase());
                            return nextID;
                        }
                    }
                }
            }

            // When no later word qualifies, control falls through with today's row id, or the
            // saved id if there was no row. Its text is cached only when both are present.
            if (savedWordID != 0 && savedWord != null) {
                AppPreferences.setChallengeWord(context, savedWordID, savedWord.toLowerCase());
            }

            return savedWordID;
        } else {
            return 0;
        }
    }

    /**
     * Maps the first progress row for uid and course challengeID into a ChallengeProgress, passing
     * lastTries as the stored string. It returns null when no row exists, which callers use to
     * choose between insert and update.
     */
    public final ChallengeProgress queryProgress(Context context, String uid, int challengeID) {
        ChallengeProgress savedProgress = null;
        ChallengeDatabase database = ChallengeDatabase.getInstance(context);
        String query = "Select * from progress where userID = '" + uid + "' and courseID = " + challengeID + "";
        Cursor cursor = database.rawQuery(query);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                savedProgress = new ChallengeProgress(
                        uid,
                        challengeID,
                        cursor.getInt(cursor.getColumnIndex("played")),
                        cursor.getInt(cursor.getColumnIndex("guessed")),
                        cursor.getInt(cursor.getColumnIndex("inRow")),
                        cursor.getInt(cursor.getColumnIndex("lastDay")),
                        cursor.getInt(cursor.getColumnIndex("lastWordID")),
                        cursor.getString(cursor.getColumnIndex("lastTries")),
                        cursor.getInt(cursor.getColumnIndex("try1")),
                        cursor.getInt(cursor.getColumnIndex("try2")),
                        cursor.getInt(cursor.getColumnIndex("try3")),
                        cursor.getInt(cursor.getColumnIndex("try4")),
                        cursor.getInt(cursor.getColumnIndex("try5")),
                        cursor.getInt(cursor.getColumnIndex("try6")),
                        cursor.getInt(cursor.getColumnIndex("sync"))
                );
            }
            cursor.close();
        }
        return savedProgress;
    }

    /**
     * Rebuilds the board from the stored guesses when wordID is the last word played. Only the
     * outer list is copied, so the ItemGroup and LabelItem objects passed in are changed in place.
     * Rows without a stored guess keep their current contents.
     */
    public ArrayList markLetters(Context context, int wordID, ArrayList stateTable) {
        ArrayList markedTable = new ArrayList(stateTable);
        if (context != null) {
            ChallengeDatabase database = ChallengeDatabase.getInstance(context);
            String userID = AppPreferences.getCurrentUserDb(context).replace(".db", "");
            int courseID = AppUtils.getStoredLanguageId(context);
            String query = "Select lastWordID, lastDay from progress where userID = '" + userID + "' and courseID = " + courseID + "";

            Cursor cursor = database.rawQuery(query);
            int lastWordID = 0;
            int lastDay = 0;
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    lastWordID = cursor.getInt(0);
                    lastDay = cursor.getInt(1);
                }
                cursor.close();
            }

            String log = lastWordID + " " + wordID + " " + lastDay + " " + AppUtils.getCurrentDayNumber();
            // Stored guesses belong to lastWordID, so a different word leaves the board as it was
            // passed in.
            if (lastWordID == wordID) {
                String hiddenWord = AppUtils.getWordTextIfAvailable(context, courseID, wordID);
                String hiddenWordEdit = hiddenWord + "";
                List words = getLastTries(context);

                // When the stored game was played on another day and already contains the answer,
                // that finished game is cleared in storage and in memory. The board then starts
                // empty instead of showing the old result.
                if (lastDay != AppUtils.getCurrentDayNumber() && hiddenWord != null && !words.isEmpty() && words.contains(hiddenWord.toLowerCase())) {
                    updateLastTries(context, wordID, null);
                    words.clear();
                }

                if (hiddenWord != null && !words.isEmpty()) {
                    for (int i = 0; i < markedTable.size(); i++) {
                        // Row i takes guess i character by character. Extra rows, and cells beyond
                        // the guess length, are left unchanged.
                        if (i < words.size()) {
                            for (int j = 0; j < ((ItemGroup) markedTable.get(i)).getItems().size(); j++) {
                                if (j < ((String) words.get(i)).length()) {
                                    ((LabelItem) ((ItemGroup) markedTable.get(i)).getItems().get(j)).setText(String.valueOf(((String) words.get(i)).charAt(j)));
                                }
                            }
                            // Colouring runs after the whole row is filled, because
                            // computeLetterState reads every cell of the row, not only the one
                            // being marked.
                            for (int j = 0; j < ((ItemGroup) markedTable.get(i)).getItems().size(); j++) {
                                ((LabelItem) ((ItemGroup) markedTable.get(i)).getItems().get(j)).setType(computeLetterState(hiddenWord.toLowerCase(), (ItemGroup) markedTable.get(i), j));
                            }
                        }
                    }
                }
            }
            FirebaseCrashlytics.getInstance().log("Challenge-> convertTriesToList: " + markedTable.isEmpty());
        }
        return markedTable;
    }

    /**
     * Reads the comma-joined lastTries for the current user and course and splits it. A null
     * context or a missing row gives an empty list.
     */
    public List getLastTries(Context context) {
        List words = new ArrayList();
        if (context != null) {
            String userID = AppPreferences.getCurrentUserDb(context).replace(".db", "");
            int courseID = AppUtils.getStoredLanguageId(context);
            ChallengeDatabase database = ChallengeDatabase.getInstance(context);
            String query = "Select lastTries from progress where userID = '" + userID + "' and courseID = " + courseID + "";
            Cursor cursor = database.rawQuery(query);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    words = splitTries(cursor.getString(0));
                }
                cursor.close();
            }
        }

        FirebaseCrashlytics.getInstance().log("Challenge-> getLastTries: isEmpty: " + words.isEmpty());
        return words;
    }

    /**
     * Returns the number of guesses made. At six guesses the result depends on the last one: 6
     * when it equals the last word played, ignoring case, and 0 otherwise. Example: four stored
     * guesses return 4.
     */
    public int getAttemptCount(Context context) {
        List words = getLastTries(context);
        if (words.size() == 6) {
            String lastAttempt = (String) words.get(5);
            String dayWord = getLastWord(context);
            if (lastAttempt.equalsIgnoreCase(dayWord)) {
                return 6;
            }
            return 0;
        }
        return words.size();

    }

    /**
     * Returns the lowercased text of the stored lastWordID. It returns null for a null context, a
     * missing row, an id of 0 or unavailable text.
     */
    public final String getLastWord(Context context) {
        int lastChallengeWordID = 0;
        if (context != null) {
            String userID = AppPreferences.getCurrentUserDb(context).replace(".db", "");
            int courseID = AppUtils.getStoredLanguageId(context);
            ChallengeDatabase database = ChallengeDatabase.getInstance(context);
            String query = "Select lastWordID from progress where userID = '" + userID + "' and courseID = " + courseID + "";
            Cursor cursor = database.rawQuery(query);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    lastChallengeWordID = cursor.getInt(0);
                }
                cursor.close();
            }

            if (lastChallengeWordID != 0) {
                String word = AppUtils.getWordTextIfAvailable(context, courseID, lastChallengeWordID);
                if (word != null) {
                    return word.toLowerCase();
                }
            }
        }
        return null;
    }

    // 0 = empty, 1 = right place, 2 = in the word elsewhere, 3 = not in the word
    public int computeLetterState(String word, ItemGroup itemGroup, int position) {
        // An empty cell returns 0 before any character is read, so partly filled rows are safe to
        // colour.
        if (((LabelItem) itemGroup.getItems().get(position)).getText().isEmpty()) {
            return 0;
        }

        StringBuilder foundWord = new StringBuilder();
        for (int i = 0; i < itemGroup.getItems().size(); i++) {
            foundWord.append(((LabelItem) itemGroup.getItems().get(i)).getText().toLowerCase());
        }
        // The row's letters are lowercased into one string so that they compare directly with the
        // word.
        boolean isEqual = word.toLowerCase().charAt(position) == foundWord.charAt(position);

        if (isEqual) {
            String isEqualLog = foundWord + " " + word + " " + position + " " + foundWord.charAt(position) + " " + "true" + " " + isEqual;
            return 1;
        }

        String equalLog = foundWord + " " + word + " " + position + " " + foundWord.charAt(position);
        int count = 0;
        // count occurrences of this letter in the hidden word
        for (int j = 0; j < word.length(); j++) {
            if (word.charAt(j) == foundWord.charAt(position)) {
                count++;
            }
        }

        String c1Log = "c1: " + count;
        // remove letters which are already placed correct
        for (int i = 0; i < word.length(); i++) {
            if (word.charAt(i) == foundWord.charAt(position) && word.charAt(i) == foundWord.charAt(i)) {
                count--;
            }
        }

        String c2Log = "c2: " + count;
        // remove earlier misplaced occurrences of this letter in the guess
        for (int i = 0; i < position; i++) {
            if (foundWord.charAt(i) == foundWord.charAt(position) && word.charAt(i) != foundWord.charAt(i)) {
                count--;
            }
        }

        String c3Log = "c3: " + count;
        if (count > 0) {
            return 2;
        } else {
            return 3;
        }
    }

    /**
     * Builds six rows, each with one empty LabelItem per character of wordText, with 0 as the
     * second LabelItem argument. Example: a five-letter word gives a six-by-five board.
     */
    public ArrayList createEmptyBoard(String wordText) {
        ArrayList items = new ArrayList();
        for (int i = 0; i < 6; i++) {
            ArrayList letters = new ArrayList();
            for (int j = 0; j < wordText.length(); j++) {
                letters.add(new LabelItem("", 0));
            }
            items.add(new ItemGroup("", letters));
        }
        return items;
    }

    /**
     * Returns the existing holder or creates and stores a new one, so setListener and every
     * callback share the same holder.
     */
    public ListenerHolder obtainListenerHolder() {
        if (this.listenerHolder != null) {
            return this.listenerHolder;
        } else {
            return this.listenerHolder = new ChallengeManager.ListenerHolder();
        }
    }

    /**
     * Returns 0 unless the stored lastDay equals today. In that case it returns the milliseconds
     * from the current true time to 24 hours after today's day start. Example: at 21:00 after the
     * day start, 86,400,000 - 75,600,000 = 10,800,000, or three hours.
     */
    public long getMillisUntilReset(Context context) {
        long result = 0;
        if (context != null) {
            String userID = AppPreferences.getCurrentUserDb(context).replace(".db", "");
            int courseID = AppUtils.getStoredLanguageId(context);
            ChallengeDatabase database = ChallengeDatabase.getInstance(context);
            String query = "Select lastDay from progress where userID = '" + userID + "' and courseID = " + courseID + "";
            Cursor cursor = database.rawQuery(query);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    long currentDay = (long) AppUtils.getCurrentDayNumber();
                    long lastWordDay = (long) cursor.getInt(0);
                    if (lastWordDay == currentDay) {
                        result = AppUtils.getTodayUtcMillis() + 86400000L - AppUtils.getTrueTimeMillis();
                    }
                    String log = lastWordDay + " " + currentDay + " " + AppUtils.getTrueTimeMillis() + " " + result + " " + AppUtils.daysToLocalMillis((int) currentDay);
                }
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Returns the time left until 24 hours after today's day start as two-digit hour and minute
     * strings. Example: 9,000,000 ms gives 2 hours and 150 - 120 = 30 minutes, returned as "02"
     * and "30".
     */
    public String[] getTimeUntilNext() {
        Calendar currentCalendar = AppUtils.getUtcCalendar();
        currentCalendar.setTimeInMillis(AppUtils.getTrueTimeMillis());

        Calendar nextCalendar = AppUtils.getDefaultCalendar();
        nextCalendar.setTimeInMillis(AppUtils.getTodayUtcMillis() + 86400000L);

        long durationMillis = nextCalendar.getTimeInMillis() - currentCalendar.getTimeInMillis();
        long hours = durationMillis / DateUtils.HOUR_IN_MILLIS;
        // The minutes are the total minutes minus whole hours, so they always fall between 0 and
        // 59 for a non-negative duration.
        long minutes = durationMillis / DateUtils.MINUTE_IN_MILLIS - 60 * hours;

        String hoursString = hours < 10 ? ("0" + hours) : String.valueOf(hours);
        String minutesString = minutes < 10 ? ("0" + minutes) : String.valueOf(minutes);
        return new String[]{hoursString, minutesString};
    }

    /**
     * Returns {played, guessed, inRow} for the current user and course, or three zeros when there
     * is no context or no row.
     */
    public int[] getTodayStats(Context context) {
        int[] stats = new int[3];
        if (context != null) {
            String userID = AppPreferences.getCurrentUserDb(context).replace(".db", "");
            int courseID = AppUtils.getStoredLanguageId(context);
            ChallengeDatabase database = ChallengeDatabase.getInstance(context);
            String query = "Select * from progress where userID = '" + userID + "' and courseID = " + courseID + "";
            Cursor cursor = database.rawQuery(query);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    stats[0] = cursor.getInt(cursor.getColumnIndex("played"));
                    stats[1] = cursor.getInt(cursor.getColumnIndex("guessed"));
                    stats[2] = cursor.getInt(cursor.getColumnIndex("inRow"));
                }
                cursor.close();
            }
        }
        return stats;
    }

    /**
     * UI callbacks. onStarted comes from refreshChallenge, onComplete from downloadProgress when
     * refresh is requested, onSaved and onError from the word download and save path. Calls made
     * from saveWords arrive on its background thread.
     */
    public interface ChallengeListener {
        void onStarted();

        void onComplete();

        void onError(String message);

        void onSaved();
    }

    /**
     * A mutable box for the single listener, created through obtainListenerHolder. Replacing
     * listener here redirects all later callbacks.
     */
    public static class ListenerHolder {
        public ChallengeManager.ChallengeListener listener;

        public ListenerHolder() {
        }

    }
}
