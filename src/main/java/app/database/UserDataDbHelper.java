/*
 * Keeps one shared helper for the current user's database file and one for the fixed languages
 * file, and brings an older file's schema up to date step by step. onUpgrade stores the old
 * version in preferences, then runs every migration whose threshold the old version is at or
 * below, in ascending order, so a file several versions behind passes through each later step in
 * turn. Several steps rebuild a table through a temporary backup copy. Some move values out of
 * tables into AppPreferences through contextRef. fixAbcProgress runs outside the upgrade path and
 * reads content from AlphabetDatabase to move progressAbc rows onto matching subtopics.
 */
package app.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import app.games.model.GameSettings2;
import logging.Logger;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

public class UserDataDbHelper extends LearningDatabase {

    /**
     * Created on first use by getUserInstance for the file name stored as the current user
     * database. Once closeAll clears it, the next call opens whatever name is stored then.
     */
    public static UserDataDbHelper userInstance;
    /**
     * Helper for the fixed languages_user_data.db file, created by getLanguagesInstance and also
     * cleared by closeAll.
     */
    public static UserDataDbHelper languagesInstance;

    /**
     * Synchronized on the class like both getters, so closing and creating a helper never
     * interleave.
     */
    public static synchronized void closeAll() {
        if (userInstance != null) {
            userInstance.close();
            userInstance = null;
        }

        if (languagesInstance != null) {
            languagesInstance.close();
            languagesInstance = null;
        }
    }

    public static synchronized UserDataDbHelper getUserInstance(Context context) {
        // A null context returns the field as it is, which is null if nothing was opened yet. The
        // file name is read only at creation, so a change to the stored name takes effect only
        // after closeAll.
        if (userInstance == null && context != null) {
            String dataUserDb = AppPreferences.getCurrentUserDb(context);
            // The last step in onUpgrade covers old versions up to 23, one below the version
            // passed here.
            userInstance = new UserDataDbHelper(context, dataUserDb, 24);
        }

        return userInstance;
    }

    public static synchronized UserDataDbHelper getLanguagesInstance(Context context) {
        if (languagesInstance == null && context != null) {
            // This is the same name that clearSyncedDurations, convertDurationDays and
            // markAbcProgressChanged compare the current user database name against before
            // skipping their work.
            languagesInstance = new UserDataDbHelper(context, "languages_user_data.db", 24);
        }

        return languagesInstance;
    }

    public UserDataDbHelper(Context context, String dbName, Integer version) {
        super(context, dbName, version);

    }

