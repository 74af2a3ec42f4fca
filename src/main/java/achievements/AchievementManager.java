/*
 * Tracks a learner's achievements in four categories per language and user, with type codes 1
 * words, 2 sentences, 3 streak and 4 time. Threshold tables come from the bundled
 * achievements.json asset. Current counts come from ProgressSyncTask and StudyTimeTracker, and the
 * find methods map a count onto the highest threshold reached. Stored progress and reward marks
 * live in the "language_achievements" SharedPreferences under keys built from category, current
 * user database and language id, and are reconciled with one Firestore document per language by
 * the upload and download methods. Icon images arrive as a password-protected zip that a
 * background thread unpacks, downscales for screen density and copies to filesDir/Achievements,
 * while an int resources_state records how far this has got.
 */
package achievements;

import com.google.firebase.auth.FirebaseUser;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import app.progress.ProgressSyncTask;
import app.progress.StudyTimeTracker;
import app.resources.ResourceIds2;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.FileDownloaderUtil;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.firebase.firestore.SetOptions;
import com.google.firebase.firestore.DocumentSnapshot;

import net.lingala.zip4j.core.ZipFile;

import net.lingala.zip4j.exception.ZipException;

import net.lingala.zip4j.model.FileHeader;

/**
 * Holds no mutable state of its own; everything lives in prefs, files or Firestore, so fresh
 * instances such as those created inside AchievementItem behave the same as any other.
 */
public class AchievementManager {

    /**
     * Path segments for the Firestore location app/c_v1/u/<uid>/ac/<languageId> used by both cloud
     * sync methods.
     */
    public final String rootCollection = "app";
    public final String versionCollection = "c_v1";
    public final String usersCollection = "u";
    public final String achievementsCollection = "ac";
    /**
     * Field names inside that document for the four categories' progress; upload and download must
     * use the same keys.
     */
    public final String wordsKey = "wo";
    public final String sentencesKey = "se";
    public final String streakKey = "st";
    public final String timeKey = "ti";

    /**
     * Picks the highest time achievement reached. minutes is the getTotalDays result divided by 60
     * using integer division. Entries at positions 0–5 are compared against minutes and later ones
     * against minutes/60. Example with position 5 threshold 60 and position 6 threshold 2: minutes
     * 90 passes 90 ≥ 60, becomes 1, and 1 < 2 returns position 5. Passing timeA reuses an already
     * parsed table; null loads it from the asset.
     */
    public AchievementItem findTimeAchievement(Context ctx, int languageId, ArrayList<AchievementItem> timeA) {
        ArrayList<AchievementItem> timeAchievements;

        StudyTimeTracker timeTracker = new StudyTimeTracker();
        int minutes = timeTracker.getTotalDays(ctx, languageId) / 60;

        if (timeA == null) {
            timeAchievements = getTimeAchievements(ctx);
        } else {
            timeAchievements = timeA;
        }

        for (int i = 0; i < timeAchievements.size(); i++) {
            int value = minutes;
            if (i > 5) {
                value /= 60;
            }
            if (value >= timeAchievements.get(i).value) {
                // The conversion happens only after the position-5 check has passed, so that
                // entry's own threshold is compared in minutes while the next entry's threshold is
                // compared in minutes/60.
                if (i == 5) {
                    value /= 60;
                }
                // At the last position Math.min makes the "next" entry the entry itself, so value
                // < value is false and the loop never returns it; the check after the loop covers
                // that case.
                if (value < timeAchievements.get(Math.min((timeAchievements.size() - 1), i + 1)).value) {
                    return timeAchievements.get(i);
                }
            }
        }

        // Above every threshold the last entry is returned. With an empty table the loop does not
        // run and get(-1) throws IndexOutOfBoundsException.
        if (minutes / 60 >= timeAchievements.get(timeAchievements.size() - 1).value) {
            return timeAchievements.get(timeAchievements.size() - 1);
        }

        // Below the first threshold the result is a blank item with type and id 0. reduceProgress
        // turns this into progress 0.
        return new AchievementItem();
    }

    /**
     * Same range search as the time lookup, but in a single unit: it returns the entry at position
     * i when its value ≤ count < the value at position i+1. The count is element 1 of
     * countDailyLearning(2). Example with thresholds 10, 50, 100: count 60 returns the 50 entry;
     * count 150 finds no match in the loop and the final check returns 100; count 5 yields the
     * blank item.
     */
    public AchievementItem findWordAchievement(Context ctx, int languageId, ArrayList<AchievementItem> wordA) {
        ArrayList<AchievementItem> wordAchievements;

        ProgressSyncTask syncTask = new ProgressSyncTask(ctx, languageId);
        int[] result = syncTask.countDailyLearning(2);
        int value = result[1];
        if (wordA == null) {
            wordAchievements = getWordAchievements(ctx);
        } else {
            wordAchievements = wordA;
        }
        for (int i = 0; i < wordAchievements.size(); i++) {
            if (value >= wordAchievements.get(i).value && value < wordAchievements.get(Math.min((wordAchievements.size() - 1), i + 1)).value) {
                return wordAchievements.get(i);
            }
        }

        if (value >= wordAchievements.get(wordAchievements.size() - 1).value) {
            return wordAchievements.get(wordAchievements.size() - 1);
        }

        return new AchievementItem();
    }

    /**
     * Identical range search over the sentence table, using element 1 of countDailyLearning(3).
     * Values must rise with position for the first match to be the highest level reached.
     */
    public AchievementItem findSentenceAchievement(Context ctx, int languageId, ArrayList<AchievementItem> sentenceA) {
        ArrayList<AchievementItem> sentenceAchievements;

        ProgressSyncTask syncTask = new ProgressSyncTask(ctx, languageId);
        int[] result = syncTask.countDailyLearning(3);
        int value = result[1];

        if (sentenceA == null) {
            sentenceAchievements = getSentenceAchievements(ctx);
        } else {
            sentenceAchievements = sentenceA;
        }

        for (int i = 0; i < sentenceAchievements.size(); i++) {
            if (value >= sentenceAchievements.get(i).value && value < sentenceAchievements.get(Math.min((sentenceAchievements.size() - 1), i + 1)).value) {
                return sentenceAchievements.get(i);
            }
        }

        if (value >= sentenceAchievements.get(sentenceAchievements.size() - 1).value) {
            return sentenceAchievements.get(sentenceAchievements.size() - 1);
        }

        return new AchievementItem();
    }

