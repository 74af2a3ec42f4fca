/*
 * Stores time spent in the app and in games, plus streak data, in a per-user database file named
 * from the current user id. getInstance builds the shared instance on first use. Later calls
 * return it unchanged even if the current user changes, until closeInstance clears it. Upgrading
 * from version 1 adds the game-time and streak tables and marks rewards 1 to 4 for every course.
 */
package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import achievements.AchievementManager;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import events2.CourseColor;

import java.util.ArrayList;

public class DurationDatabase extends LearningDatabase {
    public static DurationDatabase instance = null;

    public DurationDatabase(Context context, String fileName, Integer dbVersion) {
        super(context, fileName, dbVersion);
    }

    public static synchronized void closeInstance() {

        if (instance != null) {
            instance.close();
            instance = null;
        }
    }

    public static synchronized DurationDatabase getInstance(Context context) {
        if (instance == null) {
            // For example, user id abc gives the file name D_abc, with no extension added here.
            String filename = "D_" + AppPreferences.getCurrentUserId(context);
            instance = new DurationDatabase(context, filename, 2);
        }
        return instance;
    }

    public void closeDatabase() {
        // Closes and clears the shared instance, whichever object this is called on.
        closeInstance();
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        if (sqLiteDatabase != null) {
            // inAppDuration gets an autoincrement id; inGameDuration and streak have no key, so
            // their rows can repeat.
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS inAppDuration ( id INTEGER primary key autoincrement, courseID INTEGER, day NUMERIC DEFAULT (0), duration NUMERIC DEFAULT (0), sync INTEGER DEFAULT (0));");
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS inGameDuration ( courseID INTEGER, cycle INTEGER, day NUMERIC DEFAULT (0), duration NUMERIC DEFAULT (0), sync INTEGER DEFAULT (0));");
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS streak ( course INTEGER, best INTEGER, last INTEGER, last_day INTEGER, total_d INTEGER, sync INTEGER);");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        if (oldVersion == 1) {
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS inGameDuration ( courseID INTEGER, cycle INTEGER, day NUMERIC DEFAULT (0), duration NUMERIC DEFAULT (0), sync INTEGER DEFAULT (0));");
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS streak ( course INTEGER, best INTEGER, last INTEGER, last_day INTEGER, total_d INTEGER, sync INTEGER);");

            // Rewards 1 to 4 are set as marked for each course AppUtils.getCourses returns, once,
            // during this upgrade.
            AchievementManager achievementManager = new AchievementManager();
            ArrayList<CourseColor> courses = AppUtils.getCourses(contextRef.get());
            for (int i = 0; i < courses.size(); i++) {
                achievementManager.setRewardMarked(contextRef.get(), courses.get(i).getCourseId(), 1, true);
                achievementManager.setRewardMarked(contextRef.get(), courses.get(i).getCourseId(), 2, true);
                achievementManager.setRewardMarked(contextRef.get(), courses.get(i).getCourseId(), 3, true);
                achievementManager.setRewardMarked(contextRef.get(), courses.get(i).getCourseId(), 4, true);
            }
        }
    }
}