    /**
     * Runs only for version 1 files and has no try/catch, so any failing statement leaves
     * onUpgrade with the error.
     */
    public final void migrateFromV1(SQLiteDatabase db) {

        //---Start Words Progress----------------------------------------------------------------------------------------------------------
        db.execSQL("Update progressWords Set changed = 1 ");
        // Neither update has a WHERE clause, so every word and phrase row is flagged changed and
        // gets timestamp 0.
        db.execSQL("Update progressPhrases Set changed = 1 ");

        db.execSQL("Update progressWords Set timestamp = 0 ");
        db.execSQL("Update progressPhrases Set timestamp = 0 ");

        // IF NOT EXISTS means an existing progressAbc keeps its own rows and also receives the
        // copies.
        String sqlCreateProgressAlphabetTable = "CREATE TABLE IF NOT EXISTS progressAbc (id INTEGER primary key autoincrement, languageID integer, TopicID integer, SubtopicID integer, GameID integer, GameType integer, Progress decimal, DataTime integer, changed integer default(0));";
        db.execSQL(sqlCreateProgressAlphabetTable);
        // The literal 1 fills changed on each copied row. The drop that follows runs only after
        // the copy has succeeded.
        db.execSQL("Insert into progressAbc (languageID, TopicID, SubtopicID, GameID, GameType, Progress, DataTime, changed) Select languageID, TopicID, SubtopicID, GameID, GameType, Progress, DataTime, " + 1 + " FROM progressAlphabet");
        db.execSQL("Drop Table progressAlphabet");
        //---End Words Progress------------------------------------------------------------------------------------------------------------

        //---Start Earnings User DB --------------------------------------------------------------------------------------------------------------

        Cursor flowerCursor = db.rawQuery("Select SUM(flowers) from earnings", null);

        // An aggregate query returns one row even when earnings is empty, so the count check
        // passes whenever the query runs. The flower total is moved into preferences here because
        // the rebuild below leaves earnings without a flowers column.
        if(flowerCursor != null){
            if(flowerCursor.getCount() > 0){
                flowerCursor.moveToFirst();

                int totalFlowers = flowerCursor.getInt(0);
                AppPreferences.setFlowers(contextRef.get(), totalFlowers);
            }

            flowerCursor.close();
        }

        //1. create backup table
        String sqlCreateTempEarningsTable =  (  "CREATE TEMPORARY TABLE earnings_backup " +
                "( id "        + "integer primary key autoincrement, " +
                "courseID "    + "integer, " +
                "appID "        + "integer, " +
                "bees "        + "integer);" );
        // The six numbered steps rebuild earnings with only id, courseID, appID and bees, so any
        // other old column is gone afterward.
        db.execSQL(sqlCreateTempEarningsTable);

        //2. copy data to backup table
        String copyToBackup = "INSERT INTO earnings_backup SELECT id, languageID, 2, bees FROM earnings;";
        // Columns map by position: languageID becomes courseID, and every row gets appID 2.
        db.execSQL(copyToBackup);

        //3. delete old table
        String deleteOldTable =  "DROP TABLE earnings;";
        db.execSQL(deleteOldTable);

        //4. create new table
        String sqlCreateEarningsTable =  (  "CREATE TABLE IF NOT EXISTS earnings " +
                "( id "        + "integer primary key autoincrement, " +
                "courseID "    + "integer, " +
                "appID "        + "integer, " +
                "bees "        + "integer);" );
        db.execSQL(sqlCreateEarningsTable);

        //5. copy earning data back
        String copyFromBackup = "INSERT INTO earnings SELECT id, courseID, appID, bees FROM earnings_backup;";
        // Ids are copied as they are, so each row keeps the key it had before the rebuild.
        db.execSQL(copyFromBackup);
        //6. drop  temp table
        String dropBackup = "DROP TABLE earnings_backup;";
        db.execSQL(dropBackup);

        //---End Earnings User DB ----------------------------------------------------------------------------------------------------------

        //---Start Hints User DB -----------------------------------------------------------------------------------------------------------

        db.execSQL("CREATE TABLE IF NOT EXISTS hints as select id, easyHints, smartHints, crownHints from userSettings");

        //---End Hints User DB -------------------------------------------------------------------------------------------------------------

        //------Start User Settings-------------------------------------------------------------------------------------------------------------

        String userSettingsTable = "userSettings";

        //1. create backup table
        String sqlCreateTempUserSettingsTable =  (  "CREATE TEMPORARY TABLE " + userSettingsTable + "_backup (" +
                " id " + "integer primary key autoincrement," +
                " sound " + "integer," +
                " speechRate " + "float," +
                " goal " + "integer," +
                " child " + "integer," +
                " imageQuality " + "integer," +
                " learnArticles " + "integer," +
                " keyboard " + "integer," +
                " userFbLike " + "integer);" );
        // The hints copy above must run before this rebuild, which keeps only the listed columns.
        // Afterward easyHints, smartHints and crownHints no longer exist in userSettings.
        db.execSQL(sqlCreateTempUserSettingsTable);

        //2. copy data to backup table
        String copyToBackupUserSettings = "INSERT INTO " + userSettingsTable + "_backup SELECT id, sound, speechRate, goal, child, imageQuality, learnArticles, keyboard, userFbLike FROM " + userSettingsTable + ";";
        db.execSQL(copyToBackupUserSettings);

        //3. delete old table
        String deleteOldTableUserSettings = "DROP TABLE " + userSettingsTable + ";";
        db.execSQL(deleteOldTableUserSettings);

        //4. create new table
        String sqlCreateUserSettingsTable =  (  "CREATE TABLE IF NOT EXISTS " + userSettingsTable + " " +
                "( id integer primary key autoincrement, " +
                "sound integer, " +
                "speechRate float, " +
                "goal integer, " +
                "child integer, " +
                "imageQuality integer, " +
                "learnArticles integer, " +
                "justToSpeak integer, " +
                "transliteration integer, " +
                "keyboard integer, " +
                "userFbLike integer);" );
        db.execSQL(sqlCreateUserSettingsTable);

        //5. copy settings data back
        String copyFromBackupUserSettings = "INSERT INTO " + userSettingsTable + " SELECT id, sound, speechRate, goal, child, imageQuality, learnArticles,  0,  0, keyboard, userFbLike FROM " + userSettingsTable + "_backup;";
        // The positional SELECT must follow the new column order. The two zeros fill the new
        // justToSpeak and transliteration columns on each copied row.
        db.execSQL(copyFromBackupUserSettings);
        //6. drop  temp table
        String dropBackupUserSettings = "DROP TABLE " + userSettingsTable + "_backup;";
        db.execSQL(dropBackupUserSettings);

        //------End User Settings---------------------------------------------------------------------------------------------------------------
    }

