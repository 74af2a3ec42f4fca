package app.model.progress;

/**
 * Progress of one subtopic of a course, one value per progress type (negative: nothing to store).
 */
public class CourseProgress {
    public int courseId, appId, topicId, subtopicId;
    public float[] progress;

    public CourseProgress(int courseId, int appId, int topicId, int subtopicId, float[] progress) {
        this.courseId = courseId;
        this.appId = appId;
        this.topicId = topicId;
        this.subtopicId = subtopicId;
        this.progress = progress;
    }

    public int getCourseId() { return courseId; }
    public int getAppId() { return appId; }
    public int getTopicId() { return topicId; }
    public int getSubtopicId() { return subtopicId; }
}
