package stats;

/**
 * Maps a course id to the key its stored answers and old phrases sit under, and back.
 */
public class StatsTracker {
    public static final String PREFIX = "c";

    public String getCourseNode(int courseId) {
        return PREFIX + courseId;
    }

    public String getCourseInfo(int courseId) {
        return getCourseNode(courseId);
    }

    /** -1 for a key that names no course. */
    public int getCourseId(String node) {
        try {
            return Integer.parseInt(node.startsWith(PREFIX) ? node.substring(PREFIX.length()) : node);
        } catch (RuntimeException e) {
            return -1;
        }
    }
}