    /**
     * Runs for old versions up to 3, so a version 1 file reaches it right after migrateFromV1, and
     * the userSettings table rebuilt there is dropped again.
     */
    public final void migrateToV3(SQLiteDatabase db){

        //---Start User Settings Table----------------------------------------------------------------------------------------------
        recreateUserSettings(db);
        //---End User Settings Table------------------------------------------------------------------------------------------------

    }

    /**
     * Leaves userSettings empty, with no stored settings carried over. Each statement has its own
     * catch, so a failed drop, such as a missing table, is logged and creation still runs.
     */
    public final void recreateUserSettings(SQLiteDatabase db){
        try {
            db.execSQL("DROP TABLE userSettings");
        }catch (SQLException e){
            Logger.getInstance().logException(e);
        }

        try {
            // Defaults are joined in as Java literals. For example, 0.6 becomes the SQL text
            // DEFAULT (0.6) and -1 becomes DEFAULT (-1).
            db.execSQL("CREATE TABLE IF NOT EXISTS userSettings" +
                    " ( id integer primary key autoincrement," +
                    " sound INTEGER DEFAULT (" + 1 + ")," +
                    " speechRate FLOAT DEFAULT (" + 0.6 + "),"+
                    " goal INTEGER DEFAULT (" + 1 + ")," +
                    " child INTEGER DEFAULT (" + 0 + "),"+
                    " imageQuality INTEGER DEFAULT (" + 1 + ")," +
                    " learnArticles INTEGER DEFAULT (" + 0 + ")," +
                    " justToSpeak INTEGER DEFAULT (" + 0 + ")," +
                    " transliteration INTEGER DEFAULT (" + 0 + ")," +
                    " keyboard INTEGER DEFAULT (" + 0 + ")," +
                    " userFbLike INTEGER DEFAULT (" + -1 + "));");
        }catch (SQLException e){
            Logger.getInstance().logException(e);
        }
    }

    /**
     * No try/catch: ADD COLUMN fails if the column already exists, and that error leaves
     * onUpgrade.
     */
    public final void addProgressColumns(SQLiteDatabase db){
        db.execSQL("ALTER TABLE Notifications ADD COLUMN language INTEGER DEFAULT (0)");
        db.execSQL("ALTER TABLE progressWords ADD COLUMN isKnow INTEGER DEFAULT (0)");
        db.execSQL("ALTER TABLE progressWords ADD COLUMN knowEd NUMERIC DEFAULT (0)");
        db.execSQL("ALTER TABLE progressWords ADD COLUMN learnedDay NUMERIC DEFAULT (0)");

        db.execSQL("ALTER TABLE progressPhrases ADD COLUMN isKnow INTEGER DEFAULT (0)");
        db.execSQL("ALTER TABLE progressPhrases ADD COLUMN knowEd NUMERIC DEFAULT (0)");
        db.execSQL("ALTER TABLE progressPhrases ADD COLUMN learnedDay NUMERIC DEFAULT (0)");

        // learnedDay is filled from activityCorrectAnswerDate only where activityState is nonzero
        // and activityCycle is positive. Other rows keep the default 0.
        String updateQueryProgressWords = "Update progressWords set learnedDay = activityCorrectAnswerDate where activityState != 0 and activityCycle > 0";
        db.execSQL(updateQueryProgressWords);

        String updateQueryProgressPhrases = "Update progressPhrases set learnedDay = activityCorrectAnswerDate where activityState != 0 and activityCycle > 0";
        db.execSQL(updateQueryProgressPhrases);
    }

