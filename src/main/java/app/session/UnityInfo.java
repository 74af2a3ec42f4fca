/*
 * Keeps a process-wide name in a volatile static field and reports whether it begins with the
 * prefix "Unity.". A null name, which is the starting value, counts as not matching.
 */
package app.session;


public final class UnityInfo {


    public static final UnityInfo INSTANCE = new UnityInfo();

    /**
     * Volatile, so a write from one thread is visible to reads on other threads.
     */
    public static volatile String unityName = null;

    /**
     * Safe getter for Unity name
     */
    public static String getUnityName() {
        return unityName;
    }

    public static boolean isUnity() {
        // Copies the field once, so the null check and the prefix test see the same value even if
        // another thread writes to it in between.
        String name = unityName;

        if (name == null)
            return false;

        return name.startsWith("Unity.");
    }

}
