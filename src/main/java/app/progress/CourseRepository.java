/*
 * Keeps the user's course codes in the Courses table of the user database and decides which course
 * counts as current. Reads take rows with LanguageID > 0 in cursor order, and the last row counts
 * as the current course. When the AppUtils flag is on and LanguageGroups reports no group
 * fallback, the current course is the AppUtils default course instead. New codes are written by
 * saveCourse, which skips codes already listed, and by replaceCourses, which rebuilds the table so
 * a chosen code ends up last. selectCourse and removeCourse also hand the change to
 * CourseSyncTask.
 */
package app.progress;

import achievements.LanguageGroups;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.database.LearningDatabase;
import app.database.UserDataDbHelper;
import app.sync.CourseSyncTask;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import logging.Logger;

import java.util.ArrayList;

public class CourseRepository {
    /**
     * Used for every database and preference lookup. Only getLastCourseId and getCurrentCourseId
     * check it for null; the other methods pass it on unchecked.
     */
    public Context context;

    public CourseRepository(Context context) {
        this.context = context;
    }

    public void clearCourses() {
        LearningDatabase db = UserDataDbHelper.getUserInstance(context);
        if (db != null) {
            // A null where clause deletes every row. Nothing happens when the user database
            // instance is unavailable.
            db.deleteRows("Courses", null, null);
        }
    }

    public ArrayList<Integer> getAllCourses() {
        ArrayList<Integer> results = new ArrayList<>();

        // In flag mode without group fallback, getCurrentCourseId returns the default course, so
        // the list holds exactly that one code and the table is not read.
        if (AppUtils.isFlagEnabled(context) && !new LanguageGroups().needsGroupFallback(context)) {
            results.add(getCurrentCourseId());
        } else {
            LearningDatabase db = UserDataDbHelper.getUserInstance(context);
            if (db != null) {
                Cursor c = db.query("Select * from Courses where LanguageID > 0 ");
                if (c != null) {
                    try {
                        // Readiness is checked after the query has run. If the database is not
                        // ready or nothing matched, the list stays empty and the finally block
                        // still closes the cursor.
                        if (db.isReady() && c.getCount() > 0) {
                            c.moveToFirst();
                            while (!c.isAfterLast()) {
                                // The value comes from the first column of "Select *". Only
                                // positive values are kept, in addition to the LanguageID > 0
                                // filter in the SQL.
                                int courseCode = c.getInt(0);
                                if (courseCode > 0) {
                                    results.add(courseCode);
                                }
                                c.moveToNext();
                            }
                        }
                    } finally {
                        c.close();
                    }
                }
            }
        }

        // This fallback matters on the table path, for example when the flag is on but group
        // fallback is needed and the table is empty. The caller then still gets one entry, the
        // default course.
        if (results.isEmpty() && AppUtils.isFlagEnabled(context) && new LanguageGroups().isLanguageUngrouped(context)) {
            results.add(AppUtils.getDefaultCourse(context));
        }

        Logger.getInstance().log("getAllCourses:" + results);

        return results;
    }

    public int getCourseCount() {
        // Starts at 1, so the method returns 1 when the database, the cursor or readiness is
        // missing. Otherwise it returns the real count, which can be 0.
        int total = 1;
        LearningDatabase db = UserDataDbHelper.getUserInstance(context);
        if (db != null) {
            Cursor c = db.query("Select Count(*) from Courses where LanguageID > 0 ");
            if (c != null) {
                try {
                    if (db.isReady() && c.getCount() > 0) {
                        c.moveToFirst();
                        // Count(*) always produces one row, so the count is read whenever the
                        // database is ready.
                        total = c.getInt(0);
                    }
                } finally {
                    c.close();
                }
            }
        }

        return total;
    }

    public int getLastCourseId() {
        int courseCode = -1;
        if (context != null) {
            // This method reads the Courses table through the languages database instance, not the
            // user instance that the other methods use.
            LearningDatabase db = UserDataDbHelper.getLanguagesInstance(context);
            if (db != null) {
                try {
                    Cursor c = db.query("Select * from Courses where LanguageID > 0 ");
                    if (c != null) {
                        try {
                            if (db.isReady() && c.getCount() > 0) {
                                // Takes the first column of the last matching row. It stays -1
                                // when the context or database is missing, the database is not
                                // ready, no rows match, or an exception is logged.
                                c.moveToLast();
                                courseCode = c.getInt(0);
                            }
                        } finally {
                            c.close();
                        }
                    }
                } catch (Exception ex) {
                    Logger.getInstance().log("getLastCourseId:" + ex);
                }
            }
        }

        return courseCode;
    }

