/*
 * Opens the bundled course catalogue Courses.db read-only and records how many courses, words and
 * phrases are available. On first start the file is copied from the assets, and the corruption
 * handler copies it again. The connection is opened directly with SQLiteDatabase.openDatabase and
 * not through the helper, so onCreate and onUpgrade have nothing to do. rawQuery goes through
 * isDatabaseReady, which reopens the file after a close.
 */
package app.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.lang.ref.WeakReference;

public class CoursesDatabase extends SQLiteOpenHelper {
    public static CoursesDatabase instance = null;
    public SQLiteDatabase database;
    /**
     * Weak reference to the application context; if it is cleared, openDatabase does nothing and
     * database stays null.
     */
    public WeakReference<Context> contextRef;

    public CoursesDatabase(Context context, String name, Integer dbVersion) {
        super(context, name, null, dbVersion);
        this.contextRef = new WeakReference<>(context.getApplicationContext());
        openDatabase();
    }

    public static synchronized void closeInstance() {

        if (instance != null) {
            instance.close();
            instance = null;
        }
    }

    public static synchronized CoursesDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new CoursesDatabase(context.getApplicationContext(), "Courses.db", 14);
        }
        return instance;
    }

    @Override
    public synchronized void close() {
        // Only the directly opened connection is closed and cleared; a later isDatabaseReady call
        // opens it again.
        if (this.database != null) {
            this.database.close();
            this.database = null;
        }
    }

    public final void openDatabase() {
        try {
            if (contextRef.get() != null) {
                File f = new File(contextRef.get().getDatabasePath("A").getParent() + "/Courses.db");
                // The first start copies the bundled file from the assets.
                if (!AppPreferences.isCoursesDatabaseExists(contextRef.get()) && LearningDatabase.copyAssetToDatabase(contextRef.get(), "Courses.db"))
                    AppPreferences.onCoursesDatabaseReset(contextRef.get());
                // If the asset copy failed and no file exists, database stays null and
                // isDatabaseReady reports false.
                if (f.exists()) {

                    database = SQLiteDatabase.openDatabase(contextRef.get().getDatabasePath("A").getParent() + "/Courses.db", null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY, new DatabaseErrorHandler() {
                        @Override
                        public void onCorruption(SQLiteDatabase dbObj) {
                            // Restore the bundled copy and flag the reset
                            if (LearningDatabase.copyAssetToDatabase(contextRef.get(), "Courses.db")) {
                                AppPreferences.setCoursesDatabaseReset(contextRef.get(), true);
                                AppPreferences.onCoursesDatabaseReset(contextRef.get());
                            }
                        }
                    });
                    // A failed integrity check only skips write-ahead logging; the connection is
                    // still kept and used.
                    if (this.database != null && this.database.isDatabaseIntegrityOk()) {
                        this.database.enableWriteAheadLogging();
                    }
                    // The course data's counts that the offer, the store, the ad page, the search summary and a game's end show.
                    AppPreferences.setAvailableResource(contextRef.get(), "courses", (int) DatabaseUtils.queryNumEntries(database, "Languages"));
                    // The word and phrase counts are read through the WordsDbHelper and
                    // PhrasesDatabase singletons, so those are requested during this open.
                    AppPreferences.setAvailableResource(contextRef.get(), "words", (int) DatabaseUtils.queryNumEntries(WordsDbHelper.getWordsInstance(contextRef.get()).database, "Words"));
                    AppPreferences.setAvailableResource(contextRef.get(), "phrases", (int) DatabaseUtils.queryNumEntries(PhrasesDatabase.getInstance(contextRef.get()).database, "Phrases"));
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Returns true only if an open connection exists after at most one reopen attempt.
     */
    public final boolean isDatabaseReady() {
        if (this.database == null || !this.database.isOpen()) {
            openDatabase();
        }
        if (this.database == null || !this.database.isOpen()) {
            return false;
        }
        return true;
    }

    @Override
    public void onCreate(SQLiteDatabase sQLiteDatabase) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase sQLiteDatabase, int oldVersion, int newVersion) {
    }

    public Cursor rawQuery(String query) {
        if (isDatabaseReady()) {
            try {
                // The caller must close the returned cursor; null means the file could not be
                // opened or the query failed.
                return this.database.rawQuery(query, null);
            } catch (SQLiteException e) {
                AppUtils.logException(e);
                return null;
            }
        }
        return null;
    }
}
