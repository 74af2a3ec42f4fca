package app.progress;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import app.database.LearningDatabase;
import app.database.UserDataDbHelper;
import logging.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Reads and writes level progress state in {@code LevelsState} table for the languages database.
 *
 * <p>Side effects:
 * - Reads from {@code LevelsState}.
 * - Inserts/updates {@code LevelsState} in write methods.</p>
 */
public class LevelStateStore {

    public final WeakReference<Context> contextRef;

    /**
     * @param context any context; stored as WeakReference to avoid leaking Activities.
     */
    public LevelStateStore(Context context) {
        // Every method returns a fallback value or does nothing once the context has been
        // collected.
        contextRef = new WeakReference<>(context);
    }

    // -------------------------------------------------------------------------
    // Boolean predicates
    // -------------------------------------------------------------------------

    /**
     * Returns true if the level has state 1 or 2 in any language of the given app.
     * Level 1 also counts as started when images are saved on the device.
     *
     * @param appId    {@code AppID}
     * @param levelId  {@code LevelID}
     */
    public Boolean isStarted(int appId, int levelId) {
        if (contextRef.get() == null) {
            return false;
        }
        // Level 1 counts as started without a database lookup when images are saved on the device.
        if (levelId == 1 && AppPreferences.isSaveImagesInDevices(contextRef.get())) {
            return true;
        }
        Boolean isStarted = false;
        LearningDatabase database = UserDataDbHelper.getLanguagesInstance(contextRef.get());
        if (database != null) {
            // No language filter: a state 1 or 2 row in any language is enough.
            Cursor cursor = database.query("Select State from LevelsState Where AppID = " + appId + " AND LevelID = " + levelId);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        int state = cursor.getInt(0);
                        if (state == 1 || state == 2) {
                            isStarted = true;
                        }
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
        }
        return isStarted;
    }