    /**
     * Unlike getAllCourses, this method ignores the flag and always reads the table. It checks
     * readiness before querying and keeps every first-column value without the positive filter, so
     * replaceCourses sees the real rows.
     */
    public ArrayList<Integer> loadCourseIds() {
        LearningDatabase db = UserDataDbHelper.getUserInstance(context);
        ArrayList<Integer> store = new ArrayList<>();

        if (db != null && db.isReady()) {
            Cursor c = db.query("Select * from Courses where LanguageID > 0 ");
            if (c != null) {
                try {
                    if (c.getCount() > 0) {
                        c.moveToFirst();
                        while (!c.isAfterLast()) {
                            int courseCode = c.getInt(0);
                            store.add(courseCode);
                            c.moveToNext();
                        }
                    }
                } finally {
                    c.close();
                }
            }
        }

        // Same default-course fallback as getAllCourses. It applies only when the table gave
        // nothing.
        if (store.isEmpty() && AppUtils.isFlagEnabled(context) && new LanguageGroups().isLanguageUngrouped(context)) {
            store.add(AppUtils.getDefaultCourse(context));
        }

        return store;
    }

    public int getCurrentCourseId() {
        int courseCode = -1;
        if (context != null) {
            if (AppUtils.isFlagEnabled(context) && !new LanguageGroups().needsGroupFallback(context)) {
                // Flag mode without group fallback skips the table entirely.
                return AppUtils.getDefaultCourse(context);
            } else {
                LearningDatabase db = UserDataDbHelper.getUserInstance(context);
                if (db != null) {
                    try {
                        Cursor c = db.query("Select * from Courses where LanguageID > 0 ");
                        if (c != null) {
                            try {
                                if (db.isReady() && c.getCount() > 0) {
                                    // The last row is the current course. For example, rows 3 then
                                    // 7 give 7; replaceCourses relies on this when it appends the
                                    // chosen code.
                                    c.moveToLast();
                                    courseCode = c.getInt(0);
                                }
                            } finally {
                                c.close();
                            }
                        }
                    } catch (Exception ex) {
                    }
                }

                // Any failure leaves -1, because the catch above swallows exceptions. This
                // includes an empty table or an unready database, and each of these cases maps to
                // the fixed result 16, as does a null context.
                if (courseCode == -1) {
                    return 16;
                }
            }
        } else {
            return 16;
        }

        return courseCode;
    }


    public void selectCourse(int courseCode) {
        // Marks the level warning to be shown, stores the course, then passes the code to
        // CourseSyncTask. setCourse performs only the storing step.
        AppPreferences.setLevelWarningShow(context, true);
        saveCourse(courseCode);
        new CourseSyncTask(context).insertCurrentCourseId(context, courseCode);
    }

    public void setCourse(int courseCode) {
        saveCourse(courseCode);
    }

    public final void saveCourse(int courseCode) {
        // Duplicates are checked against getAllCourses. In flag mode that list holds just the
        // default course, so only that code is treated as already present.
        ArrayList<Integer> courses = getAllCourses();

        if (courses != null && !courses.isEmpty()) {
            if (courses.contains(courseCode)) {
                // The early return also skips the preference update below, so re-selecting a
                // listed code leaves the stored current course unchanged.
                return;
            }
        }

        LearningDatabase db = UserDataDbHelper.getUserInstance(context);
        if (db != null) {
            if (db.isReady()) {
                ContentValues cv = new ContentValues();
                cv.put("LanguageID", courseCode);
                // Appends a row only when the database is ready.
                db.insertRow("Courses", null, cv);
            }
        }

        // The preference is written even when the insert above was skipped.
        AppPreferences.setCurrentCourseCode(context, courseCode);
    }

    /**
     * Rewrites the table so courseCode ends up as the last row, which getCurrentCourseId picks up.
     * The rebuild reads and writes the table directly, since getAllCourses in flag mode may not
     * reflect the table.
     */
    public void replaceCourses(int courseCode) {
        // Reads the rows before clearing them; clearing first would lose the list.
        ArrayList<Integer> courses = loadCourseIds();
        clearCourses();

        if (!courses.isEmpty()) {
            for (int code : courses) {
                // Skips the chosen code so it is not duplicated, then appends it last. For
                // example, a table of 4, 9, 2 with 9 chosen becomes 4, 2, 9.
                if (code != courseCode) {
                    insertCourse(code);
                }
            }
        }

        insertCourse(courseCode);

        // Unlike saveCourse, this always records the chosen code as the current course.
        AppPreferences.setCurrentCourseCode(context, courseCode);
    }

    /**
     * Plain append with no duplicate check, used by replaceCourses during the rebuild.
     */
    private void insertCourse(int courseCode) {
        LearningDatabase db = UserDataDbHelper.getUserInstance(context);
        if (db != null && db.isReady()) {
            ContentValues cv = new ContentValues();
            cv.put("LanguageID", courseCode);
            db.insertRow("Courses", null, cv);
        }
    }

    public void removeCourse(int courseCode) {
        LearningDatabase db = UserDataDbHelper.getUserInstance(context);
        if (db != null) {
            // Deletes every row carrying this LanguageID.
            db.deleteRows("Courses", "LanguageID=" + courseCode, null);
        }

        CourseSyncTask courseSyncTask = new CourseSyncTask(context);
        // Runs even when the database was unavailable, passing state 0 for the course.
        courseSyncTask.saveCourseState(courseCode, 0);
    }
}
