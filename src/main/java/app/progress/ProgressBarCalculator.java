package app.progress;

import android.content.Context;

import app.database.LearningDatabase;
import app.database.UserDataDbHelper;
import app.games.model.Option;

import com.norvotix.utils.AppUtils;

import java.util.ArrayList;

/**
 * Progress bars of a course, from the items of its levels (type 2 words, 3 phrases): the share
 * marked known, the share of game progress of the rest, and the part of that not due for review.
 */
public class ProgressBarCalculator {

    /** {progress not due for review, game progress, known share} of the items of the levels. */
    public float[] calculateProgress(Context context, int courseId, int type, String levelIds) {
        float[] r = new float[3];
        try {
            ProgressSyncTask task = new ProgressSyncTask(context, courseId);
            Option items = AppUtils.queryWordIds(context, type, task.buildTranslationQuery(type, levelIds));
            if (items.getWeight() <= 0) return r;
            ProgressSyncTask.ProgressCalculator calc = task.new ProgressCalculator();
            LearningDatabase db = UserDataDbHelper.getUserInstance(context);
            String ids = items.getLabel();
            r[2] = calc.firstValueFromCursor(db, calc.buildLearnedQuery(courseId, type, ids), items.getWeight());
            int started = task.lockedContent ? task.countKnown(type, db, ids) : 0;
            r[1] = calc.averageFromCursor(db, calc.buildProgressQuery(courseId, type, ids, task.restrictedMode, task.strictMode,
                    task.lockedContent, started, false, task.selectedGames), items.getWeight());
            if (r[1] > 0)
                r[0] = calc.estimateWithCount(db, "SELECT distinct activityCorrectAnswerDate, activityCycle, activityState from "
                        + ForgettingCurve.getProgressTable(type) + " where p_WP_ID in(" + ids + ") and languageID = " + courseId
                        + " and activityState != 0 and isKnow != 1", items.getWeight(), r[1]);
        } catch (Exception ignored) {
        }
        return r;
    }

    /** The course's level ids for the type, comma separated. */
    public String levelIds(Context context, int courseId, int type) {
        StringBuilder ids = new StringBuilder();
        for (Object state : (ArrayList<?>) new LevelStateStore(context).getAllLevelsState(courseId, type)) {
            if (ids.length() > 0) ids.append(",");
            ids.append(((LevelStateStore.LevelState) state).getLevelId());
        }
        return ids.length() > 0 ? ids.toString() : "1";
    }

    public float[] getBarSegments(Context context, int courseId, int type) {
        return calculateProgress(context, courseId, type, levelIds(context, courseId, type));
    }

    /** Known plus game progress; modes 1 words, 2 phrases, 3 the mean of both. */
    public float getOverallProgress(Context context, int courseId, int modes) {
        float sum = 0;
        int n = 0;
        for (int type = 2; type <= 3; type++) {
            if ((modes & (type - 1)) == 0) continue;
            float[] r = getBarSegments(context, courseId, type);
            sum += r[1] + r[2];
            n++;
        }
        return n == 0 ? 0 : sum / n;
    }

    /** Module 1 words, 2 phrases. */
    public float calculateModuleProgress(Context context, int courseId, int module) {
        return getOverallProgress(context, courseId, module);
    }

    /** {known plus game progress, known plus progress not due, known} of group 2 (words) or 3 (phrases). */
    public float[] calculateGroupProgress(Context context, int courseId, int group) {
        float[] r = getBarSegments(context, courseId, group);
        return new float[]{r[1] + r[2], r[0] + r[2], r[2]};
    }
}
