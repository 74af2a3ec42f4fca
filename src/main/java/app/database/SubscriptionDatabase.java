/*
 * Keeps subscription records in Subscriptions_1.db, in a table whose name comes from
 * AppUtils.getBackupDbName and is held in the static subscriptionsTable. getInstance and
 * createInstance set that name before building the helper, because both the constructor and
 * onCreate read it. The constructor opens the file writable and creates the table if sqlite_master
 * does not list it. The query, insert, update and delete helpers check isReady and log database
 * errors instead of throwing.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.norvotix.utils.AppUtils;

import logging.Logger;

public class SubscriptionDatabase extends SQLiteOpenHelper {
    /**
     * Shared instance; getInstance builds it only once, while createInstance replaces it on every
     * call.
     */
    public static SubscriptionDatabase instance;
    public SQLiteDatabase database;
    /**
     * Holds b_languages_user_data until getInstance or createInstance overwrite it.
     */
    public static String subscriptionsTable = "b_languages_user_data";

    public static SubscriptionDatabase getInstance(Context context) {
        if (instance == null) {
            subscriptionsTable = AppUtils.getBackupDbName(context.getApplicationContext());
            instance = new SubscriptionDatabase(context.getApplicationContext());
        }
        return instance;
    }
    /**
     * Builds a new helper with a freshly read table name on every call, unlike getInstance.
     */
    public static SubscriptionDatabase createInstance(Context context) {
        subscriptionsTable = AppUtils.getBackupDbName(context.getApplicationContext());
        instance = new SubscriptionDatabase(context.getApplicationContext());
        return instance;
    }

    public SubscriptionDatabase(Context context) {
        super(context.getApplicationContext(), "Subscriptions_1.db", null, 1);
        database = getWritableDatabase();
        // Needed because onCreate runs only for a new file, and an existing file may lack the
        // table for the current name.
        Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='" + subscriptionsTable + "'", null);
        if (cursor != null) {
            boolean exists = false;
            if (cursor.getCount() > 0) {
                exists = true;
            }

            if (!exists) {
                createTable(database, subscriptionsTable);
            }
            cursor.close();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The default table is always created, and the current one too when its name differs,
        // ignoring case.
        createTable(db, "b_languages_user_data");
        if (!subscriptionsTable.equalsIgnoreCase("b_languages_user_data")) {
            createTable(db, subscriptionsTable);
        }
    }

    /**
     * IF NOT EXISTS makes a repeat call for an existing table do nothing; a null or closed db is
     * skipped and SQL errors are logged.
     */
    public final void createTable(SQLiteDatabase db, String tableName) {
        if (db != null && db.isOpen()) {
            try {
                db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " (" +
                        "courseId integer NOT NULL, " +
                        "productId TEXT NOT NULL, " +
                        "platform integer DEFAULT (0), " +
                        "access integer NOT NULL, " +
                        "period integer DEFAULT (0), " +
                        "productDetails TEXT NOT NULL, " +
                        "renew NUMERIC DEFAULT (0), " +
                        "autoResume NUMERIC DEFAULT (0), " +
                        "state  NUMERIC DEFAULT (0), " +
                        "uploaded NUMERIC DEFAULT (0)" + ");");
            } catch (Exception e) {
                Logger.getInstance().logException(e);
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrades only log the two versions; the schema is left unchanged.
        Logger.getInstance().error("onUpgrade: oldVersion " + oldVersion + ", newVersion " + newVersion);
    }

    /**
     * Catches only SQLiteException, unlike the other helpers; the caller must close the returned
     * cursor.
     */
    public Cursor query(String query) {
        if (!isReady()) {
            return null;
        }
        try {
            return database.rawQuery(query, null);
        } catch (SQLiteException e) {
            AppUtils.logDatabaseException(e);

            return null;
        }
    }

    public final boolean isReady() {
        return database != null && database.isOpen();
    }

    /**
     * Returns nothing, so a failed insert shows only in the log.
     */
    public void insertRow(String table, String nullColumnHack, ContentValues values) {
        if (!isReady()) {
            return;
        }
        try {
            database.insert(table, nullColumnHack, values);
        } catch (Exception e) {
            AppUtils.logDatabaseException(e);
        }
    }

    /**
     * Returns the rows changed, which is 0 both when nothing matched and on error.
     */
    public int updateRows(String table, ContentValues values, String whereClause, String[] whereArgs) {
        if (!isReady()) {
            return 0;
        }
        try {
            return database.update(table, values, whereClause, whereArgs);
        } catch (Exception e) {
            AppUtils.logDatabaseException(e);

            return 0;
        }
    }

    public void deleteRows(String table, String whereClause, String[] whereArgs) {
        if (!isReady()) {
            return;
        }
        try {
            database.delete(table, whereClause, whereArgs);
        } catch (Exception e) {
            AppUtils.logDatabaseException(e);
        }
    }

    /**
     * Nulls the field, so isReady is false afterwards; this class has no path that reopens it.
     */
    @Override
    public synchronized void close() {
        if (database != null) {
            database.close();
            database = null;
        }
    }
}
