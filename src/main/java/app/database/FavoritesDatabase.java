/*
 * Keeps Favorites.db, version 1, with a fixed favorites table made in onCreate and further item
 * tables whose names the caller chooses at run time. The constructor opens the writable
 * connection, and getInstance keeps one shared helper built on the application context. The
 * insert, update, delete and query wrappers check that the connection is open and record failures
 * instead of throwing. The table helpers dropTable, tableExists and createTableIfMissing use the
 * connection directly.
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

public class FavoritesDatabase extends SQLiteOpenHelper {
    public static FavoritesDatabase instance = null;
    public SQLiteDatabase database;

    public FavoritesDatabase(Context context) {
        super(context.getApplicationContext(), "Favorites.db", null, 1);
        // Opening here runs onCreate on a fresh file, so the favorites table exists before any
        // wrapper call.
        database = this.getWritableDatabase();
    }

    public static FavoritesDatabase getInstance(Context context) {
        if (instance == null)
            instance = new FavoritesDatabase(context.getApplicationContext());
        return instance;
    }

    public void insertRow(String table, String nullColumnHack, ContentValues initialValues) {
        if (isDatabaseOpen()) {
            try {
                database.insert(table, nullColumnHack, initialValues);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Has no open check and no try, so the connection must be open and the table must exist, or
     * the error reaches the caller.
     */
    public void dropTable(String tableName) {
        if (tableName != null) {
            database.execSQL("DROP table " + tableName);
        }
    }

    public boolean tableExists(String tableName) {
        boolean exists = false;
        if (tableName != null) {
            // The name is bound as a parameter, so it is matched exactly against sqlite_master.
            Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[]{tableName});
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    exists = true;
                }
                cursor.close();
            }
        }

        return exists;
    }

    /**
     * Creates the item table under the given name only when sqlite_master has no table of that
     * name; like tableExists, it needs an open connection.
     */
    public void createTableIfMissing(String TableName) {
        if (TableName != null) {
            Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[]{TableName});
            if (cursor != null) {
                if (cursor.getCount() <= 0)
                    createItemsTable(database, TableName);
                cursor.close();
            }
        }
    }

    public int updateRows(String table, ContentValues values, String whereClause, String[] whereArgs) {
        if (isDatabaseOpen()) {
            try {
                // Returns the count of rows changed; 0 also covers a closed connection or a
                // recorded error.
                return database.update(table, values, whereClause, whereArgs);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        return 0;
    }

    public final boolean isDatabaseOpen() {
        if (database != null && database.isOpen())
            return true;
        return false;
    }

    @Override
    public synchronized void close() {
        // getInstance keeps returning this helper after close, and the checked wrappers then do
        // nothing.
        if (database != null) {
            database.close();
            database = null;
        }
    }

    public void deleteRows(String table, String whereClause, String[] whereArgs) {
        if (isDatabaseOpen()) {
            try {
                // The number of deleted rows is discarded.
                database.delete(table, whereClause, whereArgs);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Gives the same answer as isDatabaseOpen.
     */
    public boolean isOpen() {
        if (database == null || !database.isOpen())
            return false;
        return true;
    }

    public Cursor rawQuery(String sql) {
        if (isDatabaseOpen()) {
            try {
                // The caller owns and must close the cursor; null means a closed connection or an
                // SQL error.
                return database.rawQuery(sql, null);
            } catch (SQLiteException e) {
                AppUtils.logException(e);
                return null;
            }
        }

        return null;
    }

    /**
     * Every item table gets the same columns; name is placed into the SQL text as given.
     */
    public final void createItemsTable(SQLiteDatabase newDatabase, String name) {
        if (newDatabase != null && newDatabase.isOpen()) {
            try {
                newDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + name + " ( itemID INTEGER DEFAULT (0), " +
                        "parentID INTEGER DEFAULT (0), " +
                        "courseID INTEGER DEFAULT (0), " +
                        "typeID INTEGER DEFAULT (0), " +
                        "name TEXT NOT NULL, " +
                        "orderID INTEGER DEFAULT (0), " +
                        "answered INTEGER DEFAULT (0), " +
                        "lastAnswer INTEGER DEFAULT (0), " +
                        "cycle INTEGER DEFAULT (0), " +
                        "timestamp INTEGER DEFAULT (0), " +
                        "sync INTEGER DEFAULT (0))");
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    public final void createFavoritesTable(SQLiteDatabase newDatabase) {
        if (newDatabase != null && newDatabase.isOpen()) {
            try {
                newDatabase.execSQL("CREATE TABLE IF NOT EXISTS favorites ( uid TEXT NOT NULL, " +
                        "course INTEGER DEFAULT (0), " +
                        "fid TEXT NOT NULL, " +
                        "orderID INTEGER DEFAULT (0), " +
                        "type INTEGER DEFAULT (0))");
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        createFavoritesTable(sqLiteDatabase);
    }

    /**
     * Nothing to migrate at version 1.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }
}
