/*
 * Holds one shared SQLite helper for Challenge.db, schema version 2, with a words table and a
 * progress table. The constructor opens the writable database at once, so SQLiteOpenHelper runs
 * onCreate or onUpgrade before any wrapper is used. Each wrapper first checks isDatabaseOpen. It
 * returns a default (0, false or null) when the connection is closed or the call fails, and
 * reports the error to Crashlytics or AppUtils.logException.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.norvotix.utils.AppUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class ChallengeDatabase extends SQLiteOpenHelper {
    public static ChallengeDatabase instance = null;

    public SQLiteDatabase database;

    public ChallengeDatabase(Context context) {
        super(context.getApplicationContext(), "Challenge.db", null, 2);
        // Runs onCreate on a fresh file and onUpgrade when the stored version is 1; an exception
        // rethrown by a create method leaves this constructor.
        database = this.getWritableDatabase();
    }

    /**
     * Synchronized like the other getInstance methods, so concurrent first calls share one helper.
     */
    public static synchronized ChallengeDatabase getInstance(Context context) {
        if (instance == null)
            instance = new ChallengeDatabase(context.getApplicationContext());
        return instance;
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        if (isDatabaseOpen()) {
            try {
                // Returns the number of rows changed; 0 also covers a closed connection or a
                // recorded error.
                return database.update(table, values, whereClause, whereArgs);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        return 0;
    }

    public boolean executeStatement(String sql) {
        if (isDatabaseOpen()) {
            try {
                database.execSQL(sql);
                return true;
            } catch (Exception e) {
                AppUtils.logException(e);
            }
        }
        return false;
    }

    /**
     * Unlike executeStatement, only SQLiteException is caught, so other runtime exceptions reach
     * the caller.
     */
    public void executeSilently(String sql) {
        if (isDatabaseOpen()) {
            try {
                database.execSQL(sql);
            } catch (SQLiteException e) {
                AppUtils.logException(e);
            }
        }
    }

    @Override
    public synchronized void close() {
        // The static instance stays set after close, so getInstance keeps returning this helper
        // and every wrapper then returns its default.
        if (database != null) {
            database.close();
            database = null;
        }
    }

    /**
     * The caller owns the returned cursor and must close it; null means a closed connection or an
     * SQL error.
     */
    public Cursor rawQuery(String sql) {
        if (isDatabaseOpen()) {
            try {
                return database.rawQuery(sql, null);
            } catch (SQLiteException e) {
                AppUtils.logException(e);
                return null;
            }
        }
        return null;
    }

    public final void createProgressTable(SQLiteDatabase newDatabase) {
        if (newDatabase != null && newDatabase.isOpen()) {
            try {
                newDatabase.execSQL("CREATE TABLE IF NOT EXISTS progress " +
                        "( userID TEXT NOT NULL, " +
                        "courseID INTEGER DEFAULT (0), " +
                        "played INTEGER DEFAULT (0), " +
                        "guessed INTEGER DEFAULT (0), " +
                        "inRow INTEGER DEFAULT (0), " +
                        "lastDay INTEGER DEFAULT (0), " +
                        "lastWordID INTEGER DEFAULT (0), " +
                        "lastTries TEXT NOT NULL, " +
                        "try1 INTEGER DEFAULT (0), " +
                        "try2 INTEGER DEFAULT (0), " +
                        "try3 INTEGER DEFAULT (0), " +
                        "try4 INTEGER DEFAULT (0), " +
                        "try5 INTEGER DEFAULT (0), " +
                        "try6 INTEGER DEFAULT (0), " +
                        "sync INTEGER DEFAULT (0));");
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                // Rethrown so the exception leaves onCreate or onUpgrade and SQLiteOpenHelper
                // rolls back the transaction it runs them in.
                throw e;
            }
        }
    }

    public final void createWordsTable(SQLiteDatabase newDatabase) {
        if (newDatabase != null && newDatabase.isOpen()) {
            try {
                newDatabase.execSQL("CREATE TABLE IF NOT EXISTS words " +
                        "( courseID INTEGER DEFAULT (0), " +
                        "challengeID INTEGER DEFAULT (0), " +
                        "day INTEGER DEFAULT (0), " +
                        "wordID INTEGER DEFAULT (0))");
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                throw e;
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

        createWordsTable(sqLiteDatabase);
        createProgressTable(sqLiteDatabase);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Only a version 1 file needs the tables; IF NOT EXISTS keeps the statements harmless when
        // a table is already there.
        if (oldVersion == 1) {
            createWordsTable(sqLiteDatabase);
            createProgressTable(sqLiteDatabase);
        }
    }

    public final boolean isDatabaseOpen() {
        if (database != null && database.isOpen())
            return true;
        return false;
    }

    public void insertRow(String table, String nullColumnHack, ContentValues values) {
        if (isDatabaseOpen()) {
            try {
                // The row id returned by insert is discarded, so callers cannot tell success from
                // failure.
                database.insert(table, nullColumnHack, values);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }
}
