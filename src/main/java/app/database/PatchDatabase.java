/*
 * Keeps a small local SQLite store of version numbers: one per language for the alphabet, words
 * and phrases data and audio, and one per level for audio and images. One shared helper comes from
 * getInstance. Its constructor opens the writable connection at once, which makes the framework
 * run onCreate and build all seven tables on first use. Getters build a SELECT through query() and
 * fall back to -1 when the store is closed or no row matches. Setters update by key and insert
 * only when no row changed. The int type codes 1, 2 and 3 pick the table, and getLevelColumn maps
 * levels 1 to 10 to column names.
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

public class PatchDatabase extends SQLiteOpenHelper {

    /**
     * Shared helper handed out by getInstance; releaseInstance closes it and sets it back to null,
     * so the next getInstance builds a fresh one.
     */
    public static PatchDatabase instance;
    /**
     * Connection opened once in the constructor and used by every query and write; close() sets it
     * to null, after which isReady is false.
     */
    public SQLiteDatabase database;

    public PatchDatabase(Context context) {
        // The file is Patch.db at schema version 1 with the default cursor factory; passing the
        // application context keeps the helper from holding on to the caller's own context.
        super(context.getApplicationContext(), "Patch.db", null, 1);
        // Opening here rather than on first use makes SQLiteOpenHelper run onCreate when the file
        // does not yet exist, so the tables are present before any getter or setter runs.
        database = getWritableDatabase();
        // Write-ahead logging lets readers proceed while a write is in progress on this database.
        database.enableWriteAheadLogging();
    }

    public static synchronized void releaseInstance() {
        if (instance != null) {
            // This calls the class's own close() override, which closes the connection; nulling
            // the field afterwards means a later getInstance opens a new one.
            instance.close();
            instance = null;
        }
    }

    /**
     * Like the other helpers this getter is synchronized, so two threads arriving together
     * share one instance.
     */
    public static synchronized PatchDatabase getInstance(Context context) {
        if(instance == null){
            // The application context is taken again here, so whatever context the first caller
            // passes, the shared helper keeps only the application one.
            instance = new PatchDatabase(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * QUERY database.
     */
    public Cursor query(String query) {
        // Returns null in two cases: a closed or missing connection, and an SQLite error, which is
        // logged; callers must check for null and close any cursor they receive.
        try {
            if (isReady()) {
                return database.rawQuery(query, null);
            }
        } catch (SQLiteException e) {
            Logger.getInstance().logException(e);
        }
        return null;
    }

    /**
     * PATCH DATABASE METHODS
     */

    //Return Alphabet audio version for specific language
    public int getAlphabetAudioVersion(int languageId) {
        // -1 stands for no recorded version: it is returned when the store is not open, the query
        // fails, or no row has this language.
        int patchVersion = -1;
        if (isReady()) {
            // For languageId 5 this runs Select Version From Alphabet_Patch_Audio Where LanguageID
            // = 5 and reads column 0 of the first row only.
            Cursor crs = query("Select Version From Alphabet_Patch_Audio Where LanguageID = " + languageId);
            if (crs != null) {
                if (crs.getCount() > 0) {
                    crs.moveToFirst();
                    patchVersion = crs.getInt(0);
                }
                // The cursor is closed on both the found and the not-found paths.
                crs.close();
            }
        }
        return patchVersion;
    }

    //Used for Alphabet (1), Words (2) and Phrases (3)
    public int getDatabaseVersion(int dbType, int languageId) {
        // Same -1 fallback as getAlphabetAudioVersion.
        int patchVersion = -1;
        if (isReady()) {
            String table = "";
            // Type 1 picks the alphabet table, 2 words and 3 phrases; each table holds one Version
            // per language.
            switch (dbType) {
                case 1:
                    table = "Alphabet_Patch_Database";
                    break;
                case 2:
                    table = "Words_Patch_Database";
                    break;
                case 3:
                    table = "Phrases_Patch_Database";
                    break;
                default:
                    table = "";
                    break;
            }
            Cursor crs = query("Select Version From " + table + " Where LanguageID = " + languageId);
            if (crs != null) {
                if (crs.getCount() > 0) {
                    crs.moveToFirst();
                    patchVersion = crs.getInt(0);
                }
                crs.close();
            }
        }
        return patchVersion;
    }

    //Used for Words (2) and Phrases (3)
    public int getAudioVersion(int databaseType, int languageId, int level) {
        int patchVersion = -1;
        if (isReady()) {
            String table = "";
            switch (databaseType) {
                case 2:
                    table = "Words_Patch_Audio";
                    break;
                case 3:
                    table = "Phrases_Patch_Audio";
                    break;
                default:
                    table = "";
                    break;
            }
            String column = getLevelColumn(level);
            // Each level has its own column, so type 2 with level 4 reads level_4 from
            // Words_Patch_Audio for the given language.
            Cursor crs = query("Select " + column + " From " + table + " Where LanguageID = " + languageId);
            if (crs != null) {
                if (crs.getCount() > 0) {
                    crs.moveToFirst();
                    // A row that exists but whose level was never written yields 0 from the column
                    // default, not -1; -1 means the language has no row at all.
                    patchVersion = crs.getInt(0);
                }
                crs.close();
            }
        }
        return patchVersion;
    }

    public int getImageVersion(int appId, int level) {
        int patchVersion = -1;
        if (isReady()) {
            String column = getLevelColumn(level);
            // Images are keyed by AppID rather than by language; for appId 7 and level 2 this
            // reads level_2 of the first row with AppID = 7.
            Cursor crs = query("Select " + column + " From Patch_Image Where AppID = " + appId);
            if (crs != null) {
                if (crs.getCount() > 0) {
                    crs.moveToFirst();
                    patchVersion = crs.getInt(0);
                }
                crs.close();
            }
        }
        return patchVersion;
    }

    public void setAlphabetVersion(int languageId, int version) {
        if (isReady()) {
            ContentValues cv = new ContentValues();
            cv.put("Version", version);
            // update returns how many rows matched; the language id is bound as a string argument
            // in the where clause.
            int update = database.update("Alphabet_Patch_Audio", cv, "LanguageID = ? ", new String[]{String.valueOf(languageId)});
            // Zero means no row exists for this language yet. The tables declare no key on
            // LanguageID, so the code checks by updating first rather than relying on a conflict
            // clause.
            if (update == 0) {
                // LanguageID is added only for the insert, because the update selects the row by
                // it and does not need to set it.
                cv.put("LanguageID", languageId);
                database.insert("Alphabet_Patch_Audio", null, cv);
            }
        }
    }

    //Used for Words (2) and Phrases (3)
    public void setAudioLevel(int databaseType, int languageId, int level, int version) {
        if (isReady()) {
            String table = "";
            switch (databaseType) {
                case 2:
                    table = "Words_Patch_Audio";
                    break;
                case 3:
                    table = "Phrases_Patch_Audio";
                    break;
                default:
                    table = "";
                    break;
            }
            String column = getLevelColumn(level);
            ContentValues cv = new ContentValues();
            // Only the one level column is written; on insert the other nine level columns take
            // their default of 0.
            cv.put(column, version);
            int update = database.update(table, cv, "LanguageID = ? ", new String[]{String.valueOf(languageId)});
            if (update == 0) {
                cv.put("LanguageID", languageId);
                database.insert(table, null, cv);
            }
        }
    }

    public void setImageLevel(int appId, int level, int version) {
        if (isReady()) {
            String column = getLevelColumn(level);
            ContentValues cv = new ContentValues();
            cv.put(column, version);
            // Same update-then-insert as the language tables, keyed by AppID; AppID is added only
            // in the insert branch, and the other level columns of a new row default to 0.
            int update = database.update("Patch_Image", cv, "AppID =? ", new String[]{String.valueOf(appId)});
            if (update == 0) {
                cv.put("AppID", appId);
                database.insert("Patch_Image", null, cv);
            }
        }
    }

    //Used for Alphabet (1), Words (2) and Phrases (3)
    public void setDatabaseVersion(int dbType, int languageId, int version) {
        if (isReady()) {
            String table = "";
            switch (dbType) {
                case 1:
                    table = "Alphabet_Patch_Database";
                    break;
                case 2:
                    table = "Words_Patch_Database";
                    break;
                case 3:
                    table = "Phrases_Patch_Database";
                    break;
                default:
                    table = "";
                    break;
            }
            ContentValues cv = new ContentValues();
            cv.put("Version", version);
            int update = database.update(table, cv, "LanguageID = ? ", new String[]{String.valueOf(languageId)});
            if (update == 0) {
                cv.put("LanguageID", languageId);
                database.insert(table, null, cv);
            }
        }
    }

    /**
     * HELPER METHODS
     */

    public String getLevelColumn(int level) {
        // Maps 1 to level_1 through 10 to level_10, matching the ten level columns of the audio
        // and image tables; any other number returns an empty string.
        switch (level) {
            case 1:
                return "level_1";
            case 2:
                return "level_2";
            case 3:
                return "level_3";
            case 4:
                return "level_4";
            case 5:
                return "level_5";
            case 6:
                return "level_6";
            case 7:
                return "level_7";
            case 8:
                return "level_8";
            case 9:
                return "level_9";
            case 10:
                return "level_10";
        }
        return "";
    }

    public final void createAlphabetDatabaseTable(final SQLiteDatabase db) {
        // Each create method skips a null or closed database and logs and swallows any error, so
        // one failing statement does not stop onCreate from creating the rest; IF NOT EXISTS lets
        // it run on an existing file without error.
        if (db != null && db.isOpen()) {
            try {
                StringBuilder strTable = new StringBuilder();
                strTable.append("CREATE TABLE IF NOT EXISTS ");
                strTable.append("Alphabet_Patch_Database ");
                strTable.append("(LanguageID integer DEFAULT (0), ");
                strTable.append("Version integer DEFAULT (0)");
                strTable.append(");");
                db.execSQL(strTable.toString());
            } catch (Exception e) {
                // Errors for this table go to AppUtils.logDatabaseException, while the other
                // create methods use Logger.
                AppUtils.logDatabaseException(e);
            }
        }
    }

    public final void createAlphabetAudioTable(final SQLiteDatabase db) {
        if (db != null && db.isOpen()) {
            try {
                StringBuilder strTable = new StringBuilder();
                strTable.append("CREATE TABLE IF NOT EXISTS ");
                strTable.append("Alphabet_Patch_Audio ");
                strTable.append("(LanguageID integer DEFAULT (0), ");
                strTable.append("Version integer DEFAULT (0)");
                strTable.append(");");
                db.execSQL(strTable.toString());
            } catch (Exception e) {
                Logger.getInstance().logException(e);
            }
        }
    }

    public final void createWordsDatabaseTable(final SQLiteDatabase db) {
        if (db != null && db.isOpen()) {
            try {
                StringBuilder strTable = new StringBuilder();
                strTable.append("CREATE TABLE IF NOT EXISTS ");
                strTable.append("Words_Patch_Database ");
                strTable.append("(LanguageID integer DEFAULT (0), ");
                strTable.append("Version integer DEFAULT (0)");
                strTable.append(");");
                db.execSQL(strTable.toString());
            } catch (Exception e) {
                Logger.getInstance().logException(e);
            }
        }
    }

    public final void createWordsAudioTable(final SQLiteDatabase db) {
        if (db != null && db.isOpen()) {
            try {
                StringBuilder strTable = new StringBuilder();
                strTable.append("CREATE TABLE IF NOT EXISTS ");
                strTable.append("Words_Patch_Audio ");
                strTable.append("(LanguageID integer DEFAULT (0), ");
                // Ten level columns, each defaulting to 0, one for each level that getLevelColumn
                // accepts.
                strTable.append("level_1 integer DEFAULT (0), ");
                strTable.append("level_2 integer DEFAULT (0), ");
                strTable.append("level_3 integer DEFAULT (0), ");
                strTable.append("level_4 integer DEFAULT (0), ");
                strTable.append("level_5 integer DEFAULT (0), ");
                strTable.append("level_6 integer DEFAULT (0), ");
                strTable.append("level_7 integer DEFAULT (0), ");
                strTable.append("level_8 integer DEFAULT (0), ");
                strTable.append("level_9 integer DEFAULT (0), ");
                strTable.append("level_10 integer DEFAULT (0)");
                strTable.append(");");
                db.execSQL(strTable.toString());
            } catch (Exception e) {
                Logger.getInstance().logException(e);
            }
        }
    }

    public final void createPhrasesDatabaseTable(final SQLiteDatabase db) {
        if (db != null && db.isOpen()) {
            try {
                StringBuilder strTable = new StringBuilder();
                strTable.append("CREATE TABLE IF NOT EXISTS ");
                strTable.append("Phrases_Patch_Database ");
                strTable.append("(LanguageID integer DEFAULT (0), ");
                strTable.append("Version integer DEFAULT (0)");
                strTable.append(");");
                db.execSQL(strTable.toString());
            } catch (Exception e) {
                Logger.getInstance().logException(e);
            }
        }
    }

    public final void createPhrasesAudioTable(final SQLiteDatabase db) {
        if (db != null && db.isOpen()) {
            try {
                StringBuilder strTable = new StringBuilder();
                strTable.append("CREATE TABLE IF NOT EXISTS ");
                strTable.append("Phrases_Patch_Audio ");
                strTable.append("(LanguageID integer DEFAULT (0), ");
                strTable.append("level_1 integer DEFAULT (0), ");
                strTable.append("level_2 integer DEFAULT (0), ");
                strTable.append("level_3 integer DEFAULT (0), ");
                strTable.append("level_4 integer DEFAULT (0), ");
                strTable.append("level_5 integer DEFAULT (0), ");
                strTable.append("level_6 integer DEFAULT (0), ");
                strTable.append("level_7 integer DEFAULT (0), ");
                strTable.append("level_8 integer DEFAULT (0), ");
                strTable.append("level_9 integer DEFAULT (0), ");
                strTable.append("level_10 integer DEFAULT (0)");
                strTable.append(");");
                db.execSQL(strTable.toString());
            } catch (Exception e) {
                Logger.getInstance().logException(e);
            }
        }
    }

    public final void createImageTable(final SQLiteDatabase db) {
        if (db != null && db.isOpen()) {
            try {
                StringBuilder strTable = new StringBuilder();
                strTable.append("CREATE TABLE IF NOT EXISTS ");
                strTable.append("Patch_Image ");
                // Unlike LanguageID in the other tables, AppID has no default value.
                strTable.append("(AppID integer, ");
                strTable.append("level_1 integer DEFAULT (0), ");
                strTable.append("level_2 integer DEFAULT (0), ");
                strTable.append("level_3 integer DEFAULT (0), ");
                strTable.append("level_4 integer DEFAULT (0), ");
                strTable.append("level_5 integer DEFAULT (0), ");
                strTable.append("level_6 integer DEFAULT (0), ");
                strTable.append("level_7 integer DEFAULT (0), ");
                strTable.append("level_8 integer DEFAULT (0), ");
                strTable.append("level_9 integer DEFAULT (0), ");
                strTable.append("level_10 integer DEFAULT (0)");
                strTable.append(");");
                db.execSQL(strTable.toString());
            } catch (Exception e) {
                Logger.getInstance().logException(e);
            }
        }
    }

    /**
     * VARIOUS
     */
    public final boolean isReady() {
        // Checked by every getter and setter; it turns false once close() has run, since the field
        // is then null.
        return (database != null && database.isOpen());
    }

    /**
     * OVERRIDE METHODS
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Runs once, from inside getWritableDatabase in the constructor, when Patch.db is first
        // created; all seven tables are built in the same pass.
        createAlphabetDatabaseTable(sqLiteDatabase);
        createAlphabetAudioTable(sqLiteDatabase);
        createWordsDatabaseTable(sqLiteDatabase);
        createWordsAudioTable(sqLiteDatabase);
        createPhrasesDatabaseTable(sqLiteDatabase);
        createPhrasesAudioTable(sqLiteDatabase);
        createImageTable(sqLiteDatabase);
    }

    /**
     * The constructor keeps the version at 1, so this is only reached if that number is raised,
     * and it then changes no tables.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }

    @Override
    public synchronized void close() {
        // Only the connection opened in the constructor is closed; the null check lets close run
        // more than once.
        if (database != null) {
            database.close();
            database = null;
        }
    }
}
