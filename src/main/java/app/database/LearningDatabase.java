/*
 * Wraps one SQLite file: either a per-user progress file managed through SQLiteOpenHelper, or one
 * of the two bundled word and phrase files, which are copied from the assets and opened directly.
 * The constructor opens the file at once. Each data helper first calls ensureOpen, which reopens
 * the file through openDatabase when the handle is null or closed, and logs errors instead of
 * throwing. When the bundled file reports corruption, onDatabaseOpened closes it and recopies the
 * asset on a background thread. onAssetCopied then resets the group preferences and either starts
 * a download or rebuilds the group tables and posts a DashboardEvent.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.FileDownloaderUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.file.Files;

import app.model.dashboard.DashboardEvent;
import logging.Logger;
import org.greenrobot.eventbus.EventBus;

/**
 * Abstract, so each file is reached through a subclass; the fields are public and the sync
 * callbacks read contextRef from them.
 */
public abstract class LearningDatabase extends SQLiteOpenHelper {
    /**
     * Set while a recopy of the bundled file is running, so a second corruption report does not
     * start another copy; onAssetCopied clears it whether or not the copy succeeded.
     */
    public boolean syncing = false;
    /**
     * Null until openDatabase succeeds, again after close, and for a bundled file that is still
     * missing on disk.
     */
    public SQLiteDatabase database;
    /**
     * Holds the application context weakly; openDatabase does nothing once it has been cleared.
     */
    public WeakReference<Context> contextRef;
    public String fileName;
    /**
     * Name of the current user's database from AppPreferences, reread on each openDatabase;
     * onCreate builds tables only when the file name matches it.
     */
    public String ownerName;

    /**
     * Column list shared by progressWords and progressPhrases so both tables keep the same shape;
     * changed is the only column with no default, so inserts must supply it.
     */
    public static String progressColumns =
            "id integer primary key autoincrement, " +
            "languageID INTEGER DEFAULT (0), " +
            "p_WP_ID INTEGER DEFAULT (0), " +
            "gamesPlayedStatus INTEGER DEFAULT (0), " +
            "gamesBestAnswerStatus INTEGER DEFAULT (0), " +
            "gamesLastAnswerStatus INTEGER DEFAULT (0), " +
            "iterationsPlayedStatus INTEGER DEFAULT (0), " +
            "iterationsBestAnswerStatus INTEGER DEFAULT (0), " +
            "iterationsLastAnswerStatus INTEGER DEFAULT (0), " +
            "sessionDayStamp INTEGER DEFAULT (0), " +
            "sessionIterationsPlayedStatus INTEGER DEFAULT (0), " +
            "sessionOptions INTEGER DEFAULT (0), " +
            "activityState INTEGER DEFAULT (0), " +
            "activityCorrectAnswerDate NUMERIC DEFAULT (0), " +
            "activityCycle INTEGER DEFAULT (0), " +
            "activityExpiration NUMERIC DEFAULT (0), " +
            "answers INTEGER DEFAULT (0), " +
            "correctness INTEGER DEFAULT (0), " +
            "views INTEGER DEFAULT (0), " +
            "learnedDay NUMERIC DEFAULT (0), " +
            "isKnow INTEGER DEFAULT (0), " +
            "knowEd NUMERIC DEFAULT (0), " +
            "changed BOOL NOT NULL, " +
            "timestamp INTEGER DEFAULT (0)";

    public static final String WORDS_TABLE_SQL = "CREATE TABLE IF NOT EXISTS progressWords (" + progressColumns + ")";

    public static final String PHRASES_TABLE_SQL = "CREATE TABLE IF NOT EXISTS progressPhrases ( " + progressColumns + ")";