    /**
     * Identical range search over the streak table; the count is element 1 of the array returned
     * by getStreak.
     */
    public AchievementItem findStreakAchievement(Context ctx, int languageId, ArrayList<AchievementItem> streakA) {
        ArrayList<AchievementItem> streakAchievements;

        StudyTimeTracker studyTracker = new StudyTimeTracker();
        int value = studyTracker.getStreak(ctx, languageId)[1];

        if (streakA == null) {
            streakAchievements = getStreakAchievements(ctx);
        } else {
            streakAchievements = streakA;
        }

        for (int i = 0; i < streakAchievements.size(); i++) {
            if (value >= streakAchievements.get(i).value && value < streakAchievements.get(Math.min((streakAchievements.size() - 1), i + 1)).value) {
                return streakAchievements.get(i);
            }
        }

        if (value >= streakAchievements.get(streakAchievements.size() - 1).value) {
            return streakAchievements.get(streakAchievements.size() - 1);
        }

        return new AchievementItem();
    }

    /**
     * Reads stored progress for a category: type 1 words, 2 sentences, 3 streak, and any other
     * value time. The key is prefix + current user database + "_" + languageId, so each user and
     * language keeps a separate number. A missing key or a null context gives 0. The prefixes must
     * match setAchievementProgress.
     */
    public int getAchievementProgress(Context ctx, int languageId, int type) {
        SharedPreferences sharedPreferences = getPreferences(ctx);
        String prefix;
        switch (type) {
            case 1:
                prefix = "words_achievement_";
                break;
            case 2:
                prefix = "sentences_achievement_";
                break;
            case 3:
                prefix = "streak_achievement_";
                break;
            default:
                prefix = "time_achievement_";
        }
        String userDb = AppPreferences.getCurrentUserDb(ctx);
        return sharedPreferences != null ? sharedPreferences.getInt(prefix + userDb + "_" + languageId, 0) : 0;
    }

    /**
     * Reads the reward mark from the same prefs file, key
     * "mark_rewarded_<db>_<languageId>_<type>", defaulting to false; a null context also gives
     * false. It is written by setRewardMarked.
     */
    public boolean isRewardMarked(Context ctx, int languageId, int type) {
        SharedPreferences sharedPreferences = getPreferences(ctx);
        String userDb = AppPreferences.getCurrentUserDb(ctx);
        return sharedPreferences != null && sharedPreferences.getBoolean("mark_rewarded_" + userDb + "_" + languageId + "_" + type, false);
    }

    /**
     * All persisted achievement state goes through this one private prefs file. Returning null for
     * a null context lets the callers below fall back to defaults instead of throwing.
     */
    public static SharedPreferences getPreferences(Context ctx) {
        return ctx != null ? ctx.getSharedPreferences("language_achievements", Context.MODE_PRIVATE) : null;
    }

    /**
     * Resources state: 0 is the default, extractResources sets 2 after copying the images, and
     * checkResources treats 1 as an archive waiting to be unpacked.
     */
    public static int getResourcesState(Context ctx) {
        SharedPreferences sharedPreferences = getPreferences(ctx);
        return sharedPreferences != null ? sharedPreferences.getInt("resources_state", 0) : 0;
    }

    /**
     * Counts zip extraction failures; unzipArchive uses it so that only a failure with count 0
     * requests a new download.
     */
    public static int getErrorCount(Context ctx) {
        SharedPreferences sharedPreferences = getPreferences(ctx);
        return sharedPreferences != null ? sharedPreferences.getInt("resources_error_count", 0) : 0;
    }

