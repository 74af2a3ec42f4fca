/*
 * Keeps the learner's reward tallies: bees are stored per course and app in the earnings table of
 * the user database, while flowers are a single count in app preferences. Reads either sum every
 * stored row, total one course with SUM, or fetch one course-and-app row, and both int[] results
 * put flowers at index 0 and bees at index 1. saveEarnings adds flowers to preferences, folds new
 * bees into the matching row or inserts one, adds both amounts to temp counters, then passes
 * whatever those counters hold to the sync manager for upload.
 */
package app.progress;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;

import app.database.LearningDatabase;
import app.database.UserDataDbHelper;
import app.sync.UserSyncManager;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import java.util.ArrayList;

public class EarningsStore {
    /**
     * Sums bees across every loaded row, so all courses and apps count; an empty table gives 0.
     */
    public int totalBees(@NonNull Context context) {
        ArrayList<Earning> earnings = loadEarnings(context);
        int total = 0;
        if (!earnings.isEmpty()) {
            for (Earning earning : earnings) {
                total += earning.getBees();
            }
        }
        return total;
    }

    @NonNull
    public ArrayList<Earning> loadEarnings(@NonNull Context context) {
        ArrayList<Earning> results = new ArrayList<>();
        // Columns are read by position below, with 0 as course, 1 as app and 2 as bees, so
        // reordering the select list changes which Earning field gets which value.
        Cursor cursor = UserDataDbHelper.getUserInstance(context).query("Select courseID, appID, bees from earnings");
        // A null cursor or zero rows yields an empty list, never null.
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    results.add(new Earning(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2)));
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        return results;
    }

    @NonNull
    public int[] getCurrentCourseTotals(@NonNull Context context) {
        // The course id comes from the stored language id, so this matches getCourseTotals for the
        // current course.
        return queryCourseTotals(context, AppUtils.getStoredLanguageId(context));
    }

    @NonNull
    public int[] getCourseTotals(@NonNull Context context, int courseId) {
        return queryCourseTotals(context, courseId);
    }

    @NonNull
    public int[] getCourseAppTotals(@NonNull Context context, int courseId, int appId) {
        // Bees come from the first matching row only; with no row they stay 0, so course 4 and app
        // 2 with no earnings give {flowers, 0}.
        int[] totals = new int[2];
        Cursor cursor = UserDataDbHelper.getUserInstance(context).query("Select courseID, bees from earnings where courseID = " + courseId + " And appID = " + appId);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                totals[1] = cursor.getInt(1);
            }
            cursor.close();
        }
        // Flowers are one global preference value, so every totals call returns the same index 0
        // whatever course or app is asked for.
        totals[0] = AppPreferences.getFlowers(context);
        return totals;
    }

    @NonNull
    public final int[] queryCourseTotals(@NonNull Context context, int courseId) {
        int[] totals = new int[2];
        // SUM adds the rows of every app in the course, so these bees can exceed any single
        // getCourseAppTotals value.
        Cursor cursor = UserDataDbHelper.getUserInstance(context).query("Select courseID, SUM(bees) from earnings where courseID = " + courseId);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                totals[1] = cursor.getInt(1);
            }
            cursor.close();
        }
        totals[0] = AppPreferences.getFlowers(context);
        return totals;
    }

    public void addFlowers(@NonNull Context context, int flowers) {
        // App id 2 with zero bees runs only the flowers branch and the upload check; that upload
        // also sends any bees pending for app 2 in the current course.
        saveEarnings(context, 2, flowers, 0);
    }

    /**
     * Only positive amounts are recorded; zero or negative flowers or bees skip their branch, but
     * the upload check still runs on what the temp counters already hold.
     */
    public void saveEarnings(@NonNull Context context, int appId, int flowers, int bees) {
        int courseId = AppUtils.getStoredLanguageId(context);
        if (flowers > 0) {
            AppPreferences.addFlowers(context, flowers);
            AppPreferences.addFlowersTemp(context, flowers);
        }
        if (bees > 0) {
            LearningDatabase db = UserDataDbHelper.getUserInstance(context);
            // Reads the stored bees for this course and app so the update writes a running total:
            // stored 10 plus 5 new writes 15.
            int[] totals = getCourseAppTotals(context, courseId, appId);
            ContentValues values = new ContentValues();
            values.put("courseID", courseId);
            values.put("appID", appId);
            values.put("bees", totals[1] + bees);
            // Insert a new row when there is no existing row for this course and app
            if (db.updateRows("earnings", values, "courseID = ?  AND appID = ?",
                    new String[]{String.valueOf(courseId), String.valueOf(appId)}) == 0) {
                // With no row the stored total read above was 0, so the insert carries just the
                // new bees.
                ContentValues insertValues = new ContentValues();
                insertValues.put("courseID", courseId);
                insertValues.put("appID", appId);
                insertValues.put("bees", bees);
                db.insertRow("earnings", null, insertValues);
            }
            AppPreferences.addBeesTemp(context, courseId, appId, bees);
        }
        // Read after the writes above, so the upload includes this call's amounts plus anything
        // earlier that is still in the temp counters.
        int pendingFlowers = AppPreferences.getFlowersTemp(context);
        int pendingBees = AppPreferences.getBeesTemp(context, courseId, appId);
        if (pendingFlowers > 0 || pendingBees > 0) {
            // The language id is read again instead of reusing courseId; both come from the same
            // stored value.
            new UserSyncManager().uploadLevelFlowers(context, AppUtils.getStoredLanguageId(context), appId, pendingFlowers, pendingBees);
        }
    }

    /**
     * Immutable row snapshot whose constructor takes course, app and bees in the same order
     * loadEarnings reads columns 0 to 2.
     */
    public static class Earning {
        public final int bees;
        public final int appId;
        public final int courseId;

        public Earning(int courseId, int appId, int bees) {
            this.courseId = courseId;
            this.appId = appId;
            this.bees = bees;
        }

        public int getBees() {
            return bees;
        }

        public int getAppId() {
            return appId;
        }

        public int getCourseId() {
            return courseId;
        }
    }
}
