package results;

/**
 * Total progress of a course's three apps: the alphabet as one value, words and phrases each as
 * {known plus game progress, known plus progress not yet due, known}.
 */
public class ProgressResult {
    public final float firstCourseProgress;
    public final float[] secondCourseProgress, thirdCourseProgress;

    public ProgressResult(float firstCourseProgress, float[] secondCourseProgress, float[] thirdCourseProgress) {
        this.firstCourseProgress = firstCourseProgress;
        this.secondCourseProgress = secondCourseProgress;
        this.thirdCourseProgress = thirdCourseProgress;
    }

    public float getFirstCourseProgress() { return firstCourseProgress; }
    public float[] getSecondCourseProgress() { return secondCourseProgress; }
    public float[] getThirdCourseProgress() { return thirdCourseProgress; }
}
