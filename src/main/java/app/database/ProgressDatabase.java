/*
 * Holds per-user progress in a LearningDatabase whose file name is P_ followed by the current
 * user's database name from AppPreferences. One shared instance is built lazily by getInstance and
 * dropped by releaseInstance or releaseDatabase. Releasing it and then calling getInstance again
 * opens whichever user file is current at that moment. onCreate builds three progress tables.
 */
package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.norvotix.utils.AppPreferences;

public class ProgressDatabase extends LearningDatabase {
    public static ProgressDatabase instance;

    public ProgressDatabase(Context ctx, String path, Integer version) {
        super(ctx, path, version);
    }

    public static void releaseInstance() {
        if (instance != null) {
            instance.close();
            instance = null;
        }
    }

    public static synchronized ProgressDatabase getInstance(Context context) {
        if (instance == null) {
            // If the current user database name is u1, the file becomes P_u1; the name is read
            // only when the instance is first built.
            String path = "P_" + AppPreferences.getCurrentUserDb(context);
            instance = new ProgressDatabase(context, path, 1);
        }
        return instance;
    }

    /**
     * Releases the shared static instance, not just this object.
     */
    public void releaseDatabase() {
        releaseInstance();
    }

    /**
     * CREATE TABLES.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // All three tables use IF NOT EXISTS. dashboardProgress stores progress by course, app,
        // topic, subtopic and type; totalProgress adds a timestamp per course and app;
        // levelProgress requires non-null text level and type.
        if (db != null) {
            String strTableDashboardProgress = "CREATE TABLE IF NOT EXISTS dashboardProgress ( "
                    + "id INTEGER primary key autoincrement, "
                    + "courseId INTEGER DEFAULT (0), "
                    + "appId INTEGER DEFAULT (0), "
                    + "topicId INTEGER DEFAULT (0), "
                    + "subtopicId INTEGER DEFAULT (0), "
                    + "type INTEGER DEFAULT (0), "
                    + "progress FLOAT DEFAULT (0)"
                    + ");";
            db.execSQL(strTableDashboardProgress);

            String strTableProgress = "CREATE TABLE IF NOT EXISTS totalProgress ( "
                    + "id integer primary key autoincrement, "
                    + "course integer, "
                    + "app integer, "
                    + "progress float, "
                    + "timestamp integer"
                    + ");";
            db.execSQL(strTableProgress);

            String strTableLevel = "CREATE TABLE IF NOT EXISTS levelProgress ( "
                    + "id INTEGER primary key autoincrement, "
                    + "course INTEGER DEFAULT (0), "
                    + "app INTEGER DEFAULT (0), "
                    + "level TEXT NOT NULL, "
                    + "type TEXT NOT NULL, "
                    + "progress FLOAT"
                    + ");";
            db.execSQL(strTableLevel);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
