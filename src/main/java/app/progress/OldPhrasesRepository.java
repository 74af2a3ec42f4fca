/*
 * Stores and reads per-course OldPhrases rows (courseID, lastTimestamp, status) in the user
 * database. It also reads and writes two transfer counters kept in AppPreferences and maps them to
 * a state code in getCourseState. getCourseList turns the current course list into StatsTracker
 * course info.
 */
package app.progress;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import app.database.LearningDatabase;
import app.database.UserDataDbHelper;
import com.norvotix.utils.AppPreferences;
import stats.StatsTracker;

public class OldPhrasesRepository {
    public int getStoredValue(Context context) {
        return AppPreferences.getFlowersTransferCount(context);
    }

    /**
     * Examples: both counters 0 gives 2; stored value 0 with a positive count gives 3; any other
     * non-zero combination gives 0 when hasLevels is false and 2 when it is true.
     */
    public int getCourseState(Context context, boolean hasLevels) {
        int transferredOldReward = getStoredValue(context);
        int transferredOldRewardCount = getStoredCount(context);
        int newResult = 2;
        if (transferredOldReward != 0 || transferredOldRewardCount != 0) {
            if (transferredOldReward == 0 && transferredOldRewardCount > 0) {
                newResult = 3;
            } else {
                if (hasLevels == false) {
                    newResult = 0;
                }
            }
        }
        return newResult;
    }

    public ArrayList getCourseList(Context context) {
        ArrayList<Integer> courses = new CourseRepository(context).getAllCourses();
        StatsTracker st = new StatsTracker();
        ArrayList courseInfo = new ArrayList<>();
        // Keeps the order of getAllCourses, so in flag mode the list holds only the default
        // course.
        for (int code : courses) {
            courseInfo.add(st.getCourseInfo(code));
        }
        return courseInfo;
    }

    public int getOldPhraseStatus(LearningDatabase db, int courseCode) {
        int status = 0;
        String sql = "Select status from OldPhrases where courseID = " + courseCode;
        Cursor cursor = db.query(sql);
        if (cursor != null) {
            // Returns 0 when the course has no row, otherwise the first row's status.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                status = cursor.getInt(0);
            }
            cursor.close();
        }
        return status;
    }


    public long getOldPhraseTimestamp(Context context, int courseCode) {
        LearningDatabase db = UserDataDbHelper.getUserInstance(context);
        long timestamp = 0;
        String sql = "Select lastTimestamp, status from OldPhrases where courseID = " + courseCode;
        // status is also selected but only lastTimestamp is read. Returns 0 when there is no row.
        Cursor cursor = db.query(sql);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                timestamp = cursor.getLong(0);
            }
            cursor.close();
        }
        return timestamp;
    }

    public int getStoredCount(Context context) {
        return AppPreferences.getFlowersTransferCountTransferred(context);
    }

    public void saveOldPhrase(LearningDatabase db, int courseCode, long timestamp, int status) {
        ContentValues values = new ContentValues();
        values.put("courseID", courseCode);
        values.put("lastTimestamp", timestamp);
        values.put("status", status);
        // Works as an upsert keyed on courseID: update first, and insert the full row only when no
        // row matched.
        if (db.updateRows("OldPhrases", values,
                "courseID = ? ",
                new String[]{String.valueOf(courseCode)}) == 0) {
            db.insertRow("OldPhrases", null, values);
        }
    }

    public void setStoredValue(Context context, int i) {
        AppPreferences.setFlowersTransferCount(context, i);
    }

    public void updateOldPhraseStatus(Context context, int courseCode, int firstStatusValue) {
        LearningDatabase db = UserDataDbHelper.getUserInstance(context);
        ContentValues values = new ContentValues();
        values.put("status", firstStatusValue);

        // Only status is changed on an existing row, so its lastTimestamp stays as stored.
        if (db.updateRows("OldPhrases", values,
                "courseID = ? ",
                new String[]{String.valueOf(courseCode)}) == 0) {
            // courseID and a zero timestamp are added only for the insert, giving a new row a
            // complete set of columns.
            values.put("courseID", courseCode);
            values.put("lastTimestamp", 0);
            db.insertRow("OldPhrases", null, values);
        }
    }

    public void saveValue(Context context, int i) {
        AppPreferences.setFlowersTransferCountTransferred(context, i);
    }
}
