/*
 * Stores per-language level settings in Levels_Database.db: an availability flag for alphabets,
 * and translation and audio levels for words and for phrases. Each kind has its own table keyed by
 * language_id. The update methods work as upserts: they update the matching rows first and insert
 * a row only when an update changed none. Every write checks that the connection is open and
 * records failures to Crashlytics instead of throwing, so callers see only a false result or no
 * effect.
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

public class LevelsDatabase extends SQLiteOpenHelper {
    public static LevelsDatabase instance = null;
    public SQLiteDatabase database;

    public LevelsDatabase(Context context) {
        super(context.getApplicationContext(), "Levels_Database.db", null, 1);
        // Opening runs onConfigure, then onCreate on a fresh file, so all three tables exist
        // before the first write.
        database = this.getWritableDatabase();
    }

    public static synchronized void closeInstance() {
        // Closes the connection and clears the singleton, so the next getInstance builds a new
        // helper.
        if (instance != null) {
            instance.close();
            instance = null;
        }
    }

    /**
     * Synchronized, so two first calls at once share one helper.
     */
    public static synchronized LevelsDatabase getInstance(Context context) {
        if (instance == null)
            instance = new LevelsDatabase(context.getApplicationContext());
        return instance;
    }

    /**
     * Returns true when insert gives a row id, since SQLiteDatabase.insert reports failure as -1;
     * a closed connection or an exception gives false.
     */
    public boolean insertPhrasesLevels(int language_id, int translation_level, int audio_level) {
        boolean success = false;
        if (isDatabaseOpen()) {
            try {
                ContentValues cv = new ContentValues();
                cv.put("language_id", language_id);
                cv.put("translation_level", translation_level);
                cv.put("audio_level", audio_level);
                if (database.insert("Phrases_Levels_Info", null, cv) > -1) {
                    success = true;
                }
            } catch (Exception e) {
                // Recorded, not thrown; the method then returns false.
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        return success;
    }

    /**
     * Works like insertPhrasesLevels but on the words table; no existing row is checked, so
     * calling it twice for one language leaves two rows.
     */
    public boolean insertWordsLevels(int language_id, int translation_level, int audio_level) {
        boolean success = false;
        if (isDatabaseOpen()) {
            try {
                ContentValues cv = new ContentValues();
                cv.put("language_id", language_id);
                cv.put("translation_level", translation_level);
                cv.put("audio_level", audio_level);
                if (database.insert("Words_Levels_Info", null, cv) > -1) {
                    success = true;
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        return success;
    }

    /**
     * Sets available on every row for the language; with none, insertAlphabetLevels adds one, so a
     * first call for language 9 with available 1 inserts (9, 1).
     */
    public void updateAlphabetLevels(int language_id, int available) {
        if (isDatabaseOpen()) {
            try {
                ContentValues cv = new ContentValues();
                cv.put("available", available);
                // language_id has no unique constraint, so this update changes all rows with that
                // id.
                int result = database.update("Alphabet_Levels_Info", cv, "language_id = ?",
                        new String[]{String.valueOf(language_id)});
                if (result == 0) {
                    // Called only when no row matched; the result of the insert is not checked.
                    insertAlphabetLevels(language_id, available);
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    public final boolean isDatabaseOpen() {
        if (database != null && database.isOpen())
            return true;
        return false;
    }

    /**
     * Writes audio_level to the audio language's row and translation_level to the translation
     * language's row; the two languages may be the same.
     */
    public void updatePhrasesLevels(int audio_language_id, int translation_language_id, int translation_level, int audio_level) {
        if (isDatabaseOpen()) {
            try {
                ContentValues cv = new ContentValues();
                cv.put("audio_level", audio_level);
                int audio_result = database.update("Phrases_Levels_Info", cv, "language_id = ?",
                        new String[]{String.valueOf(audio_language_id)});

                // A fresh ContentValues, so the second update does not also write audio_level.
                cv = new ContentValues();
                cv.put("translation_level", translation_level);
                int translation_result = database.update("Phrases_Levels_Info", cv, "language_id = ?",
                        new String[]{String.valueOf(translation_language_id)});

                // Inserts a row for each language that had none; a level not given for a language
                // keeps the column default.
                if (audio_language_id == translation_language_id) {
                    if (audio_result == 0) {
                        insertPhrasesLevels(audio_language_id, translation_level, audio_level);
                    }
                } else {
                    if (audio_result == 0) {
                        insertPhrasesLevels(audio_language_id, 0, audio_level);
                    }
                    if (translation_result == 0) {
                        insertPhrasesLevels(translation_language_id, translation_level, 0);
                    }
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Example: audio language 3, translation language 7, translation level 2, audio level 5, with
     * no rows yet. Both updates return 0, so rows (3, 0, 5) and (7, 2, 0) are inserted. With both
     * ids 4 and no row, one row (4, 2, 5) is inserted.
     */
    public void updateWordsLevels(int audio_language_id, int translation_language_id, int translation_level, int audio_level) {
        if (isDatabaseOpen()) {
            try {
                ContentValues cv = new ContentValues();
                cv.put("audio_level", audio_level);
                int audio_result = database.update("Words_Levels_Info", cv, "language_id = ?",
                        new String[]{String.valueOf(audio_language_id)});

                cv = new ContentValues();
                cv.put("translation_level", translation_level);
                int translation_result = database.update("Words_Levels_Info", cv, "language_id = ?",
                        new String[]{String.valueOf(translation_language_id)});

                // A row is inserted for each language whose update matched nothing.
                if (audio_language_id == translation_language_id) {
                    if (audio_result == 0) {
                        insertWordsLevels(audio_language_id, translation_level, audio_level);
                    }
                } else {
                    if (audio_result == 0) {
                        insertWordsLevels(audio_language_id, 0, audio_level);
                    }
                    if (translation_result == 0) {
                        insertWordsLevels(translation_language_id, translation_level, 0);
                    }
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * The caller must close the returned cursor; null means a closed connection or an SQL error.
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

    @Override
    public synchronized void close() {
        // getInstance keeps this helper until closeInstance runs, so after a direct close every
        // write does nothing.
        if (database != null) {
            database.close();
            database = null;
        }
    }

    /**
     * Inserts without checking for an existing row; updateAlphabetLevels calls it only after its
     * update changed nothing.
     */
    public boolean insertAlphabetLevels(int language_id, int available) {
        boolean success = false;
        if (isDatabaseOpen()) {
            try {
                ContentValues cv = new ContentValues();
                cv.put("language_id", language_id);
                cv.put("available", available);
                if (database.insert("Alphabet_Levels_Info", null, cv) > -1) {
                    success = true;
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        return success;
    }

    public final void createAlphabetLevelsTable(SQLiteDatabase newDatabase) {
        if (newDatabase != null && newDatabase.isOpen()) {
            try {
                // Columns default to 0, so a row inserted with only some values keeps 0 in the
                // rest.
                newDatabase.execSQL("CREATE TABLE IF NOT EXISTS Alphabet_Levels_Info" +
                        " (language_id integer DEFAULT (0), " +
                        "available  integer DEFAULT (0) " +
                        ");");
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    public final void createPhrasesLevelsTable(SQLiteDatabase newDatabase) {
        if (newDatabase != null && newDatabase.isOpen()) {
            try {
                newDatabase.execSQL("CREATE TABLE IF NOT EXISTS Phrases_Levels_Info" +
                        " (language_id integer DEFAULT (0), " +
                        "translation_level integer DEFAULT (0), " +
                        "audio_level  integer DEFAULT (0) " +
                        ");");
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        try {
            db.execSQL("PRAGMA journal_mode = MEMORY");
        } catch (Exception ignored) {

        }
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        createAlphabetLevelsTable(sqLiteDatabase);
        createWordsLevelsTable(sqLiteDatabase);
        createPhrasesLevelsTable(sqLiteDatabase);
    }

    /**
     * Version 1 only, so there is nothing to migrate.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    }

    /**
     * Same columns as the phrases table, for words.
     */
    public final void createWordsLevelsTable(SQLiteDatabase newDatabase) {
        if (newDatabase != null && newDatabase.isOpen()) {
            try {
                newDatabase.execSQL("CREATE TABLE IF NOT EXISTS Words_Levels_Info" +
                        " (language_id integer DEFAULT (0), " +
                        "translation_level integer DEFAULT (0), " +
                        "audio_level  integer DEFAULT (0) " +
                        ");");
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }
}
