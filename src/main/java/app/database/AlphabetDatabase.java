/*
 * Picks and keeps one open alphabet database for the current course, read from CourseRepository.
 * getInstance compares the course id with currentVersion, which records the course whose file is
 * open (-1 when none). It checks that course's file with isValidDatabaseFile, falls back to course
 * 0 when the check fails, and closes and reopens only when the chosen course changes.
 */
package app.database;

import android.content.Context;

import app.progress.CourseRepository;

import java.io.File;

public class AlphabetDatabase extends LearningDatabase {
    public static AlphabetDatabase instance = null;
    public static int currentVersion = -1;

    public AlphabetDatabase(Context context, String name, Integer version) {
        super(context.getApplicationContext(), name, version);
    }

    /**
     * Returns true when context is null. A missing file has length 0, so it fails the 100 KB check
     * and the result is false. A 200 KB file that exists gives true.
     */
    public static boolean isValidDatabaseFile(Context context, int id) {
        boolean flag = true;
        if (context != null) {
            String databasePath = context.getDatabasePath("A").getParent() + "/FEL_Alphabet_Android_" + id + ".db";
            File databaseFile = new File(databasePath);

            boolean isV1;
            try {
                long fileLength = databaseFile.length();
                // Files under 100 KB are treated as incomplete and removed
                if (fileLength < 1024 * 100) {
                    databaseFile.delete();
                    isV1 = false;
                } else {
                    isV1 = true;
                }
            } catch (Exception e) {
                // If reading the length throws, the file is kept and only its existence decides
                // the result.
                isV1 = true;
            }

            if (!databaseFile.exists() || !isV1) {
                flag = false;
            }
        }

        return flag;
    }

    public static synchronized void closeInstance() {
        // Reset first, so the next getInstance treats any course as a change.
        currentVersion = -1;
        if (instance != null) {
            instance.close();
            instance = null;
        }
    }

    public static synchronized AlphabetDatabase getInstance(Context context) {
        int id = new CourseRepository(context).getCurrentCourseId();
        if (currentVersion != id) {
            // An invalid file falls back to course 0. An instance already open on course 0 is
            // kept, so later calls for the same invalid course reuse it until the file is valid.
            if (!isValidDatabaseFile(context, id)) {
                id = 0;
            }
            if (currentVersion != id) {
                closeInstance();
                currentVersion = id;
            }
        }

        if (instance == null) {
            instance = new AlphabetDatabase(context, "FEL_Alphabet_Android_" + id + ".db", 3);
        }
        return instance;
    }
}