    /**
     * Opening here sets ownerName before getWritableDatabase can trigger onCreate, which depends
     * on it.
     */
    public LearningDatabase(Context context, String dbNameFile, Integer dbVersion) {
        super(context.getApplicationContext(), dbNameFile, null, dbVersion);
        this.contextRef = new WeakReference(context.getApplicationContext());
        this.fileName = dbNameFile;
        openDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The match ignores case; a helper for any other file gets no tables here, and a null db
        // is skipped.
        if (db != null && getDatabaseName().equalsIgnoreCase(ownerName)) {
            Logger.getInstance().info("fmker", getDatabaseName() + " != null");
            db.execSQL("CREATE TABLE IF NOT EXISTS earnings ( id integer primary key autoincrement, courseID integer, appID integer, bees integer);");
            db.execSQL("CREATE TABLE IF NOT EXISTS hints ( id integer primary key autoincrement, easyHints integer, smartHints integer, crownHints integer);");
            db.execSQL(WORDS_TABLE_SQL);
            db.execSQL(PHRASES_TABLE_SQL);

            db.execSQL("CREATE TABLE IF NOT EXISTS Courses (LanguageID integer NOT NULL);");
            // LevelsState is created only in the file named languages_user_data.db, which must
            // also match ownerName to reach this line.
            if (getDatabaseName().equals("languages_user_data.db")) {
                db.execSQL("CREATE TABLE IF NOT EXISTS LevelsState (LanguageID integer NOT NULL, AppID integer NOT NULL, GroupID integer NOT NULL, LevelID integer NOT NULL, State integer NOT NULL);");
            }

            db.execSQL("CREATE TABLE IF NOT EXISTS Notifications (id integer DEFAULT (0), language integer DEFAULT (0), app integer DEFAULT (0), time NUMERIC DEFAULT (0), whenShow NUMERIC DEFAULT (0), readed integer DEFAULT (0), title TEXT NOT NULL, message TEXT NOT NULL, additionalData TEXT NOT NULL);");
            db.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS alphabetWrongExceptions USING fts3 (id INTEGER primary key autoincrement, ExcWordID integer, ExcSubtopicID integer);");
            db.execSQL("CREATE TABLE IF NOT EXISTS progressAbc (id INTEGER primary key autoincrement, languageID integer, TopicID integer, SubtopicID integer, GameID integer, GameType integer, Progress decimal, DataTime integer, changed integer default(0));");
            db.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS alphabetWordsState USING fts3 (id INTEGER primary key autoincrement, languageID integer, TopicID integer, SubtopicID integer, GameType integer, FormulaID integer, WordID integer, Correct integer, Wrong integer, LastType boolean);");
            db.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS alphabetWrongExceptions USING fts3 (id INTEGER primary key autoincrement, languageID integer, ExcWordID integer, ExcSubtopicID integer);");
            db.execSQL("CREATE TABLE IF NOT EXISTS OldPhrases ( id INTEGER primary key autoincrement, courseID INTEGER DEFAULT (0), lastTimestamp NUMERIC DEFAULT (0), status INTEGER DEFAULT (0));");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Attaches a file from the app's database directory under its bare name, e.g. "stats" reads
     * databases/stats.db and is attached as stats; a missing file is skipped silently and a
     * failing execute is only logged.
     */
    public void attachDatabase(Context context, String databaseName) {
        boolean exists = false;
        String pathToFile = context.getApplicationContext().getDatabasePath(databaseName + ".db").toString();
        File file = new File(pathToFile);
        if (file.exists()) {
            exists = true;
        }
        if (exists) {
            String query = "ATTACH '" + pathToFile + "' AS " + databaseName + "";
            execute(query);
        }
    }

    /**
     * Mirrors attachDatabase: detaches the alias only while the matching .db file still exists on
     * disk.
     */
    public void detachDatabase(Context context, String databaseName) {
        boolean exists = false;
        String pathToFile = context.getApplicationContext().getDatabasePath(databaseName + ".db").toString();
        File file = new File(pathToFile);
        if (file.exists()) {
            exists = true;
        }
        if (exists) {
            String query = "DETACH DATABASE " + databaseName;
            execute(query);
        }
    }

    /**
     * The copy runs on a new thread, so callback is invoked off the calling thread.
     */
    public static void copyAssetInBackground(final Context context, final String path, final ResultCallback callback) {
        new Thread( () -> copyAssetAndNotify(callback, context, path)).start();
    }

    public boolean isReady() {
        return database != null && database.isOpen();
    }

    /**
     * Called by the constructor and by ensureOpen; any exception is logged and leaves database
     * unchanged.
     */
    public final void openDatabase() {
        if (contextRef.get() != null) {
            ownerName = AppPreferences.getCurrentUserDb(contextRef.get());
            try {
                // The bundled word and phrase files are opened directly from the database
                // directory, bypassing SQLiteOpenHelper; database stays null when the file is missing.
                if (fileName.equals("FEL_Words.db") || fileName.equals("FEL_Phrases.db")) {
                    // The parent of the path for the dummy name "A" is the app's database
                    // directory.
                    File file = new File(contextRef.get().getDatabasePath("A").getParent() + "/" + fileName);
                    Context context = contextRef.get();
                    boolean words = fileName.equals("FEL_Words.db");
                    // The first start copies the bundled file from the assets.
                    if (!(words ? AppPreferences.isWordsDatabaseExists(context) : AppPreferences.isPhrasesDatabaseExists(context)) && copyAssetToDatabase(context, fileName)) {
                        // The exists flag and version are stored only after a successful copy, so
                        // a failed copy is tried again on the next open.
                        if (words) { AppPreferences.setWordsDatabaseExists(context, true); AppPreferences.setWordsDatabaseVersion(context); }
                        else { AppPreferences.setPhrasesDatabaseExists(context, true); AppPreferences.setPhrasesDatabaseVersion(context); }
                    }
                    if (file.exists()) {
                        // The flags hold NO_LOCALIZED_COLLATORS without OPEN_READONLY, so the file
                        // opens read-write; the lambda is passed as the DatabaseErrorHandler.
                        database = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS, db -> onDatabaseOpened(db));
                    }
                } else {
                    // For other files SQLiteOpenHelper creates the file on first use and calls
                    // onCreate.
                    database = getWritableDatabase();
                }
            } catch (Exception e) {
                Logger.getInstance().logException(e);
            }
        }
    }

    // Used as the corruption handler of the bundled database: copies it again from the assets.
    public final void onDatabaseOpened(SQLiteDatabase db) {
        // Closing the helper also nulls database, so later helper calls reopen the file through
        // ensureOpen; the handle passed in is closed separately if it is still open.
        if (!syncing) {
            syncing = true;
            close();
            if (db != null && db.isOpen()) {
                db.close();
            }
            // onAssetCopied runs on the copy thread once the copy ends.
            copyAssetInBackground(contextRef.get(), fileName, (success) -> onAssetCopied(success));
        }
    }

    /**
     * The callback is invoked on every path, with the copy result.
     */
    public static void copyAssetAndNotify(ResultCallback callback, Context context, String fileName) {
        boolean success = copyAssetToDatabase(context, fileName);
        callback.onResult(success);
    }

    /**
     * Overwrites any file of the same name in the database directory, because
     * Files.newOutputStream truncates by default, and copies in 32 KB chunks; returns true only
     * when every byte was written and both streams closed, and a missing asset is logged and gives
     * false.
     */
    public static boolean copyAssetToDatabase(Context context, String fileName) {
        AssetManager assetManager = context.getAssets();
        InputStream in = null;
        OutputStream out = null;
        boolean success = false;

        byte[] buffer = new byte[32768];

        try {
            in = assetManager.open(fileName);
            String destPath = context.getDatabasePath("A").getParent();
            AppUtils.createDirectory(destPath);
            out = Files.newOutputStream(new File(destPath, fileName).toPath());

            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }

            success = true;
        } catch (Exception e) {
            Logger.getInstance().logException(e);
        } finally {
            // A stream that fails to close counts as a failed copy.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                    success = false;
                }
            }

            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                    success = false;
                }
            }
        }

        return success;
    }

    /**
     * On failure only syncing is cleared, and database stays null until a later ensureOpen tries
     * again.
     */
    public final void onAssetCopied(boolean success) {
        syncing = false;
        if (success) {
            if (fileName.equals("FEL_Words.db")) {
                // Both group preferences go to -1 before the tables are rebuilt from the fresh
                // copy.
                AppPreferences.setCourseLanguageGroupsForWords(contextRef.get(), -1);
                AppPreferences.setNativeLanguageGroupsForWords(contextRef.get(), -1);

                // When downloadMissingDbs returns false, the group tables are rebuilt and the
                // event is posted here with false; otherwise WordsSyncCallback does both with true
                // when the download finishes. Type 2 and event 2 go with words, 3 with phrases.
                if (!FileDownloaderUtil.getInstance(contextRef.get(), false).downloadMissingDbs(2, new WordsSyncCallback(this))) {
                    AppUtils.rebuildGroupTablesAlternate(contextRef.get(), false);
                    EventBus.getDefault().post(new DashboardEvent(2, 101));
                }
            } else {
                AppPreferences.setCourseLanguageGroupsForPhrases(contextRef.get(), -1);
                AppPreferences.setNativeLanguageGroupsForPhrases(contextRef.get(), -1);
                if (!FileDownloaderUtil.getInstance(contextRef.get(), false).downloadMissingDbs(3, new PhrasesSyncCallback(this))) {
                    AppUtils.rebuildGroupTables(contextRef.get(), false);
                    EventBus.getDefault().post(new DashboardEvent(3, 101));
                }
            }
        }
    }

    /**
     * Returns false when insert reports -1 or throws; the exception is logged through AppUtils.
     */
    public boolean insertRow(String table, String nullColumnHack, ContentValues values) {
        if (!ensureOpen()) {
            return false;
        }
        try {
            return database.insert(table, nullColumnHack, values) != -1;
        } catch (Exception e) {
            AppUtils.logDatabaseException(e);

            return false;
        }
    }

    /**
     * Returns the number of rows changed, or 0 on error, so a 0 does not tell a failure from a
     * where clause that matched nothing.
     */
    public int updateRows(String table, ContentValues values, String whereClause, String[] whereArgs) {
        if (!ensureOpen()) {
            return 0;
        }
        try {
            return database.update(table, values, whereClause, whereArgs);
        } catch (Exception e) {
            AppUtils.logDatabaseException(e);

            return 0;
        }
    }

    /**
     * Updates first and inserts only when no row matched; the where clause is not applied to the
     * insert, so values must carry the key columns. The two steps are not wrapped in a
     * transaction.
     */
    public void upsertRow(String table, ContentValues values, String whereClause, String[] whereArgs) {
        if (!ensureOpen()) {
            return;
        }
        try {
            int rows = database.update(table, values, whereClause, whereArgs);

            if (rows == 0) {
                database.insert(table, null, values);
            }
        } catch (Exception e) {
            AppUtils.logDatabaseException(e);
        }
    }

    /**
     * Errors are logged and the count of deleted rows is discarded.
     */
    public void deleteRows(String table, String whereClause, String[] whereArgs) {
        if (!ensureOpen()) {
            return;
        }
        try {
            database.delete(table, whereClause, whereArgs);
        } catch (Exception e) {
            AppUtils.logDatabaseException(e);
        }
    }

    /**
     * Returns true only when execSQL completed; attachDatabase and detachDatabase run their
     * statements through here.
     */
    public boolean execute(String sql) {
        if (!ensureOpen()) {
            return false;
        }
        try {
            database.execSQL(sql);

            return true;
        } catch (Exception e) {
            AppUtils.logDatabaseException(e);

            return false;
        }
    }

    /**
     * The caller must close the returned cursor; null means the query failed.
     */
    public Cursor query(String query) {
        if (!ensureOpen()) {
            return null;
        }
        try {
            return database.rawQuery(query, null);
        } catch (Exception e) {
            AppUtils.logDatabaseException(e);

            return null;
        }
    }

    /**
     * Reopens when the handle is null or closed; reopening also rereads ownerName.
     */
    public final boolean ensureOpen() {
        if (database == null || (database != null && !database.isOpen())) {
            Logger.getInstance().info("lremkvlekrve", ownerName + " is closed!!! We reopen it");
            openDatabase();
        }

        return true;
    }

    /**
     * Synchronized, and it nulls the field, so isReady turns false and the next helper call
     * reopens the file.
     */
    @Override
    public synchronized void close() {
        if (database != null) {
            database.close();
            database = null;
        }
    }

    /**
     * Receives the result of copyAssetToDatabase, on the copying thread when started by
     * copyAssetInBackground.
     */
    public interface ResultCallback {
        void onResult(boolean success);
    }
}