    /**
     * Adds one to the stored failure count; nothing happens when the context is null.
     */
    public static void incrementErrorCount(Context ctx) {
        SharedPreferences sharedPreferences = getPreferences(ctx);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            int error_count = sharedPreferences.getInt("resources_error_count", 0);
            error_count++;
            editor.putInt("resources_error_count", error_count);
            editor.apply();
        }
    }

    /**
     * Sets the count back to 0 so that a later extraction failure again requests a download.
     */
    public static void resetErrorCount(Context ctx) {
        SharedPreferences sharedPreferences = getPreferences(ctx);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("resources_error_count", 0);
            editor.apply();
        }
    }

    /**
     * Ready requires both state 2 and the marker file se_1.png in filesDir/Achievements, because
     * state 2 can remain after the files are gone, a case checkResources repairs. Unlike the
     * getters, this needs a non-null ctx.
     */
    public static boolean isResourcesReady(Context ctx) {
        return getResourcesState(ctx) == 2 && new File(ctx.getFilesDir() + File.separator + "Achievements" + File.separator + "se_1.png").exists();
    }

    /**
     * Persists the state with apply(): the disk write is asynchronous, but getResourcesState in
     * this process sees the new value at once.
     */
    public static void setResourcesState(Context ctx, int state) {
        SharedPreferences sharedPreferences = getPreferences(ctx);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("resources_state", state);
            editor.apply();
        }
    }

    /**
     * Builds the word table from the "words" object of the asset. Each key is a numeric id string,
     * and each value holds a value, a name and an int reward array. Title and description are
     * format templates with the threshold inserted as a string. A JSONException stops parsing and
     * returns the entries read so far, unsorted because the sort is skipped. A non-numeric key
     * throws an uncaught NumberFormatException. A missing asset or section gives an empty list.
     */
    public ArrayList<AchievementItem> getWordAchievements(Context ctx) {
        ArrayList<AchievementItem> achievements = new ArrayList<>();
        try {
            JSONObject wordsJson = loadAchievementJson(ctx, "words");
            if (wordsJson != null) {
                Iterator<String> keys = wordsJson.keys();
                String template = ctx.getResources().getString(ResourceIds2.wordsTitle);
                String templateDescription = ctx.getResources().getString(ResourceIds2.wordsDescription);
                while (keys.hasNext()) {
                    String key = keys.next();
                    int id = Integer.parseInt(key);
                    JSONObject achievementJson = wordsJson.getJSONObject(key);
                    int value = achievementJson.getInt("value");
                    String name = achievementJson.getString("name");
                    JSONArray rewardArray = achievementJson.getJSONArray("reward");
                    int[] reward = parseIntArray(rewardArray);
                    achievements.add(new AchievementItem(1, id, name, String.format(template, String.valueOf(value)), String.format(templateDescription, String.valueOf(value)), value, reward));
                }
                // JSONObject key order is not fixed, so sorting by id gives the find methods a
                // positional order in which position i holds the i-th smallest id.
                achievements.sort(new Comparator<AchievementItem>() {
                    @Override
                    public int compare(AchievementItem o1, AchievementItem o2) {
                        return Integer.compare(o1.id, o2.id);
                    }
                });
            }
        } catch (JSONException e) {
        }
        return achievements;
    }

    /**
     * Same parsing as the word table, with type 2 and the sentence templates.
     */
    public ArrayList<AchievementItem> getSentenceAchievements(Context ctx) {
        ArrayList<AchievementItem> achievements = new ArrayList<>();
        try {
            JSONObject json = loadAchievementJson(ctx, "sentences");
            if (json != null) {
                Iterator<String> keys = json.keys();
                String template = ctx.getResources().getString(ResourceIds2.sentencesTitle);
                String templateDescription = ctx.getResources().getString(ResourceIds2.sentencesDescription);
                while (keys.hasNext()) {
                    String key = keys.next();
                    int id = Integer.parseInt(key);
                    JSONObject achievementJson = json.getJSONObject(key);
                    int value = achievementJson.getInt("value");
                    String name = achievementJson.getString("name");

                    JSONArray rewardArray = achievementJson.getJSONArray("reward");
                    int[] reward = parseIntArray(rewardArray);

                    achievements.add(new AchievementItem(2, id, name, String.format(template, String.valueOf(value)), String.format(templateDescription, String.valueOf(value)), value, reward));
                }
                achievements.sort(new Comparator<AchievementItem>() {
                    @Override
                    public int compare(AchievementItem o1, AchievementItem o2) {
                        return Integer.compare(o1.id, o2.id);
                    }
                });
            }
        } catch (JSONException e) {
        }
        return achievements;
    }

    /**
     * Same parsing with type 3 and the streak templates.
     */
    public ArrayList<AchievementItem> getStreakAchievements(Context ctx) {
        ArrayList<AchievementItem> achievements = new ArrayList<>();
        try {
            JSONObject wordsJson = loadAchievementJson(ctx, "streak");
            if (wordsJson != null) {
                Iterator<String> keys = wordsJson.keys();
                String template = ctx.getResources().getString(ResourceIds2.streakTitle);
                String templateDescription = ctx.getResources().getString(ResourceIds2.streakDescription);
                while (keys.hasNext()) {
                    String key = keys.next();
                    int id = Integer.parseInt(key);
                    JSONObject achievementJson = wordsJson.getJSONObject(key);
                    int value = achievementJson.getInt("value");
                    String name = achievementJson.getString("name");

                    JSONArray rewardArray = achievementJson.getJSONArray("reward");
                    int[] reward = parseIntArray(rewardArray);

                    achievements.add(new AchievementItem(3, id, name, String.format(template, String.valueOf(value)), String.format(templateDescription, String.valueOf(value)), value, reward));
                }

                achievements.sort(new Comparator<AchievementItem>() {
                    @Override
                    public int compare(AchievementItem o1, AchievementItem o2) {
                        return Integer.compare(o1.id, o2.id);
                    }
                });
            }
        } catch (JSONException e) {
        }
        return achievements;
    }


    /**
     * Builds the time table with type 4. Unlike the other tables, the string resource is chosen
     * per entry: ids up to 6 use the minute strings, and later ids use the hour strings, in the
     * singular when value is 1. This lines up with findTimeAchievement's six minute-based
     * positions when ids run 1, 2, 3 and so on, which puts id 6 at position 5.
     */
    public ArrayList<AchievementItem> getTimeAchievements(Context ctx) {
        ArrayList<AchievementItem> achievements = new ArrayList<>();
        try {
            JSONObject wordsJson = loadAchievementJson(ctx, "time");
            if (wordsJson != null) {
                Iterator<String> keys = wordsJson.keys();

                while (keys.hasNext()) {
                    String key = keys.next();
                    int id = Integer.parseInt(key);
                    JSONObject achievementJson = wordsJson.getJSONObject(key);
                    int value = achievementJson.getInt("value");
                    String name = achievementJson.getString("name");

                    // getString with format arguments substitutes the threshold, so template
                    // already holds the finished title rather than a pattern.
                    String template = ctx.getResources().getString((id <= 6 ? ResourceIds2.timeMinutesTitle : (value == 1 ? ResourceIds2.timeOneHourTitle : ResourceIds2.timeHoursTitle)), String.valueOf(value));
                    String templateDescription = ctx.getResources().getString((id <= 6 ? ResourceIds2.timeMinutesDescription : (value == 1 ? ResourceIds2.timeOneHourDescription : ResourceIds2.timeHoursDescription)), String.valueOf(value));

                    JSONArray rewardArray = achievementJson.getJSONArray("reward");
                    int[] reward = parseIntArray(rewardArray);

                    achievements.add(new AchievementItem(4, id, name, template, templateDescription, value, reward));
                }

                achievements.sort(new Comparator<AchievementItem>() {
                    @Override
                    public int compare(AchievementItem o1, AchievementItem o2) {
                        return Integer.compare(o1.id, o2.id);
                    }
                });
            }
        } catch (JSONException e) {
        }
        return achievements;
    }

    /**
     * Type codes follow the category numbers of the prefs keys, and value is the threshold in that
     * table's unit. Implementing Serializable lets the whole item, rewards and isClaimed included,
     * be put into a Bundle or Intent.
     */
    public static class AchievementItem implements Serializable {
        public final int type;
        public final int id;
        public final String name;
        public final String title;
        public final String description;
        public final int value;

        /**
         * The full constructor replaces this array with the parsed one, so its length is whatever
         * the JSON holds. getNextAchievement adds into indices 0–3 and needs at least four
         * entries.
         */
        public int[] rewards = new int[4];
        public boolean isClaimed;

        /**
         * Blank result meaning "no level reached": all zeros, empty strings and a four-slot
         * rewards array, so reading a reward does not fail.
         */
        public AchievementItem() {
            this.type = 0;
            this.id = 0;
            this.name = "";
            this.title = "";
            this.description = "";
            this.value = 0;
            this.rewards = new int[4];
        }

        public AchievementItem(int type, int id, String name, String title, String description, int value, int[] rewards) {
            this.type = type;
            this.id = id;
            this.name = name;
            this.title = title;
            this.description = description;
            this.value = value;
            this.rewards = rewards;
        }

        /**
         * Creates a new manager because loading needs no instance state. Returns null when no
         * matching PNG exists or decoding fails.
         */
        public Bitmap loadUnlockedIcon(Context ctx) {
            return new AchievementManager().loadAchievementBitmap(ctx, getUnlockedIconName());
        }

        public Bitmap loadLockedIcon(Context ctx) {
            return new AchievementManager().loadAchievementBitmap(ctx, getLockedIconName());
        }

        /**
         * The icon base name is the category code plus the id, so type 2 id 5 gives "se_5", and
         * the unlocked variant inserts "_f_" to give "se_f_5". Any type other than 1–3 maps to
         * "ti". loadAchievementBitmap appends ".png".
         */
        public String getLockedIconName() {
            return (type == 1 ? "wo" : (type == 2 ? "se" : (type == 3 ? "st" : "ti"))) + "_" + id;
        }

        public String getUnlockedIconName() {
            return (type == 1 ? "wo" : (type == 2 ? "se" : (type == 3 ? "st" : "ti"))) + "_f_" + id;
        }
    }

    /**
     * Re-reads and parses the whole achievements.json asset on every call and returns only the
     * section named by key. I/O or JSON errors, including a missing section, yield null. The
     * buffer is sized with available() and filled by a single read call.
     */
    public static JSONObject loadAchievementJson(Context ctx, String key) {
        try {
            InputStream is = ctx.getAssets().open("achievements.json");
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            String json = new String(buffer, "UTF-8");
            JSONObject jsonObject = new JSONObject(json);
            return jsonObject.getJSONObject(key);
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    /**
     * These convenience lookups load the table fresh from the asset on every call; the find
     * methods accept a preloaded table to avoid that cost.
     */
    public AchievementItem getWordAchievement(Context ctx, int languageId) {
        return findWordAchievement(ctx, languageId, null);
    }

    public AchievementItem getSentenceAchievement(Context ctx, int languageId) {
        return findSentenceAchievement(ctx, languageId, null);
    }

    public AchievementItem getStreakAchievement(Context ctx, int languageId) {
        return findStreakAchievement(ctx, languageId, null);
    }

    public AchievementItem getTimeAchievement(Context ctx, int languageId) {
        return findTimeAchievement(ctx, languageId, null);
    }

    /**
     * Lists filesDir/Achievements for a file named filename + ".png", ignoring case, and decodes
     * the first match at full size with default options. Returns null for a null context, a
     * missing folder or file, or an undecodable image, and logs the last two cases.
     */
    public Bitmap loadAchievementBitmap(Context ctx, String filename) {
        if (ctx != null) {
            String achievementsFolderPath = ctx.getFilesDir() + File.separator + "Achievements";
            File achievementsFolder = new File(achievementsFolderPath);
            File[] files = achievementsFolder.exists() && achievementsFolder.isDirectory()
                    ? achievementsFolder.listFiles((dir, name) -> matchesPngName(filename, dir, name))
                    : null;
            File image = files != null && files.length > 0 ? files[0] : null;
            if (image != null && image.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(image.getAbsolutePath());
                if (bitmap != null) {
                    return bitmap;
                } else {
                    Log.e("lvjenvkruevrser", "Failed to decode image");
                }
            } else {
                Log.e("lvjenvkruevrser", "Image file not found");
            }
        }
        return null;
    }

    /**
     * Copies each element through getInt, which throws JSONException for values that are not
     * numbers; an empty array gives a zero-length result.
     */
    public static int[] parseIntArray(JSONArray jsonArray) throws JSONException {
        int[] intArray = new int[jsonArray.length()];
        for (int i = 0; i < jsonArray.length(); i++) {
            intArray[i] = jsonArray.getInt(i);
        }
        return intArray;
    }

    public void onResourcesReady() {

    }

    /**
     * Repairs or finishes extraction. With state 2 and the marker image gone, it re-extracts if
     * the zip is still present. With state 1, it extracts if the zip exists and otherwise resets
     * the state to 0. State 0 does nothing here. Extraction runs on its own thread, so the state
     * has not changed yet when this method returns.
     */
    public void checkResources(Context ctx) {
        if (getResourcesState(ctx) == 2 && !new File(ctx.getFilesDir() + File.separator + "Achievements" + File.separator + "se_1.png").exists()) {
            if (new File(ctx.getFilesDir() + File.separator + "Achievements" + File.separator + "Achievements.zip").exists()) {
                extractResources(ctx, new File(ctx.getFilesDir().getAbsolutePath() + File.separator + "Achievements" + File.separator + "Achievements.zip"));
            }
        } else if (getResourcesState(ctx) == 1) {
            if (!new File(ctx.getFilesDir() + File.separator + "Achievements" + File.separator + "Achievements.zip").exists()) {
                setResourcesState(ctx, 0);
            } else {
                extractResources(ctx, new File(ctx.getFilesDir().getAbsolutePath() + File.separator + "Achievements" + File.separator + "Achievements.zip"));
            }
        }
    }

    /**
     * Unpacks on a new thread. The zip goes to cacheDir/Achievements, each extracted file is moved
     * into filesDir/Achievements, and then the cache folder and the zip are deleted and the state
     * becomes 2. The thread captures ctx, which must stay usable until it ends. Nothing is done
     * when zipFile is null or absent.
     */
    public final void extractResources(Context ctx, File zipFile) {
        if (zipFile != null && zipFile.exists()) {
            Thread t = new Thread() {
                @Override
                public void run() {
                    String cacheDirectory = ctx.getCacheDir() + File.separator + "Achievements";

                    unzipArchive(ctx, zipFile, cacheDirectory);

                    // If the cache folder is absent, listFiles returns null and the state, the zip
                    // and the cache are all left as they are.
                    File achievementsFolder = new File(cacheDirectory);
                    File[] images = achievementsFolder.listFiles();
                    if (images != null) {
                        String folderPath = ctx.getFilesDir() + File.separator + "Achievements" + File.separator;
                        new File(folderPath).mkdirs();
                        BitmapFactory.Options options = new BitmapFactory.Options();

                        // Computed once for all files; at densities mapped to 1, every image is
                        // copied byte for byte.
                        float scale = AchievementManager.computeDensityScale(ctx);

                        // Save the resized image as PNG to filesDir/Achievements
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        for (File image : images) {
                            if (image.isFile()) {
                                // Unlocked icons, with "_f_" in the name, are always copied at
                                // their original size; only the other images are downscaled.
                                if (image.getName().contains("_f_") || scale == 1) {
                                    copyFileToFiles(image, folderPath + image.getName());
                                } else {
                                    resizeAndSave(image, folderPath, options, scale);
                                }
                                // Each cached file is deleted after it is handled so that the
                                // cache folder ends up empty, because File.delete removes a
                                // directory only when it is empty.
                                image.delete();
                            }
                        }
                        achievementsFolder.delete();
                        // The state is set to 2 before the zip is removed; checkResources
                        // re-extracts from the zip if it still exists when the marker image is
                        // missing.
                        setResourcesState(ctx, 2);
                        zipFile.delete();
                    }

                }
            };
            t.start();
        }
    }

    /**
     * Matches case-insensitively, so "SE_1.PNG" also matches the base name "se_1"; dir is not
     * used.
     */
    public static boolean matchesPngName(String filename, File dir, String name) {
        return name.equalsIgnoreCase(filename + ".png");
    }

    /**
     * Opens the archive with zip4j and a fixed password, recreates the destination folder and
     * extracts every entry into it. delete() on an existing folder succeeds only if it is empty,
     * so files from an earlier run can remain and be overwritten. Any ZipException takes the
     * failure path below.
     */
    public final void unzipArchive(Context ctx, File zipFile, String extractFolder) {
        try {
            ZipFile archive = new ZipFile(zipFile);
            char[] password = "ach_fel_45_d_158".toCharArray();
            archive.setPassword(password);
            if (archive.isValidZipFile()) {
                File destinationFolder = new File(extractFolder);
                if (destinationFolder.exists()) {
                    destinationFolder.delete();
                }
                destinationFolder.mkdirs();
                List fileHeaders = archive.getFileHeaders();
                for (Object fh : fileHeaders) {
                    archive.extractFile((FileHeader) fh, extractFolder);
                }
            } else {
                Log.e("kjhevbrjhybejrvev", "Invalid ZIP file");
            }
        } catch (ZipException e) {
            Log.e("kjhevbrjhybejrve", "Error while unzipping file: " + e.getMessage());
            // Resetting to 0 and deleting the archive means checkResources will not retry this
            // file.
            setResourcesState(ctx, 0);
            if (zipFile.exists()) {
                zipFile.delete();
            }
            // Failures alternate. With count 0, the count becomes 1 and a fresh download is
            // requested. With count 1, the count returns to 0 and no download starts, so a failing
            // archive is re-fetched once instead of repeatedly.
            if (getErrorCount(ctx) == 0) { // if first error, then try to download resources
                Log.e("kjhevbrjhybejrve", "ErrorCount = 0");
                incrementErrorCount(ctx);
                FileDownloaderUtil.getInstance(ctx, true).downloadAchievements();
            } else {
                resetErrorCount(ctx);
            }
            ((Activity) ctx).runOnUiThread(() -> {
                // ctx is cast to Activity just above, so this path requires an Activity context;
                // the toast appears only on tablet layouts.
                if (AppUtils.isTabletLayout(ctx)) {
                    Toast.makeText(ctx, "Error while unzipping file: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });

        }
    }

    /**
     * Each factor equals the density divided by 640: 120/640 = 0.1875, 160/640 = 0.25, 240/640 =
     * 0.375, 320/640 = 0.5 and 480/640 = 0.75. For example, a 512-pixel image on a 240 dpi screen
     * becomes 192 pixels. Densities not listed, including 640 and intermediate ones such as 420,
     * return 1 and keep the original size.
     */
    public static float computeDensityScale(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int density = metrics.densityDpi;

        switch (density) {
            case DisplayMetrics.DENSITY_LOW:
                return 0.1875f;

            case DisplayMetrics.DENSITY_MEDIUM:
                return 0.25f;

            case DisplayMetrics.DENSITY_HIGH:
                return 0.375f;

            case DisplayMetrics.DENSITY_XHIGH:
                return 0.5f;

            case DisplayMetrics.DENSITY_XXHIGH:
                return 0.75f;

            default:
                return 1f;// Higher or unknown density, no need to down-sample
        }
    }

    /**
     * Copies in 1 KB chunks, creating or overwriting the target. Errors are logged rather than
     * thrown, so a failed copy leaves a missing or partial file.
     */
    public void copyFileToFiles(File cacheImage, String outputPath) {
        File outputFile = new File(outputPath);
        if (cacheImage.exists()) {
            try (FileInputStream in = new FileInputStream(cacheImage);
                 FileOutputStream out = new FileOutputStream(outputFile)) {
                byte[] buffer = new byte[1024];
                int bytesRead;
                while ((bytesRead = in.read(buffer)) > 0) {
                    out.write(buffer, 0, bytesRead);
                }
            } catch (IOException e) {
                Log.e("kjhevbrjhybejrve", "Failed to copy image from cache to files " + e.getMessage());
            }
        } else {
            Log.e("kjhevbrjhybejrve", "Cache file does not exist");
        }
    }

    /**
     * Decodes with the caller's options (ARGB_8888 from extractResources) and scales both sides by
     * the same rounded factor, so 300×200 at 0.375 gives 113×75. The result is saved under the
     * same file name. The source bitmap is recycled in finally even if scaling or saving throws.
     * Scaled sides must round to at least 1, because createScaledBitmap rejects zero sizes.
     */
    public final void resizeAndSave(File file, String folderPath, BitmapFactory.Options options, float scale) {
        Bitmap srcImgBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (srcImgBitmap != null) {
            int height = Math.round(srcImgBitmap.getHeight() * scale);
            int width = Math.round(srcImgBitmap.getWidth() * scale);

            try {
                Bitmap scaledBitmap = scaleBitmap(srcImgBitmap, width, height);
                saveBitmapAsPng(scaledBitmap, folderPath + file.getName());
            } finally {
                srcImgBitmap.recycle();
            }
        } else {
            Log.e("kjhevbrjhybejrve", "Failed to decode the source image. ");
        }
    }

    /**
     * A filter value of true applies bilinear filtering, which smooths downscaled icons.
     */
    public final Bitmap scaleBitmap(Bitmap srcBitmap, int scaledWidth, int scaledHeight) {
        return Bitmap.createScaledBitmap(srcBitmap, scaledWidth, scaledHeight, true);
    }

    /**
     * PNG is lossless, so the quality argument of 100 has no effect. The bitmap is recycled both
     * on success and on IOException, so callers must not use it afterwards.
     */
    public final void saveBitmapAsPng(Bitmap bitmap, String filePath) {
        try (FileOutputStream fos = new FileOutputStream(filePath)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            bitmap.recycle();
        } catch (IOException e) {
            bitmap.recycle();
        }
    }

    /**
     * Syncs achievement progress with the cloud:
     * - Uploads local values that are higher than the cloud values
     * - Otherwise stores the cloud value locally, unless the reward is marked
     * - Creates the cloud document from local values if it does not exist
     */
    public void uploadCloudProgress(Context context, int languageId) {
        // Returns without doing anything for a null context, when disableHandsFreePlayNext reports
        // 0, or when the user is not subscribed; downloadCloudProgress opens with the same guard.
        if (context == null || AppUtils.disableHandsFreePlayNext(context) == 0 || !AppUtils.isSubscribed(context)) return;
        // This thread only starts the Firestore read; the success callback runs later on
        // Firestore's default callback thread, the main thread.
        Thread t = new Thread() {
            @Override
            public void run() {
                FirebaseAuth auth = FirebaseAuth.getInstance();
                FirebaseUser user = auth.getCurrentUser();
                if (user == null) return;

                String uid = AppUtils.getFirebaseUid(context, user);

                // Get current local progress
                int wordsProgress = getAchievementProgress(context, languageId, 1);
                int sentencesProgress = getAchievementProgress(context, languageId, 2);
                int streakProgress = getAchievementProgress(context, languageId, 3);
                int timeProgress = getAchievementProgress(context, languageId, 4);

                // Local values are read before the request is sent, so changes made while it is in
                // flight are not part of the comparison below.
                FirebaseFirestore db = FirebaseFirestore.getInstance();
                // One document per language holds the four fields. No failure listener is
                // attached, so a failed read changes nothing.
                db.collection(rootCollection).document(versionCollection).collection(usersCollection).document(uid)
                        .collection(achievementsCollection).document(String.valueOf(languageId))
                        .get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                            @Override
                            public void onSuccess(DocumentSnapshot snapshot) {
                                if (snapshot.exists()) {
                                    // Cloud values
                                    double wordsCloud = snapshot.getDouble(wordsKey) != null ? snapshot.getDouble(wordsKey) : 0;
                                    double sentencesCloud = snapshot.getDouble(sentencesKey) != null ? snapshot.getDouble(sentencesKey) : 0;
                                    double streakCloud = snapshot.getDouble(streakKey) != null ? snapshot.getDouble(streakKey) : 0;
                                    double timeCloud = snapshot.getDouble(timeKey) != null ? snapshot.getDouble(timeKey) : 0;
                                    // Collects only the fields where the local value is ahead, so
                                    // one merge write covers them all and fields where the cloud
                                    // is ahead stay untouched. Absent cloud fields count as 0.
                                    Map<String, Object> updatesNeeded = new HashMap<>();

                                    // For each category: if local > cloud, update cloud. Otherwise, if reward not marked, update local.
                                    // Words
                                    if (wordsProgress > wordsCloud) {
                                        updatesNeeded.put(wordsKey, wordsProgress);
                                    } else if (!isRewardMarked(context, languageId, 1)) {
                                        // Local is not above cloud here, so this raises local to
                                        // the cloud value or leaves an equal value as it is,
                                        // truncating the double; for example, local 3 and cloud 5
                                        // gives local 5. While the category's reward mark is set,
                                        // the local value is left unchanged.
                                        setAchievementProgress(context, languageId, 1, (int) wordsCloud);
                                    }
                                    // Sentences
                                    if (sentencesProgress > sentencesCloud) {
                                        updatesNeeded.put(sentencesKey, sentencesProgress);
                                    } else if (!isRewardMarked(context, languageId, 2)) {
                                        setAchievementProgress(context, languageId, 2, (int) sentencesCloud);
                                    }
                                    // Streak
                                    if (streakProgress > streakCloud) {
                                        updatesNeeded.put(streakKey, streakProgress);
                                    } else if (!isRewardMarked(context, languageId, 3)) {
                                        setAchievementProgress(context, languageId, 3, (int) streakCloud);
                                    }
                                    // Time
                                    if (timeProgress > timeCloud) {
                                        updatesNeeded.put(timeKey, timeProgress);
                                    } else if (!isRewardMarked(context, languageId, 4)) {
                                        setAchievementProgress(context, languageId, 4, (int) timeCloud);
                                    }
                                    // Save any needed updates to cloud at once
                                    if (!updatesNeeded.isEmpty()) {
                                        // SetOptions.merge writes only the listed fields and keeps
                                        // the document's other fields.
                                        db.collection(rootCollection).document(versionCollection).collection(usersCollection).document(uid)
                                                .collection(achievementsCollection).document(String.valueOf(languageId))
                                                .set(updatesNeeded, SetOptions.merge());
                                    }
                                } else {
                                    // Document doesn't exist in cloud, create it with local values
                                    Map<String, Object> initialData = new HashMap<>();
                                    initialData.put(wordsKey, wordsProgress);
                                    initialData.put(sentencesKey, sentencesProgress);
                                    initialData.put(streakKey, streakProgress);
                                    initialData.put(timeKey, timeProgress);

                                    // A missing document is created with all four local values,
                                    // zeros included.
                                    db.collection(rootCollection).document(versionCollection).collection(usersCollection).document(uid)
                                            .collection(achievementsCollection).document(String.valueOf(languageId))
                                            .set(initialData, SetOptions.merge());
                                }
                            }
                        });
            }

        };
        t.start();
    }

    /**
     * Downloads cloud progress and stores each value locally where it is higher than the local one
     */
    public void downloadCloudProgress(Context context, int languageId) {
        // Unlike the upload, this runs on the calling thread. Local values are read inside
        // onSuccess, so they reflect the state when the response arrives.
        if (context == null || AppUtils.disableHandsFreePlayNext(context) == 0 || !AppUtils.isSubscribed(context)) return;
        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser user = auth.getCurrentUser();
        if (user == null) return;

        String uid = AppUtils.getFirebaseUid(context, user);

        FirebaseFirestore db = FirebaseFirestore.getInstance();
        db.collection(rootCollection).document(versionCollection).collection(usersCollection).document(uid)
                .collection(achievementsCollection).document(String.valueOf(languageId))
                .get().addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // Failures are ignored
                    }
                })
                .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot snapshot) {
                        // Get current local progress
                        int wordsProgress = getAchievementProgress(context, languageId, 1);
                        int sentencesProgress = getAchievementProgress(context, languageId, 2);
                        int streakProgress = getAchievementProgress(context, languageId, 3);
                        int timeProgress = getAchievementProgress(context, languageId, 4);
                        Double wordsCloud = snapshot.getDouble(wordsKey);
                        Double sentencesCloud = snapshot.getDouble(sentencesKey);
                        Double streakCloud = snapshot.getDouble(streakKey);
                        Double timeCloud = snapshot.getDouble(timeKey);

                        // Each category is only raised, never lowered. Missing fields, or a
                        // document that does not exist, give null and are skipped. intValue
                        // truncates, so 4.9 becomes 4.
                        if (wordsCloud != null && wordsCloud > wordsProgress) {
                            setAchievementProgress(context, languageId, 1, wordsCloud.intValue());
                        }
                        if (sentencesCloud != null && sentencesCloud > sentencesProgress) {
                            setAchievementProgress(context, languageId, 2, sentencesCloud.intValue());
                        }
                        if (streakCloud != null && streakCloud > streakProgress) {
                            setAchievementProgress(context, languageId, 3, streakCloud.intValue());
                        }
                        if (timeCloud != null && timeCloud > timeProgress) {
                            setAchievementProgress(context, languageId, 4, timeCloud.intValue());
                        }

                    }
                });
    }

    /**
     * Writes the same key that isRewardMarked reads; a null context writes nothing.
     */
    public void setRewardMarked(Context ctx, int languageId, int type, boolean claimed) {
        SharedPreferences sharedPreferences = getPreferences(ctx);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            String prefix = "mark_rewarded_";
            String userDb = AppPreferences.getCurrentUserDb(ctx);
            editor.putBoolean(prefix + userDb + "_" + languageId + "_" + type, claimed);
            editor.apply();
        }
    }

    /**
     * Acts only when the user is subscribed and the category's reward mark is set. On a new thread
     * it sets stored progress to the current achievement's id minus 1 and clears the mark; for
     * example, current word id 4 gives progress 3, and a blank result with id 0 gives max(0, -1) =
     * 0. A type outside 1–4 leaves both unchanged. Because the mark is cleared, a second call does
     * nothing until the mark is set again.
     */
    public void reduceProgress(Context context, int languageId, int type) {
        if (!AppUtils.isSubscribed(context)) return;
        if (isRewardMarked(context, languageId, type)) {
            Thread t = new Thread() {
                @Override
                public void run() {
                    // Lookups whose results are not used
                    getWordAchievement(context, languageId);
                    getTimeAchievement(context, languageId);
                    if (type == 1) {
                        setAchievementProgress(context, languageId, type, Math.max(0, getWordAchievement(context, languageId).id - 1));
                        setRewardMarked(context, languageId, type, false);
                    }
                    if (type == 2) {
                        setAchievementProgress(context, languageId, 2, Math.max(0, getSentenceAchievement(context, languageId).id - 1));
                        setRewardMarked(context, languageId, type, false);
                    }
                    if (type == 3) {
                        setAchievementProgress(context, languageId, type, Math.max(0, getStreakAchievement(context, languageId).id - 1));
                        setRewardMarked(context, languageId, type, false);
                    }
                    if (type == 4) {
                        setAchievementProgress(context, languageId, type, Math.max(0, getTimeAchievement(context, languageId).id - 1));
                        setRewardMarked(context, languageId, type, false);
                    }
                    // Lookups whose results are not used
                    getWordAchievement(context, languageId);
                    getTimeAchievement(context, languageId);
                }
            };
            t.start();
        }
    }

    /**
     * Counterpart of getAchievementProgress with the same type-to-prefix mapping and key format;
     * changing one requires changing the other. A null context writes nothing.
     */
    public void setAchievementProgress(Context ctx, int languageId, int type, int achievement) {
        SharedPreferences sharedPreferences = getPreferences(ctx);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            String prefix;
            switch (type) {
                case 1:
                    prefix = "words_achievement_";
                    break;
                case 2:
                    prefix = "sentences_achievement_";
                    break;
                case 3:
                    prefix = "streak_achievement_";
                    break;
                default:
                    prefix = "time_achievement_";
            }
            String userDb = AppPreferences.getCurrentUserDb(ctx);
            editor.putInt(prefix + userDb + "_" + languageId, achievement);
            editor.apply();
        }
    }

    /**
     * Returns one pending achievement, checking time first, then streak, then words only for catId
     * 2 and sentences only for catId 3. It returns null when the user is not subscribed or nothing
     * is pending. Pending means stored progress is below the id of the level currently reached.
     * The language comes from the stored language id rather than a parameter.
     */
    public AchievementItem getNextAchievement(Context context, int catId) {
        if (!AppUtils.isSubscribed(context)) return null;
        int languageId = AppUtils.getStoredLanguageId(context);
        int timeProgress = getAchievementProgress(context, languageId, 4);
        AchievementItem timeA = getTimeAchievement(context, languageId);
        if (timeProgress < timeA.id) {
            // When more than one level was skipped, rewards from earlier table positions are added
            // into the returned item over positions max(0, progress - 1) to id - 2. For example,
            // progress 2 with id 5 adds positions 1, 2 and 3, while progress 0 or 1 with id 3 both
            // add positions 0 and 1. The item was built fresh by this lookup, so the additions do
            // not touch any shared table.
            if (timeA.id - timeProgress > 1) {
                ArrayList<AchievementItem> timeAchievements = getTimeAchievements(context);
                for (int i = Math.max(0, timeProgress - 1); i < timeA.id - 1; i++) {
                    // Both the returned item and every summed entry need at least four reward
                    // entries, or this indexing throws ArrayIndexOutOfBoundsException.
                    timeA.rewards[0] = timeA.rewards[0] + timeAchievements.get(i).rewards[0];
                    timeA.rewards[1] = timeA.rewards[1] + timeAchievements.get(i).rewards[1];
                    timeA.rewards[2] = timeA.rewards[2] + timeAchievements.get(i).rewards[2];
                    timeA.rewards[3] = timeA.rewards[3] + timeAchievements.get(i).rewards[3];
                }
            }
            return timeA;
        }

        int streakProgress = getAchievementProgress(context, languageId, 3);
        AchievementItem streakA = getStreakAchievement(context, languageId);
        // Streak uses the same pending test and reward summing as time.
        if (streakProgress < streakA.id) {
            if (streakA.id - streakProgress > 1) {
                ArrayList<AchievementItem> streakAchievements = getStreakAchievements(context);
                for (int i = Math.max(0, streakProgress - 1); i < streakA.id - 1; i++) {
                    streakA.rewards[0] = streakA.rewards[0] + streakAchievements.get(i).rewards[0];
                    streakA.rewards[1] = streakA.rewards[1] + streakAchievements.get(i).rewards[1];
                    streakA.rewards[2] = streakA.rewards[2] + streakAchievements.get(i).rewards[2];
                    streakA.rewards[3] = streakA.rewards[3] + streakAchievements.get(i).rewards[3];
                }
            }
            return streakA;
        }

        // Words and sentences are considered only for their own catId, and only after time and
        // streak have nothing pending.
        if (catId == 2) {
            int wordsProgress = getAchievementProgress(context, languageId, 1);
            AchievementItem wordsA = getWordAchievement(context, languageId);
            if (wordsProgress < wordsA.id) {
                if (wordsA.id - wordsProgress > 1) {
                    ArrayList<AchievementItem> wordsAchievements = getWordAchievements(context);
                    for (int i = Math.max(0, wordsProgress - 1); i < wordsA.id - 1; i++) {
                        wordsA.rewards[0] = wordsA.rewards[0] + wordsAchievements.get(i).rewards[0];
                        wordsA.rewards[1] = wordsA.rewards[1] + wordsAchievements.get(i).rewards[1];
                        wordsA.rewards[2] = wordsA.rewards[2] + wordsAchievements.get(i).rewards[2];
                        wordsA.rewards[3] = wordsA.rewards[3] + wordsAchievements.get(i).rewards[3];
                    }
                }
                return wordsA;
            }
        }

        if (catId == 3) {
            int sentencesProgress = getAchievementProgress(context, languageId, 2);
            AchievementItem sentencesA = getSentenceAchievement(context, languageId);
            if (sentencesProgress < sentencesA.id) {
                if (sentencesA.id - sentencesProgress > 1) {
                    ArrayList<AchievementItem> sentencesAchievements = getSentenceAchievements(context);
                    for (int i = Math.max(0, sentencesProgress - 1); i < sentencesA.id - 1; i++) {
                        sentencesA.rewards[0] = sentencesA.rewards[0] + sentencesAchievements.get(i).rewards[0];
                        sentencesA.rewards[1] = sentencesA.rewards[1] + sentencesAchievements.get(i).rewards[1];
                        sentencesA.rewards[2] = sentencesA.rewards[2] + sentencesAchievements.get(i).rewards[2];
                        sentencesA.rewards[3] = sentencesA.rewards[3] + sentencesAchievements.get(i).rewards[3];
                    }
                }
                return sentencesA;
            }
        }

        // Reached when no category qualifies, for example when all stored progress is at or above
        // the current ids.
        return null;
    }

}