    /**
     * Returns false only when the count of levels with state 2 for the language and app is zero;
     * true otherwise, also on errors.
     *
     * @param appId      {@code AppID}
     * @param languageId {@code LanguageID}
     */
    public Boolean hasCompletedLanguage(int appId, int languageId) {
        // Starts as true, so a missing context, database, cursor or row, or any exception, all
        // give true.
        boolean isCompleted = true;
        try {
            if (contextRef.get() != null) {
                LearningDatabase database = UserDataDbHelper.getLanguagesInstance(contextRef.get());
                if (database != null) {
                    Cursor cursor = database.query("Select Count(*) from LevelsState Where State = 2 AND LanguageID = " + languageId + " AND AppID = " + appId);
                    if (cursor != null) {
                        if (cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            isCompleted = cursor.getInt(0) > 0;
                        }
                        cursor.close();
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return isCompleted;
    }

    /**
     * Returns false only when no level above level 1 has state 1 or 2; true otherwise, also on errors.
     *
     * @param appId {@code AppID}
     */
    public Boolean hasAnyProgress(int appId) {
        // Starts as true, so every failure path reports progress; level 1 is left out of the
        // count.
        boolean hasProgress = true;
        try {
            if (contextRef.get() != null) {
                LearningDatabase database = UserDataDbHelper.getLanguagesInstance(contextRef.get());
                if (database != null) {
                    Cursor cursor = database.query("Select Count(*) from LevelsState Where (State = 2 OR State = 1) AND AppID = " + appId + " AND LevelID > 1");
                    if (cursor != null) {
                        if (cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            hasProgress = cursor.getInt(0) > 0;
                        }
                        cursor.close();
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return hasProgress;
    }

    // -------------------------------------------------------------------------
    // Bulk state queries
    // -------------------------------------------------------------------------

    /**
     * Returns a list of all {@link LevelState} entries for a language/app pair.
     * Logs the result-set as a debug string.
     *
     * @param languageId {@code LanguageID}
     * @param appId      {@code AppID}
     */
    public ArrayList getAllLevelsState(int languageId, int appId) {
        // Returns an empty list when the context, database or rows are missing.
        ArrayList states = new ArrayList();
        if (contextRef.get() != null) {
            LearningDatabase database = UserDataDbHelper.getLanguagesInstance(contextRef.get());
            if (database != null) {
                Cursor cursor = database.query("Select LevelID, State from LevelsState Where LanguageID = " + languageId + " and AppID = " + appId);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("");
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            sb.append(cursor.getInt(0));
                            sb.append("-");
                            sb.append(cursor.getInt(1));
                            sb.append("; ");
                            states.add(new LevelState(cursor.getInt(0), cursor.getInt(1)));
                            cursor.moveToNext();
                        }
                        Logger.getInstance().log("getAllLevelsState:[" + appId + "]=" + sb.toString());
                    }
                    cursor.close();
                }
            }
        }
        return states;
    }

    /**
     * Builds a comma-separated list of level labels, ended with a period, for the levels with
     * state 2 in the current course whose ids are above {@code maxLocalLevels}.
     *
     * @param appId          {@code AppID}
     * @param maxLocalLevels ids 1 to this value are left out
     */
    public String getPassedLevelsText(int appId, int maxLocalLevels) {
        if (contextRef.get() == null) {
            return "";
        }
        ArrayList localIds = new ArrayList();
        // Example: maxLocalLevels 3 leaves out ids 1, 2 and 3; 0 or less leaves out none.
        for (int i = 1; i <= maxLocalLevels; i++) {
            localIds.add(i);
        }
        String resultText = "";
        int languageId = new CourseRepository(contextRef.get()).getCurrentCourseId();
        int targetLanguageId = AppUtils.getLanguageId(contextRef.get());
        LearningDatabase database = UserDataDbHelper.getLanguagesInstance(contextRef.get());
        if (database != null) {
            Cursor cursor = database.query("Select LevelID from LevelsState Where LanguageID = " + languageId + " AND AppID = " + appId + " AND State = 2");
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        int levelId = cursor.getInt(0);
                        if (!localIds.contains(levelId)) {
                            resultText = resultText + AppUtils.getLevelTranslation(contextRef.get(), appId, targetLanguageId, levelId) + ", ";
                        }
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
        }
        if (resultText.length() > 0) {
            // Removes the final ", ": trim drops the space and the length minus 1 cuts the comma.
            // Example: "A, B, " becomes "A, B" plus ".", giving "A, B.".
            String trimmed = resultText.trim();
            resultText = trimmed.substring(0, trimmed.length() - 1) + ".";
        }
        return resultText;
    }

    /**
     * Returns a comma-separated string of level ids with state 2 in the current course,
     * keeping only ids not above the highest level of both languages.
     * Falls back to the default level id when none match.
     *
     * @param appId {@code AppID}
     */
    public String getAvailableLevelIds(int appId) {
        if (contextRef.get() == null) {
            return "";
        }
        String available = "";
        int languageId = new CourseRepository(contextRef.get()).getCurrentCourseId();
        int targetLanguageId = AppUtils.getLanguageId(contextRef.get());
        LearningDatabase database = UserDataDbHelper.getLanguagesInstance(contextRef.get());
        if (database != null) {
            // A level must be within range for both languages. Example: 12 and 9 give a limit of
            // 9.
            int maxByLesson = Math.min(
                    AppUtils.getMaxLevelId(contextRef.get(), appId, targetLanguageId),
                    AppUtils.getMaxLevelId(contextRef.get(), appId, languageId));
            Cursor cursor = database.query("Select LevelID from LevelsState Where LanguageID = " + languageId + " AND AppID = " + appId + " AND State = 2");
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        int levelId = cursor.getInt(0);
                        if (levelId <= maxByLesson) {
                            available = available + levelId + ",";
                        }
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
        }
        if (available.endsWith(",")) {
            available = available.substring(0, available.length() - 1);
        }
        // Never returns an empty string while the context is present; the default level id is
        // returned instead.
        if (available.isEmpty()) {
            available = String.valueOf(AppUtils.getDefaultLevelId(contextRef.get(), appId));
        }
        return available;
    }

    /**
     * Returns the {@code State} for a level identified by its
     * {@code LanguageID + AppID + GroupID + LevelID} composite key, or 0 when the database
     * is not ready or the row is absent.
     * With {@code ignorePending} state 4 becomes 5; otherwise states 1 and 2 become 4 for every
     * level but the default one. State 0 of app 1 becomes 5 when the language has a descriptor.
     *
     * @param languageId {@code LanguageID}
     * @param appId      {@code AppID}
     * @param groupId    {@code GroupID}
     * @param levelId    {@code LevelID}
     */
    public int getLevelState(int languageId, int appId, int groupId, int levelId, boolean ignorePending) {
        if (contextRef.get() == null) {
            return 0;
        }
        int state = 0;
        LearningDatabase database = UserDataDbHelper.getLanguagesInstance(contextRef.get());
        if (database != null) {
            Cursor cursor = database.query("Select State from LevelsState Where LanguageID = " + languageId + " AND AppID = " + appId + " AND GroupID = " + groupId + " AND LevelID = " + levelId);
            if (cursor != null) {
                // A database that is not ready reads as state 0, even when the row exists.
                if (database.isReady() && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    state = cursor.getInt(0);
                }
                cursor.close();
            }
        }
        // The two conversions exclude each other: with ignorePending only 4 changes; without it, 1
        // and 2 become 4 except for the default level.
        if (ignorePending) {
            if (state == 4) {
                state = 5;
            }
        } else if ((state == 2 || state == 1)
                && levelId != AppUtils.getDefaultLevelId(contextRef.get(), appId)) {
            state = 4;
        }
        // This runs after the conversions above, so a 0 left by them can still become 5 for app 1.
        if (appId == 1 && AppUtils.hasLanguageDescriptor(contextRef.get(), languageId) && state == 0) {
            state = 5;
        }
        return state;
    }

    /**
     * Returns the state of level 1, group 1 of app 1 for the given language.
     *
     * @param languageId     {@code LanguageID}
     * @param ignorePending  passed to {@link #getLevelState}
     */
    public int getDefaultLevelState(int languageId, boolean ignorePending) {
        return getLevelState(languageId, 1, 1, 1, ignorePending);
    }

    // -------------------------------------------------------------------------
    // Bulk comma-separated id list builders
    // -------------------------------------------------------------------------

    /**
     * Returns a comma-separated string of all level IDs of the current course, keeping only ids
     * not above the highest level of both languages.
     * When the stored language is not active, or nothing matches, the default level id is returned.
     *
     * @param appId {@code AppID}
     */
    public String getUnlockedLevelIds(int appId) {
        if (contextRef.get() == null) {
            return "";
        }
        String ids = "";
        // Without an active subscription for the stored language no query runs and only the
        // default level id is returned.
        if (SubscriptionManager.getInstance(contextRef.get())
                .isActiveForCourse(AppUtils.getStoredLanguageId(contextRef.get()))) {
            int languageId = new CourseRepository(contextRef.get()).getCurrentCourseId();
            LearningDatabase database = UserDataDbHelper.getLanguagesInstance(contextRef.get());
            if (database != null) {
                // The upper limit here uses the translation level of the interface language
                // instead of its maximum level id, unlike getAvailableLevelIds.
                int maxByLesson = Math.min(
                        AppUtils.getMaxLevelId(contextRef.get(), appId, languageId),
                        AppUtils.getTranslationLevel(contextRef.get(), appId, AppUtils.getLanguageId(contextRef.get())));
                // No state filter: every stored level of the course within range is listed.
                Cursor cursor = database.query("Select LevelID from LevelsState Where LanguageID = " + languageId + " AND AppID = " + appId);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            int levelId = cursor.getInt(0);
                            if (levelId <= maxByLesson) {
                                ids = ids + levelId + ",";
                            }
                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                }
            }
            if (ids.endsWith(",")) {
                ids = ids.substring(0, ids.length() - 1);
            }
            if (ids.isEmpty()) {
                ids = String.valueOf(AppUtils.getDefaultLevelId(contextRef.get(), appId));
            }
        } else {
            ids = String.valueOf(AppUtils.getDefaultLevelId(contextRef.get(), appId));
        }
        return ids;
    }

    /**
     * Returns a comma-separated string of level IDs with state 2 for the given app,
     * keeping only ids not above the highest level of both languages.
     * Follows the same fallback as {@link #getUnlockedLevelIds}.
     *
     * @param appId {@code AppID}
     */
    public String getCompletedLevelIds(int appId) {
        if (contextRef.get() == null) {
            return "";
        }
        String ids = "";
        if (SubscriptionManager.getInstance(contextRef.get())
                .isActiveForCourse(AppUtils.getStoredLanguageId(contextRef.get()))) {
            int languageId = new CourseRepository(contextRef.get()).getCurrentCourseId();
            LearningDatabase database = UserDataDbHelper.getLanguagesInstance(contextRef.get());
            if (database != null) {
                int maxByLesson = Math.min(
                        AppUtils.getMaxLevelId(contextRef.get(), appId, languageId),
                        AppUtils.getTranslationLevel(contextRef.get(), appId, AppUtils.getLanguageId(contextRef.get())));
                Cursor cursor = database.query("Select LevelID from LevelsState Where LanguageID = " + languageId + " AND AppID = " + appId + " AND State = 2");
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            int levelId = cursor.getInt(0);
                            if (levelId <= maxByLesson) {
                                ids = ids + levelId + ",";
                            }
                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                }
            }
            if (ids.endsWith(",")) {
                ids = ids.substring(0, ids.length() - 1);
            }
            if (ids.isEmpty()) {
                ids = String.valueOf(AppUtils.getDefaultLevelId(contextRef.get(), appId));
            }
        } else {
            ids = String.valueOf(AppUtils.getDefaultLevelId(contextRef.get(), appId));
        }
        return ids;
    }

    // -------------------------------------------------------------------------
    // Group and per-level gate checks
    // -------------------------------------------------------------------------

    /**
     * Returns true when every level in {@code groupId} for the given app has state 2.
     *
     * @param languageId {@code LanguageID}
     * @param appId      {@code AppID}
     */
    public boolean isGroupCompleted(int languageId, int appId, int groupId) {
        // A missing context, database or cursor, or a group with no rows, all count as completed.
        if (contextRef.get() == null) {
            return true;
        }
        boolean allCompleted = true;
        LearningDatabase database = UserDataDbHelper.getLanguagesInstance(contextRef.get());
        if (database != null) {
            Cursor cursor = database.query("Select State from LevelsState Where LanguageID = " + languageId + " AND AppID = " + appId + " AND GroupID = " + groupId);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        if (cursor.getInt(0) != 2) {
                            allCompleted = false;
                        }
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
        }
        return allCompleted;
    }

    /**
     * Returns true when none of the levels in {@code groupId} up to the highest level of both
     * languages has state 2 yet.
     *
     * @param languageId {@code LanguageID}
     * @param appId      {@code AppID}
     */
    public boolean noLevelsCompleted(int languageId, int appId, int groupId) {
        if (contextRef.get() == null) {
            return true;
        }
        LearningDatabase database = UserDataDbHelper.getLanguagesInstance(contextRef.get());
        if (database != null) {
            int maxByLesson = Math.min(
                    AppUtils.getMaxLevelId(contextRef.get(), appId, languageId),
                    AppUtils.getTranslationLevel(contextRef.get(), appId, AppUtils.getLanguageId(contextRef.get())));
            // Completed levels above the range limit are not counted.
            Cursor cursor = database.query("Select LevelID from LevelsState Where LanguageID = " + languageId + " AND AppID = " + appId + " AND GroupID = " + groupId + " AND State = 2");
            if (cursor != null) {
                int completedCount = 0;
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        if (cursor.getInt(0) <= maxByLesson) {
                            completedCount++;
                        }
                        cursor.moveToNext();
                    }
                }
                cursor.close();
                // Every path that cannot read the database ends in true.
                return completedCount == 0;
            }
        }
        return true;
    }

    /**
     * When {@code checkGroupCompletion} is set and the group has completed levels, returns whether
     * this level has state 2; otherwise returns whether it is the default level.
     *
     * @param languageId {@code LanguageID}
     * @param appId      {@code AppID}
     * @param groupId    {@code GroupID}
     * @param levelId    {@code LevelID} being checked
     */
    public boolean isLevelAvailable(int languageId, int appId, int groupId, int levelId, boolean checkGroupCompletion) {
        if (contextRef.get() == null) {
            return false;
        }
        boolean isCompleted = false;
        LearningDatabase database = UserDataDbHelper.getLanguagesInstance(contextRef.get());
        if (database != null) {
            Cursor cursor = database.query("Select * from LevelsState Where LanguageID = " + languageId + " AND AppID = " + appId + " AND GroupID = " + groupId + " AND LevelID = " + levelId + " AND State = 2");
            if (cursor != null) {
                isCompleted = cursor.getCount() > 0;
                cursor.close();
            }
        }
        boolean isAvailable = false;
        // The group check makes a second query. When the group has no completed level in range,
        // only the default level is available, even if this level itself has state 2.
        if (checkGroupCompletion && !noLevelsCompleted(languageId, appId, groupId)) {
            isAvailable = isCompleted;
        } else if (levelId == AppUtils.getDefaultLevelId(contextRef.get(), appId)) {
            isAvailable = true;
        }
        return isAvailable;
    }

    // -------------------------------------------------------------------------
    // State write methods
    // -------------------------------------------------------------------------

    /**
     * Sets state 5 on every level of app 1.
     */
    public void resetAllLevels() {
        if (contextRef.get() == null) {
            return;
        }
        LearningDatabase database = UserDataDbHelper.getLanguagesInstance(contextRef.get());
        if (database != null) {
            ContentValues cv = new ContentValues();
            cv.put("State", 5);
            // Every language is reset, not only the current one.
            database.updateRows("LevelsState", cv, "AppID =? ", new String[]{String.valueOf(1)});
        }
    }

    /**
     * Changes every level with state 3 to state 5.
     */
    public void resetPendingLevels() {
        if (contextRef.get() == null) {
            return;
        }
        LearningDatabase database = UserDataDbHelper.getLanguagesInstance(contextRef.get());
        if (database != null) {
            ContentValues cv = new ContentValues();
            cv.put("State", 5);
            // Affects every app and language.
            database.updateRows("LevelsState", cv, "State =? ", new String[]{String.valueOf(3)});
        }
    }

    /**
     * Upserts a level state row using four-column composite key.
     * Attempts UPDATE by WHERE clause; inserts a new row if no rows matched.
     *
     * @param languageId {@code LanguageID}
     * @param appId      {@code AppID}
     * @param groupId    {@code GroupID}
     * @param levelId    {@code LevelID}
     * @param state      new {@code State}
     */
    public void setLevelState(int languageId, int appId, int groupId, int levelId, int state) {
        if (contextRef.get() == null) {
            return;
        }
        LearningDatabase database = UserDataDbHelper.getLanguagesInstance(contextRef.get());
        if (database != null) {
            ContentValues cv = new ContentValues();
            cv.put("LanguageID", languageId);
            cv.put("AppID", appId);
            cv.put("GroupID", groupId);
            cv.put("LevelID", levelId);
            cv.put("State", state);
            // The update also writes the key columns, but with the same values, so the key never
            // changes. When nothing matches, the same values are inserted as a new row.
            long affected = database.updateRows("LevelsState", cv,
                    "LanguageID=? AND AppID=? AND GroupID=? AND LevelID=?",
                    new String[]{String.valueOf(languageId), String.valueOf(appId), String.valueOf(groupId), String.valueOf(levelId)});
            if (affected == 0) {
                database.insertRow("LevelsState", null, cv);
            }
        }
    }

    /**
     * Changes the state of a level that has a state row; a level without one is left as it is.
     */
    public void updateLevelState(int languageId, int appId, int groupId, int levelId, int state) {
        LearningDatabase database = contextRef.get() == null ? null : UserDataDbHelper.getLanguagesInstance(contextRef.get());
        if (database != null) {
            ContentValues cv = new ContentValues();
            cv.put("State", state);
            database.updateRows("LevelsState", cv, "LanguageID=? AND AppID=? AND GroupID=? AND LevelID=?",
                    new String[]{String.valueOf(languageId), String.valueOf(appId), String.valueOf(groupId), String.valueOf(levelId)});
        }
    }

    /**
     * Writes a state for level 1, group 1 of app 1.
     *
     * @param languageId {@code LanguageID}
     * @param state      new {@code State}
     */
    public void setFirstLevelState(int languageId, int state) {
        setLevelState(languageId, 1, 1, 1, state);
    }

    /**
     * Forwards directly to {@link #setLevelState}.
     *
     * @param languageId {@code LanguageID}
     * @param appId      {@code AppID}
     * @param groupId    {@code GroupID}
     * @param levelId    {@code LevelID}
     * @param state      new {@code State}
     */
    public void setLevelStateDirect(int languageId, int appId, int groupId, int levelId, int state) {
        setLevelState(languageId, appId, groupId, levelId, state);
    }

    /**
     * True when a state row exists for the group of an app in the language.
     */
    public boolean hasLevelState(int languageId, int appId, int groupId) {
        LearningDatabase database = contextRef.get() == null ? null : UserDataDbHelper.getLanguagesInstance(contextRef.get());
        if (database == null || !database.ensureOpen()) {
            return false;
        }
        try (Cursor c = database.database.rawQuery("Select LevelID from LevelsState where LanguageID = ? and AppID = ? and GroupID = ?",
                new String[]{String.valueOf(languageId), String.valueOf(appId), String.valueOf(groupId)})) {
            return c.getCount() > 0;
        }
    }

    /**
     * True when the translations of both the interface language and the course are in their own
     * files (Words_id.db or Phrases_id.db), which are then attached to the content database.
     */
    public boolean usesSeparateTranslations(int appId, int courseId) {
        Context context = contextRef.get();
        String prefix = appId == 2 ? "Words_" : "Phrases_";
        return context != null && context.getDatabasePath(prefix + AppUtils.getLanguageId(context) + ".db").exists()
                && context.getDatabasePath(prefix + courseId + ".db").exists();
    }

    // -------------------------------------------------------------------------
    // Value object
    // -------------------------------------------------------------------------

    /**
     * Lightweight value object for a level-id / state pair returned by {@link #getAllLevelsState}.
     */
    public static class LevelState {

        public int levelId;
        public int state;

        /**
         * @param levelId  {@code LevelID}
         * @param state    {@code State}
         */
        public LevelState(int levelId, int state) {
            this.levelId = levelId;
            this.state = state;
        }

        /** @return the {@code LevelID} */
        public int getLevelId() {
            return levelId;
        }

        /** @return the {@code State} */
        public int getState() {
            return state;
        }
    }
}