    /**
     * Skipped when the stored current user database name equals the languages file name, compared
     * ignoring case. Otherwise it sets the timestamp under gd to 0 and deletes duration rows
     * already marked sync = 1. Any exception, such as a null context or stored name, is logged and
     * swallowed.
     */
    public final void clearSyncedDurations(SQLiteDatabase db){
        try {
            if (!AppPreferences.getCurrentUserDb(contextRef.get()).equalsIgnoreCase("languages_user_data.db")) {
                AppPreferences.setCnlTimestamp(contextRef.get(), "gd", 0L);

                String queryDelete = "Delete from inAppDuration where sync = 1";
                db.execSQL(queryDelete);
            }
        }catch (Exception e){
            Logger.getInstance().logException(e);
        }
    }

    /**
     * Rewrites each stored day value to AppUtils.toDayNumber of that value. All values are read
     * and the cursor is closed before any update runs, so the updates never change rows under an
     * open cursor.
     */
    public final void convertDurationDays(SQLiteDatabase db){
        try {
            if (!AppPreferences.getCurrentUserDb(contextRef.get()).equalsIgnoreCase("languages_user_data.db")) {
                String durationQuery = "Select day from inAppDuration";
                ArrayList<Long> daysList = new ArrayList<>();
                Cursor durationCursor = db.rawQuery(durationQuery, null);

                if(durationCursor != null){
                    if(durationCursor.getCount() > 0){
                        durationCursor.moveToFirst();

                        while(!durationCursor.isAfterLast()){

                            long day = durationCursor.getLong(0);

                            daysList.add(day);
                            durationCursor.moveToNext();
                        }
                    }

                    durationCursor.close();
                }

                if(!daysList.isEmpty()){
                    for(Long day: daysList){
                        // The day comes from getLong, so it goes into the SQL as a plain number
                        // with no quoting. The WHERE clause matches by value, so every row holding
                        // that day is updated together.
                        String updateQuery = "UPDATE inAppDuration SET day = " + AppUtils.toDayNumber(day) + " WHERE day = " + day;
                        db.execSQL(updateQuery);
                    }
                }
            }
        }catch (Exception e){
            Logger.getInstance().logException(e);
        }
    }


    /**
     * Errors are logged rather than thrown, so a column that already exists does not stop the
     * upgrade.
     */
    public final void addUserDataPrivacy(SQLiteDatabase db){
        String userSettingsDataPrivacyQuery = "ALTER TABLE userSettings ADD COLUMN userDataPrivacy INTEGER DEFAULT (0)";

        try {
            db.execSQL(userSettingsDataPrivacyQuery);
        }catch (SQLException e){
            Logger.getInstance().logException(e);
        }
    }

