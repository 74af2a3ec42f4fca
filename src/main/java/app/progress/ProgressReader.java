/*
 * Computes progress ratios from three databases: Media in AlphabetDatabase for topic structure,
 * progressAbc in the user database for earned points, and dashboardProgress in ProgressDatabase
 * for cached dashboard values. getCourseAverage averages getTopicProgress over a course's root
 * topics. getTopicProgress divides the points from getSubtopicProgress by the number of subtopics.
 * The two load methods read three per-type values and pass them through replaceNaN.
 */
package app.progress;

import android.content.Context;
import android.database.Cursor;

import app.database.AlphabetDatabase;
import app.database.LearningDatabase;
import app.database.ProgressDatabase;
import app.database.UserDataDbHelper;

public class ProgressReader {
    public float getCourseAverage(Context context, int courseCode) {
        // Root topics are the children of Media rows with TypeID 5, the given LanguageID and
        // InfoN1 = 2.
        String getRootTopics = "Select MediaId from Media where ParentMediaID in (Select MediaID from Media where TypeID = 5 and LanguageID = " + courseCode + " and InfoN1 = 2)";
        float courseAvgProgress = 0;
        float total = 0;
        Cursor cursor = AlphabetDatabase.getInstance(context).query(getRootTopics);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                total = cursor.getCount();
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    int topicId = cursor.getInt(0);
                    float tmpProgress = getTopicProgress(context, courseCode, topicId);
                    courseAvgProgress += tmpProgress;
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        // Plain mean over root topics. When there are none, total stays 0 and the float division
        // 0/0 yields NaN.
        return courseAvgProgress / total;
    }

    public float getSubtopicProgress(Context context, int courseCode, int rootAlphabet, int subalphabet) {
        LearningDatabase db = UserDataDbHelper.getUserInstance(context);
        // Takes the best Progress per subtopic, then sums those maxima. Passing -1 covers every
        // subtopic of the topic. For example, subtopic A with rows 0.4 and 0.9 and subtopic B with
        // 0.5 give 1.4.
        String calcAvgMax = "SELECT SUM(p) " +
                "FROM (select max(Progress) as p from progressAbc " +
                "WHERE languageID = " + courseCode + " and TopicID = " + rootAlphabet +
                (subalphabet != -1 ? (" and SubtopicID = " + subalphabet) : "") +
                " group by SubtopicID) as a";
        float alphabetAvailablePoints = 0;
        Cursor cursor = db.query(calcAvgMax);
        if (cursor != null) {
            // The result stays 0 when the cursor is missing, the database is not ready or no row
            // came back.
            if (db.isReady() && cursor.getCount() > 0) {
                cursor.moveToFirst();
                alphabetAvailablePoints = cursor.getFloat(0);
            }
            cursor.close();
        }
        String message = "Alphabet Subtopic progress query: " + calcAvgMax + " " + alphabetAvailablePoints;

        return alphabetAvailablePoints;
    }


    public float getTopicProgress(Context context, int courseCode, int rootAlphabet) {
        float earnedPoints = getSubtopicProgress(context, courseCode, rootAlphabet, -1);

        // Counts the TypeID 9 children of the topic in the same language; this count is the
        // topic's maximum points.
        String getSubtopicsSQL = "Select count() from Media where LanguageID = " + courseCode + " and TypeID = 9" +
                " and ParentMediaID = " + rootAlphabet + " order by OrderID ASC";
        // Stays 1 only if the cursor is null or empty, because count() otherwise returns a row.
        float alphabetOptimalPoints = 1;
        Cursor cursor = AlphabetDatabase.getInstance(context).query(getSubtopicsSQL);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                alphabetOptimalPoints = cursor.getFloat(0);
            }
            cursor.close();
        }

        String message = rootAlphabet + " " + earnedPoints + " " + alphabetOptimalPoints + " ";

        // For example, 1.4 earned points over 2 subtopics gives 0.7.
        float progress = earnedPoints / alphabetOptimalPoints;

        message += progress;

        return progress;
    }


    public float[] loadDashboardProgress(Context context, int courseId, int appID, int topicId, int subtopicCode) {
        float[] progress = new float[3];
        try {
            LearningDatabase db = ProgressDatabase.getInstance(context);
            // Reads the cached values for one subtopic. Type 0, 1 and 2 go to the matching slot,
            // and types with no row stay 0.
            String sql = "Select type, progress from dashboardProgress where " +
                    "courseId = " + courseId + " and " +
                    "appId = " + appID + " and " +
                    "topicId = " + topicId + " and " +
                    "subtopicId = " + subtopicCode + " order by type";
            Cursor cursor = db.query(sql);
            if (cursor != null) {
                if (db.isReady() && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        // Types outside 0 to 2 are ignored.
                        if (cursor.getInt(0) == 0) {
                            progress[0] = cursor.getFloat(1);
                        }
                        if (cursor.getInt(0) == 1) {
                            progress[1] = cursor.getFloat(1);
                        }
                        if (cursor.getInt(0) == 2) {
                            progress[2] = cursor.getFloat(1);
                        }

                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
        } catch (IllegalStateException ex) {
        }

        return replaceNaN(progress);
    }

    public float[] loadAverageProgress(Context context, int courseId, int appID, int topicId) {
        float[] progress = new float[3];
        try {
            LearningDatabase db = ProgressDatabase.getInstance(context);
            // Averages each type over every subtopic row of the topic. For example, type 1 rows
            // 0.2 and 0.6 give 0.4.
            String sql = "Select type, sum(progress)/ count() " +
                    " from dashboardProgress where " +
                    "courseId = " + courseId + " and " +
                    "appId = " + appID + " and " +
                    "topicId = " + topicId + " group by type";
            Cursor cursor = db.query(sql);
            if (cursor != null) {
                if (db.isReady() && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        if (cursor.getInt(0) == 0) {
                            progress[0] = cursor.getFloat(1);
                        }
                        if (cursor.getInt(0) == 1) {
                            progress[1] = cursor.getFloat(1);
                        }
                        if (cursor.getInt(0) == 2) {
                            progress[2] = cursor.getFloat(1);
                        }

                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
        } catch (IllegalStateException ex) {
        }
        return replaceNaN(progress);
    }

    /**
     * Replaces NaN slots with 0 in place and returns the same array; each float widens to double
     * for the check.
     */
    public final float[] replaceNaN(float[] progress) {
        for(int i = 0; i < progress.length; i++){
            progress[i] = Double.isNaN(progress[i]) ? 0 : progress[i];
        }
        return progress;
    }
}
