/*
 * An AsyncTask started with the course id as its only parameter. doInBackground reads the alphabet
 * average and the word and phrase bar values, and onPostExecute hands the ProgressResult to the
 * callback on the main thread. Set the callback before the task finishes, or the result is
 * dropped.
 */
package app.progress;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

import results.ProgressResult;

/**
 * Works out a course's total progress off the main thread: the alphabet's average over its topics,
 * and words and phrases over the given level ids (comma separated); the callback gets the result.
 */
public class ProgressLoader extends AsyncTask<Integer, Void, ProgressResult> {
    /**
     * Held weakly so a pending task does not keep the screen's context reachable; once it is gone,
     * no result is made.
     */
    public final WeakReference<Context> contextRef;
    public final String wordLevelIds, phraseLevelIds;
    public ProgressCallback callback;

    public ProgressLoader(Context context, String wordLevelIds, String phraseLevelIds) {
        contextRef = new WeakReference<>(context);
        this.wordLevelIds = wordLevelIds;
        this.phraseLevelIds = phraseLevelIds;
    }

    public void setCallback(ProgressCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ProgressResult doInBackground(Integer... params) {
        Context context = contextRef.get();
        if (context == null) return null;
        int courseId = params[0];
        // A NaN average is reported as 0.
        float alphabet = new ProgressReader().getCourseAverage(context, courseId);
        return new ProgressResult(Float.isNaN(alphabet) ? 0 : alphabet, total(context, courseId, 2, wordLevelIds), total(context, courseId, 3, phraseLevelIds));
    }

    private static float[] total(Context context, int courseId, int type, String levelIds) {
        // A null or empty id list falls back to "1", as levelIds does. The triple is reordered as
        // in calculateGroupProgress: known plus game progress, known plus not due, known.
        float[] r = new ProgressBarCalculator().calculateProgress(context, courseId, type, levelIds == null || levelIds.isEmpty() ? "1" : levelIds);
        return new float[]{r[1] + r[2], r[0] + r[2], r[2]};
    }

    @Override
    protected void onPostExecute(ProgressResult result) {
        if (result != null && callback != null) callback.onResult(result);
    }

    public interface ProgressCallback {
        void onResult(ProgressResult result);
    }
}