    /**
     * For example, a row with Progress 1.0 becomes changed = 2, while one with 0.5 is left
     * unchanged. Like the duration steps, it is skipped when the current user file is the
     * languages file.
     */
    public final void markAbcProgressChanged(SQLiteDatabase db){
        try {
            if (!AppPreferences.getCurrentUserDb(contextRef.get()).equalsIgnoreCase("languages_user_data.db")) {
                String query = "update progressAbc set changed = 2 where Progress >= 1";
                db.execSQL(query);
            }
        }catch (Exception e){
            Logger.getInstance().logException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The old version is stored before any step runs, so it is recorded even if a later step
        // throws.
        AppPreferences.setLastDbVersion(contextRef.get(), oldVersion);

        // Each check compares with <=, so a file several versions behind runs every later step in
        // this order. For example, old version 12 runs migratePreferences, migrateKeyboardSetting,
        // convertDurationDays, clearSyncedDurations, markAbcProgressChanged,
        // removeDuplicateProgress, upgradeNotifications and the additionalData step.
        if(oldVersion == 1) {
            migrateFromV1(db);
        }

        if(oldVersion <= 3){
            migrateToV3(db);
        }

        if(oldVersion <= 4){
            // inAppDuration is created here so the duration steps for versions 15 and 16 find the
            // table.
            addProgressColumns(db);
            createInAppDuration(db);
        }

        // This runs for versions 6 and older. Older databases drop and recreate userSettings in
        // migrateToV3 without userDataPrivacy, so the column is added here before
        // migratePreferences reads it.
        if(oldVersion <= 6){
            addUserDataPrivacy(db);
        }

        if(oldVersion <= 9){
            createOldPhrases(db);
        }

        if(oldVersion <= 11){
            // stressMarks must exist before migratePreferences selects it at step 12, just as
            // userDataPrivacy must.
            addStressMarks(db);
        }

        // Move the settings from the userSettings table into the preferences
        if(oldVersion <= 12) {
            migratePreferences(db);
        }

        // Copy the stored keyboard value into the default preferences
        if (oldVersion <= 13) {
            migrateKeyboardSetting();
        }

        if (oldVersion <= 15) {
            convertDurationDays(db);
        }

        if (oldVersion <= 16) {
            clearSyncedDurations(db);
        }

        if(oldVersion <= 17){
            markAbcProgressChanged(db);
        }

        if(oldVersion <= 18){
            removeDuplicateProgress(db, "progressWords");
            removeDuplicateProgress(db, "progressPhrases");
        }

        if(oldVersion <= 22){
            // Files at old version 22 or below already get additionalData from
            // upgradeNotifications, so the ALTER below fails for them and the error is only
            // logged.
            upgradeNotifications(db);
        }

        if(oldVersion <= 23)
        {
            try {
                db.execSQL("ALTER TABLE Notifications ADD COLUMN additionalData TEXT NOT NULL DEFAULT ('')");
            } catch (Exception e) {
                // Only the message is logged, wrapped in a new Throwable, so the original stack
                // trace is not kept.
                Logger.getInstance().logException(new Throwable("notification migration error: " + e.getMessage()));
            }
        }
    }

    /**
     * Groups progressAbc by language and subtopic and sums Progress per group. For each group it
     * takes the letters that are TypeID 11 children of the subtopic, then looks for a TypeID 9
     * entry with the same InfoS1 under the TypeID 5, InfoN1 = 1 parent chain. Each match queues
     * the old group for deletion and a replacement row whose TopicID is the match's ParentMediaID
     * and whose SubtopicID is its MediaID. The language is marked migrated when there were no
     * groups or at least one replacement was written. If groups exist but none match, the mark
     * stays unset.
     */
    public void fixAbcProgress(int currentLanguageId) {
        ArrayList<String[]> wrongProgressList = new ArrayList<>();
        ArrayList<String[]> correctProgressList = new ArrayList<>();
        ArrayList<String[]> progressToDeleteList = new ArrayList<>();

        // Reads and writes through the shared user helper rather than an open db, so it works on
        // whichever file getUserInstance currently holds.
        LearningDatabase dbSupervision = getUserInstance(contextRef.get());

        // Get progress from progressAbc table
        String progressQuerySupervision = "Select LanguageID, TopicID, SubtopicID, Sum(Progress), DataTime, GameType from progressAbc group by LanguageID, SubtopicID";
        // DataTime and GameType are bare columns in a GROUP BY query, so SQLite takes them from
        // some row of each group.
        Cursor progressCursor = dbSupervision.query(progressQuerySupervision);

        if (progressCursor != null) {
            if (progressCursor.getCount() > 0) {
                progressCursor.moveToFirst();
                while (!progressCursor.isAfterLast()) {
                    // Values are kept as strings and later joined unquoted into SQL, so numeric
                    // columns are used in their text form.
                    String[] progressData = {progressCursor.getString(0), progressCursor.getString(1), progressCursor.getString(2), progressCursor.getString(3), progressCursor.getString(4), progressCursor.getString(5)};
                    wrongProgressList.add(progressData);

                    Logger.getInstance().log("fdhundfsfskjgr", progressData[0] + " " +
                            progressData[1] + " " + progressData[2] + " " + progressData[3] + " " +
                            progressData[4] + " " + progressData[5]);
                    progressCursor.moveToNext();
                }
            }

            progressCursor.close();
        }

        if (!wrongProgressList.isEmpty()) {
            LearningDatabase dbAlphabet = AlphabetDatabase.getInstance(contextRef.get());
            // go through the list of suspicious progress and check if there's subtopic related to the InfoS1 field in letters table but with some other Parent ID
            for (String[] progress : wrongProgressList) {
                // get letter for given subtopic and language
                String getLetterQuery = "Select InfoS1 from Media where ParentMediaID = " + progress[2] + " and LanguageID = " + progress[0] + " and TypeID = 11";
                Cursor letterCursor = dbAlphabet.query(getLetterQuery);

                Logger.getInstance().log("fdhundfsfskjgr", "getLetter. lang: " + progress[0] + ", subtopic: " + progress[2]);

                if (letterCursor != null) {
                    if (letterCursor.getCount() > 0) {
                        letterCursor.moveToFirst();
                        while (!letterCursor.isAfterLast()) {
                            Logger.getInstance().log("fdhundfsfskjgr", "letter: " + letterCursor.getString(0));
                            // find the correct subtopic, with different parent id, but containing the desired letter
                            String correctSubtopicQuery = "Select ParentMediaID, MediaID, InfoS1 from Media where LanguageID = " + progress[0] + " and TypeID = 9 and InfoS1 = " + DatabaseUtils.sqlEscapeString(letterCursor.getString(0)) +
                                    " and ParentMediaID in (Select MediaID from Media where ParentMediaID in (Select MediaID from Media where LanguageID = " + progress[0] + " and TypeID = 5 and InfoN1 = 1))";

                            // The letter text is escaped with sqlEscapeString because it goes in
                            // as a string literal. The language id comes straight from the first
                            // query.
                            Cursor correctSubtopicCursor = dbAlphabet.query(correctSubtopicQuery);

                            if (correctSubtopicCursor != null) {
                                if (correctSubtopicCursor.getCount() > 0) {
                                    // Only the first matching subtopic is used, so each letter
                                    // yields at most one replacement.
                                    correctSubtopicCursor.moveToFirst();

                                    String[] correctProgress = {progress[0], correctSubtopicCursor.getString(0), correctSubtopicCursor.getString(1), progress[3], progress[4], progress[5]};
                                    correctProgressList.add(correctProgress);
                                    // The same old group is queued once per matched letter. The
                                    // first DELETE removes its rows, and the repeats match
                                    // nothing.
                                    progressToDeleteList.add(progress);

                                    Logger.getInstance().log("fdhundfsfskjgr", correctProgress[0] + " " +
                                            correctProgress[1] + " " + correctProgress[2] + " " + correctProgress[3] + " " +
                                            correctProgress[4] + " " + correctProgress[5]);
                                }

                                correctSubtopicCursor.close();
                            }

                            letterCursor.moveToNext();
                        }
                    }

                    letterCursor.close();
                }
            }
        }

        if (!correctProgressList.isEmpty()) {

            // clean up wrong progress
            if (!progressToDeleteList.isEmpty()) {
                for (String[] progress : progressToDeleteList) {
                    // The delete matches SubtopicID against the old group's subtopic id held in
                    // progress[2], for the matching GameType.
                    String deleteQuery = "Delete from progressAbc where SubtopicID = " + progress[2] + " and LanguageID = " + progress[0] + " and GameType = " + progress[5];
                    dbSupervision.execute(deleteQuery);
                }
            }

            // write correct progress into db
            for (String[] data : correctProgressList) {
                // GameID is written as 0 and changed as 1. Progress holds the group's summed
                // value, so several rows of one group become one row.
                String insertQuery = "insert into progressAbc (LanguageID, TopicID, SubtopicID, GameID, GameType, Progress, DataTime, changed) values (" +
                        data[0] + ", " +data[1] + ", " +data[2] + ", 0, " +data[5] + ", " +data[3] + ", " +data[4] + ", 1)";

                dbSupervision.execute(insertQuery);

                Logger.getInstance().log("fdhundfsfskjgr", "insert: " + data[0] + " " +
                        data[1] + " " + data[2] + " " + data[3] + " " +
                        data[4] + " " + data[5]);
            }
        }

        // Mark that this migration fixed the databases
        if (wrongProgressList.isEmpty() || !correctProgressList.isEmpty())
            AppPreferences.markAlphabetMigrated(contextRef.get(), currentLanguageId);
    }

    public final void addStressMarks(SQLiteDatabase db){
        String split = "ALTER TABLE userSettings ADD COLUMN stressMarks INTEGER DEFAULT (0)";

        try {
            db.execSQL(split);
        }catch (SQLException e){
            Logger.getInstance().logException(e);
        }
    }

    /**
     * Copies the keyboard count preference into the kb setting for the stored language id. It
     * touches no table, so it takes no db.
     */
    public final void migrateKeyboardSetting() {
        int kbValue = AppPreferences.getKeyboardCount(contextRef.get());
        AppPreferences.setSettingValueDefault(contextRef.get(), AppUtils.getStoredLanguageId(contextRef.get()), "kb", kbValue);
    }

    /**
     * Closes both static user-data helpers, including this one if it is one of them.
     */
    public void releaseInstances() {
        UserDataDbHelper.closeAll();
    }

    /**
     * IF NOT EXISTS makes a repeat run do nothing. sync defaults to 0, and clearSyncedDurations
     * later deletes rows with sync = 1.
     */
    public final void createInAppDuration(SQLiteDatabase db){
        String inAppDurationTableQuery = "CREATE TABLE IF NOT EXISTS inAppDuration ( id INTEGER primary key autoincrement, courseID INTEGER, day NUMERIC DEFAULT (0), duration NUMERIC DEFAULT (0), sync INTEGER DEFAULT (0));";
        db.execSQL(inAppDurationTableQuery);
    }

    /**
     * Called for old versions up to 9. IF NOT EXISTS makes a repeat run do nothing.
     */
    public final void createOldPhrases(SQLiteDatabase db){
        String oldPhrases = "CREATE TABLE IF NOT EXISTS OldPhrases ( id INTEGER primary key autoincrement, courseID INTEGER DEFAULT (0), lastTimestamp NUMERIC DEFAULT (0), status INTEGER DEFAULT (0));";
        db.execSQL(oldPhrases);
    }

    /**
     * Collects the distinct languageIDs and closes the cursor first, then runs one DELETE per
     * language.
     */
    public final void removeDuplicateProgress(SQLiteDatabase db, String tableName){
        ArrayList<Integer> languageIdsList = new ArrayList<>();
        String languageIdQuery = "Select languageId from " + tableName + " group by languageID";

        Cursor progressCursor = db.rawQuery(languageIdQuery, null);
        if (progressCursor != null) {
            if (progressCursor.getCount() > 0) {
                progressCursor.moveToFirst();
                while (!progressCursor.isAfterLast()) {
                    int languageId = progressCursor.getInt(0);

                    languageIdsList.add(languageId);
                    progressCursor.moveToNext();
                }
            }

            progressCursor.close();
        }

        if(!languageIdsList.isEmpty()){
            for(int languageId: languageIdsList){
                // This keeps one row per p_wp_id for the language and deletes the rest. The row
                // kept is the one with the highest activityCycle in each group.
                String deleteDuplicatesQuery = "Delete from " + tableName + " where languageID = " + languageId
                        + " and id not in (Select id from (Select id, max(activityCycle) from " + tableName + " where languageID = " + languageId
                        + " group by p_wp_id))";
                // With a single max() and bare columns, SQLite takes id from the row holding the
                // maximum. For example, three rows sharing a p_wp_id with activityCycle 1, 3 and 2
                // leave only the row with 3. When the maximum is tied, any one of the tied rows is
                // kept.
                db.execSQL(deleteDuplicatesQuery);
            }
        }
    }

    /**
     * Adds the new columns, then rebuilds Notifications through a temporary backup so the table
     * has exactly these nine columns in this order, with title, message and additionalData NOT
     * NULL. The copy selects id, language, title and message, so these must already exist;
     * language is added by addProgressColumns at step 4.
     */
    public final void upgradeNotifications(SQLiteDatabase db){
        String upgradeQuery1 = "ALTER TABLE Notifications ADD COLUMN app integer DEFAULT (0)";
        String upgradeQuery2 = "ALTER TABLE Notifications ADD COLUMN time NUMERIC DEFAULT (0)";
        String upgradeQuery3 = "ALTER TABLE Notifications ADD COLUMN whenShow NUMERIC DEFAULT (0)";
        String upgradeQuery4 = "ALTER TABLE Notifications ADD COLUMN readed NUMERIC DEFAULT (0)";
        // SQLite refuses to add a NOT NULL column without a non-null default, so an empty text
        // default is given. If a statement throws, the catch below skips the rest, and the
        // queries before it stay applied.
        String upgradeQuery5 = "ALTER TABLE Notifications ADD COLUMN additionalData TEXT NOT NULL DEFAULT ('')";

        // No defaults are needed on title and message because the copy from the backup supplies
        // every column.
        String newNotifications = "CREATE TABLE IF NOT EXISTS Notifications ("
                + "id integer DEFAULT (0), "
                + "language integer DEFAULT (0), "
                + "app integer DEFAULT (0), "
                + "time NUMERIC DEFAULT (0), "
                + "whenShow NUMERIC DEFAULT (0), "
                + "readed integer DEFAULT (0), "
                + "title TEXT NOT NULL, "
                + "message TEXT NOT NULL, "
                + "additionalData TEXT NOT NULL);";

        String oldNotifications = "CREATE TEMPORARY TABLE Notifications_backup ("
                + "id integer DEFAULT (0), "
                + "language integer DEFAULT (0), "
                + "app integer DEFAULT (0), "
                + "time NUMERIC DEFAULT (0), "
                + "whenShow NUMERIC DEFAULT (0), "
                + "readed integer DEFAULT (0), "
                + "title TEXT NOT NULL, "
                + "message TEXT NOT NULL, "
                + "additionalData TEXT NOT NULL)";

        String insertNotifications = "INSERT INTO Notifications_backup SELECT id, language, app, time, whenShow, readed, title, message, additionalData FROM Notifications";
        String deleteNotifications = "DROP TABLE Notifications";
        String insertNewNotifications = "INSERT INTO Notifications SELECT id, language, app, time, whenShow, readed, title, message, additionalData FROM Notifications_backup";
        String deleteBackupNotifications = "DROP TABLE Notifications_backup";


        try {
            db.execSQL(upgradeQuery1);
            db.execSQL(upgradeQuery2);
            db.execSQL(upgradeQuery3);
            db.execSQL(upgradeQuery4);
            db.execSQL(upgradeQuery5);

            // The backup is filled before Notifications is dropped, and the new table is created
            // before the rows are copied back.
            db.execSQL(oldNotifications);
            db.execSQL(insertNotifications);

            db.execSQL(deleteNotifications);
            db.execSQL(newNotifications);

            db.execSQL(insertNewNotifications);
            db.execSQL(deleteBackupNotifications);
        }catch (SQLException e){
            Logger.getInstance().logException(e);
        }
    }

    /**
     * Reads the first userSettings row into a GameSettings2 and writes its values as preferences,
     * some global and some for the stored language id. stressMarks and userDataPrivacy must
     * already exist; steps 11 and 6 add them. If the table has no row, for example after
     * recreateUserSettings emptied it, nothing is written.
     */
    public final void migratePreferences(SQLiteDatabase db) {
        try {
            String query = "Select " +
                    "sound, " +
                    "speechRate, " +
                    "goal, " +
                    "child, " +
                    "imageQuality, " +
                    "learnArticles, " +
                    "justToSpeak, " +
                    "stressMarks, " +
                    "transliteration, " +
                    "keyboard, " +
                    "userFbLike, " +
                    "userDataPrivacy from userSettings";

            Cursor c = db.rawQuery(query, null);

            if (c != null) {
                if(c.getCount() > 0){
                    c.moveToFirst();

                    // Arguments map by position to the constructor. After keyboard it receives
                    // column 11, userDataPrivacy. The two 1f values, new int[2] and the trailing
                    // zeros are fixed values, not read from the table.
                    GameSettings2 gameSettings = new GameSettings2(c.getInt(0), c.getFloat(1), 1f, 1f, c.getInt(2), c.getInt(3), c.getInt(4), c.getInt(5), c.getInt(6), c.getInt(7), c.getInt(8), c.getInt(9), c.getInt(11), 0, 0 , new int[2], 0, 0);

                    int currentLanguageId = AppUtils.getStoredLanguageId(contextRef.get());

                    AppPreferences.setSettingValueGlobal(contextRef.get(), "so", gameSettings.getSpeechRate());
                    AppPreferences.setSettingValueGlobal(contextRef.get(), "sr", gameSettings.getSpeechRate());
                    AppPreferences.setSettingValueGlobal(contextRef.get(), "ch", gameSettings.getChapter());

                    AppPreferences.setSettingValueDefault(contextRef.get(), currentLanguageId, "la", gameSettings.getLanguage());
                    AppPreferences.setSettingValueDefault(contextRef.get(), currentLanguageId, "js", gameSettings.getJumpSpeed());
                    AppPreferences.setSettingValueDefault(contextRef.get(), currentLanguageId, "sm", gameSettings.getScreenMode());
                    AppPreferences.setSettingValueDefault(contextRef.get(), currentLanguageId, "tr", gameSettings.getTransition(contextRef.get()));
                    AppPreferences.setSettingValueDefault(contextRef.get(), currentLanguageId, "kb", gameSettings.getKeyboard());

                    AppPreferences.setSettingValueGlobal(contextRef.get(), "dp", gameSettings.getDisplayPage());
                    // ir and cg get the fixed values 10 and 0, whatever the row holds.
                    AppPreferences.setSettingValueGlobal(contextRef.get(), "ir", 10);
                    AppPreferences.setSettingValueGlobal(contextRef.get(), "cg", 0);
                }

                c.close();
            }

        } catch (Exception e) {
            Logger.getInstance().logException(e);
        }
    }
}
