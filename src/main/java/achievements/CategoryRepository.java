/*
 * Keeps the tutorial catalogue in step with cloud storage and reads it back from local files.
 * fetchTutorials reads the metadata of a per-language JSON, falling back to file 16, and of a
 * shared translations JSON. downloadTutorialFile fetches each file only when the remote copy is
 * newer than the update time saved in shared preferences. buildTutorialList and findTutorialEntry
 * then parse the saved files with readJsonFile and join each category's subcategories with entries
 * in the translations file. Watched flags and download times share one preferences file, and
 * language-file results are reported through the optional LoadCallback in listenerHolder.
 */
package achievements;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class CategoryRepository {
    /**
     * Name of the single preferences file that holds both download times and watched flags.
     */
    public final String prefsName = "video_tutorial_settings";
    /**
     * Key prefix for a file's last downloaded update time, followed by the download type: language
     * file 16 gives videoTutorialJsonTime_16 and the translations file gives
     * videoTutorialJsonTime_tutorials.
     */
    public final String jsonTimePrefix = "videoTutorialJsonTime_";
    /**
     * Key prefix for watched flags; category 3 with subcategory 7 gives tutorial_watched_3_7.
     */
    public final String watchedPrefix = "tutorial_watched_";

    //callback
    public ListenerHolder listenerHolder;

    /**
     * Boxes the callback so setListener can replace it while download callbacks read it through
     * this holder; the holder and its listener may each be null, and every caller checks both.
     */
    public static class ListenerHolder {
        public LoadCallback listener;
    }

    /**
     * Reports only the language file's outcome: onDownloaded after a download or when the local
     * copy is already current, onError with the failure message; the translations file never
     * triggers it.
     */
    public interface LoadCallback {
        void onDownloaded();
        void onError(String message);
    }
    /**
     * Fetch tutorial JSONs (language-specific + fallback + tutorials list)
     */
    public void fetchTutorials(Context context) {
        // With a null context nothing is requested or read, and no callback fires.
        if (context != null) {

            // The language id picks the remote file; for example, id 5 requests
            // tutorials/android/5.json.
            int langId = com.norvotix.utils.AppUtils.getLanguageId(context);
            String langJson = "tutorials/android/" + langId + ".json";

            StorageReference storage = FirebaseStorage
                    .getInstance("gs://tutorial-bucket.example")
                    .getReference();

            StorageReference languageFile = storage.child(langJson);

            // The metadata supplies the remote update time that downloadTutorialFile compares with
            // the saved one; the file is stored locally with the language id as its name.
            languageFile.getMetadata().addOnSuccessListener(metadata ->
                    downloadTutorialFile(context, languageFile, metadata, String.valueOf(com.norvotix.utils.AppUtils.getLanguageId(context)))
            );

            // If the language file's metadata can't be read, file 16 is tried instead and is still
            // stored under the current language id, so readers find it under that name; onError
            // fires only when that also fails.
            languageFile.getMetadata().addOnFailureListener(e -> {
                StorageReference fallbackFile = storage.child("tutorials/android/16.json");
                fallbackFile.getMetadata().addOnSuccessListener(metadata ->
                        downloadTutorialFile(context, fallbackFile, metadata, String.valueOf(com.norvotix.utils.AppUtils.getLanguageId(context)))
                );

                fallbackFile.getMetadata().addOnFailureListener(fallbackError -> {
                    if (listenerHolder != null && listenerHolder.listener != null) {
                        listenerHolder.listener.onError("" + fallbackError.getMessage());
                    }
                });
            });

            // The translations file is fetched independently of the language file and is stored as
            // tutorials; a failure here reaches no callback.
            StorageReference translationsFile = storage.child("tutorials/android/tutorials.json");
            translationsFile.getMetadata().addOnSuccessListener(metadata ->
                    downloadTutorialFile(context, translationsFile, metadata, "tutorials")
            );
        }

        // Runs at once, before the asynchronous downloads above finish, so it parses only the
        // files already on disk.
        if (context != null) buildTutorialList(context);
    }

    /**
     * Downloads file into files/tutorials/<type> unless the local copy is current, then records
     * the remote update time under jsonTimePrefix plus type.
     */
    public final void downloadTutorialFile(Context context, StorageReference file, StorageMetadata metadata, String type) {
        if (context == null) return;

        // A type that was never downloaded reads 0, so the first call downloads unless the remote
        // time is zero or less.
        long currentTime = getJsonTime(context, type);
        long fireBaseTime = metadata.getUpdatedTimeMillis();

        String filePath = context.getFilesDir().getAbsolutePath() + "/tutorials/";
        File localFile = new File(filePath, type);


        // Skips only when both conditions hold: a saved time of 1200 against a remote 1200 with
        // the file present skips, while 1000 against 1200, or a deleted file, downloads again. A
        // skipped language file still reports onDownloaded so the caller can proceed.
        if (currentTime >= fireBaseTime && localFile.exists()) {
            if (!type.equalsIgnoreCase("tutorials")) {
                if (listenerHolder != null && listenerHolder.listener != null) {
                    listenerHolder.listener.onDownloaded();
                }
            }
            return;
        }

        // The directory must exist before getFile writes into it.
        com.norvotix.utils.AppUtils.createDirectory(filePath);

        file.getFile(localFile)
                .addOnSuccessListener(taskSnapshot -> {
                    // The time is saved only after a successful download, so a failed download is
                    // retried on the next fetch.
                    saveJsonTime(context, type, fireBaseTime);
                    if (!type.equalsIgnoreCase("tutorials")) {
                        if (CategoryRepository.this.listenerHolder != null && CategoryRepository.this.listenerHolder.listener != null) {
                            CategoryRepository.this.listenerHolder.listener.onDownloaded();
                        }
                    }
                })
                .addOnFailureListener(exception -> {
                    if (exception.getMessage() != null) {
                        exception.getMessage();
                    }
                    if (!type.equalsIgnoreCase("tutorials")) {
                        if (CategoryRepository.this.listenerHolder != null && CategoryRepository.this.listenerHolder.listener != null) {
                            CategoryRepository.this.listenerHolder.listener.onError("" + exception.getMessage());
                        }
                    }
                });
    }

    /**
     * Creates the holder on first use and returns the same one afterwards.
     */
    public final ListenerHolder ensureListenerHolder() {
        if (listenerHolder != null) return listenerHolder;
        listenerHolder = new ListenerHolder();
        return listenerHolder;
    }

    /**
     * Builds one parent group per category in the language file, each holding leaf groups for
     * those subcategories that also have an entry in the translations file; a category left with
     * no such subcategory is dropped. If a file is missing, unparsable or shaped differently, the
     * resulting exception ends the loop, is caught below, and the categories completed so far are
     * returned.
     */
    public ArrayList buildTutorialList(Context context) {
        ArrayList<CategoryGroup> items = new ArrayList<>();

        int langId = com.norvotix.utils.AppUtils.getLanguageId(context);
        String langPath = context.getFilesDir().getAbsolutePath() + "/tutorials/" + langId;
        File langFile = new File(langPath);

        // Falls back to the file stored as 16 when no file exists for the current language; if
        // that file is also absent, readJsonFile returns null and the list comes back empty.
        if (!langFile.exists()) {
            langPath = context.getFilesDir().getAbsolutePath() + "/tutorials/16";
        }

        String translatePath = context.getFilesDir().getAbsolutePath() + "/tutorials/tutorials";

        JSONObject tutorialJson = readJsonFile(new File(langPath));
        JSONObject translationJson = readJsonFile(new File(translatePath));

        try {
            // Each top-level key is a numeric category id whose object holds a category name and a
            // subcategory object mapping numeric subcategory ids to strings.
            Iterator<String> categories = tutorialJson.keys();

            while (categories.hasNext()) {

                String categoryId = categories.next();

                JSONObject categoryObject = tutorialJson.getJSONObject(categoryId);

                String categoryName = categoryObject.getString("category");

                JSONObject subcategoryObject = categoryObject.getJSONObject("subcategory");

                ArrayList<CategoryGroup> subcategories = new ArrayList<>();

                Iterator<String> subIds = subcategoryObject.keys();

                while (subIds.hasNext()) {

                    String subId = subIds.next();

                    // isNull is true for a missing key or a JSON null, so a subcategory without a
                    // translation is skipped instead of failing.
                    if (!translationJson.isNull(categoryId) &&
                            !translationJson.getJSONObject(categoryId).isNull(subId)) {

                        String translation = translationJson
                                .getJSONObject(categoryId)
                                .getString(subId);

                        String name = subcategoryObject.getString(subId);

                        // Ids are parsed from the JSON keys; a non-numeric key throws and ends the
                        // build, keeping only the categories completed before it.
                        CategoryGroup subGroup = new CategoryGroup(
                                Integer.parseInt(subId),
                                name,
                                translation
                        );

                        subcategories.add(subGroup);
                    }
                }

                if (!subcategories.isEmpty()) {

                    CategoryGroup parent = new CategoryGroup(
                            Integer.parseInt(categoryId),
                            categoryName,
                            subcategories
                    );

                    items.add(parent);
                }
            }

            for (int i = 0; i < items.size(); i++) {


                for (int s = 0; s < CategoryGroup.getItemsOf(items.get(i)).size(); s++) {

                    new StringBuilder().append("       ").append(CategoryGroup.getIdOf((CategoryGroup) CategoryGroup.getItemsOf(items.get(i)).get(s))).append(" ").append(CategoryGroup.getNameOf((CategoryGroup) CategoryGroup.getItemsOf(items.get(i)).get(s))).append(" ").append(CategoryGroup.getTranslationOf((CategoryGroup) CategoryGroup.getItemsOf(items.get(i)).get(s)));
                }
            }

        } catch (Exception e) {
            if (e.getMessage() != null) {
                e.getMessage();
            }
        }

        return items;
    }

    /**
     * Looks up one subcategory and returns four strings: category id, subcategory id, the
     * subcategory's URL string from the language file, and its translation. Returns null when any
     * part is missing, the URL is empty or a file can't be read. For category 3 and subcategory 7,
     * the language file needs a non-empty 3.subcategory.7 and the translations file needs 3.7.
     */
    public String[] findTutorialEntry(Context context, int categoryId, int subcategoryId) {
        String[] found = new String[4];

        int langId = com.norvotix.utils.AppUtils.getLanguageId(context);
        String langPath = context.getFilesDir().getAbsolutePath() + "/tutorials/" + langId;
        File langFile = new File(langPath);

        // Uses the same fallback to file 16 as buildTutorialList, so both read the same source.
        if (!langFile.exists()) {
            langPath = context.getFilesDir().getAbsolutePath() + "/tutorials/16";
        }

        String translatePath = context.getFilesDir().getAbsolutePath() + "/tutorials/tutorials";

        JSONObject tutorialJson = readJsonFile(new File(langPath));
        JSONObject translationJson = readJsonFile(new File(translatePath));

        // A null object from a missing file throws here, and the catch turns that into a null
        // return.
        try {
            if (!tutorialJson.isNull(String.valueOf(categoryId)) &&
                    !tutorialJson.getJSONObject(String.valueOf(categoryId)).isNull("subcategory")) {

                JSONObject subcategory = tutorialJson
                        .getJSONObject(String.valueOf(categoryId))
                        .getJSONObject("subcategory");

                if (!subcategory.isNull(String.valueOf(subcategoryId))) {

                    String url = subcategory.getString(String.valueOf(subcategoryId));


                    if (!url.isEmpty() &&
                            !translationJson.isNull(String.valueOf(categoryId)) &&
                            !translationJson.getJSONObject(String.valueOf(categoryId)).isNull(String.valueOf(subcategoryId))) {

                        found[0] = String.valueOf(categoryId);
                        found[1] = String.valueOf(subcategoryId);
                        found[2] = url;

                        found[3] = translationJson
                                .getJSONObject(String.valueOf(categoryId))
                                .getString(String.valueOf(subcategoryId));

                        return found;
                    }
                }
            }

        } catch (Exception e) {
        }

        return null;
    }
    /**
     * An unset flag and a null context both read as false.
     */
    public boolean isWatched(Context context, int categoryId, int subcategoryId) {
        SharedPreferences prefs = getPreferences(context);
        if (prefs == null) return false;

        return prefs.getBoolean(watchedPrefix + categoryId + "_" + subcategoryId, false);
    }

    /**
     * apply writes to disk asynchronously, but isWatched sees the new value at once through the
     * in-memory preferences.
     */
    public void setWatched(Context context, int categoryId, int subcategoryId, boolean isWatched) {
        SharedPreferences prefs = getPreferences(context);
        if (prefs == null) return;

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;

        editor.putBoolean(watchedPrefix + categoryId + "_" + subcategoryId, isWatched);
        editor.apply();
    }

    /**
     * Returns null when the file is absent or fails to read or parse; a null result makes the
     * callers' JSON lookups throw inside their try blocks. Reads as many bytes as available
     * reports, in one read call, and decodes them as UTF-8.
     */
    public JSONObject readJsonFile(File file) {
        JSONObject object = null;

        if (file.exists()) {
            try {
                InputStream is = new BufferedInputStream(new FileInputStream(file));
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();

                String jsonString = new String(buffer, StandardCharsets.UTF_8);
                object = new JSONObject(jsonString);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return object;
    }

    /**
     * A null context yields null, which every caller here treats as nothing stored.
     */
    public final SharedPreferences getPreferences(Context context) {
        if (context == null) return null;

        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    /**
     * Stores the remote update time for a download type; getJsonTime reads it back with 0 as the
     * default.
     */
    public void saveJsonTime(Context context, String type, long value) {

        SharedPreferences prefs = getPreferences(context);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putLong(jsonTimePrefix + type, value);
                editor.apply();
            }
        }
    }

    public long getJsonTime(Context context, String type) {
        SharedPreferences prefs = getPreferences(context);
        return (prefs != null) ? prefs.getLong(jsonTimePrefix + type, 0L) : 0L;
    }

    /**
     * Replaces any earlier callback; passing null stops notifications, since every caller checks
     * for a null listener.
     */
    public void setListener(LoadCallback cb) {
        ListenerHolder h = ensureListenerHolder();
        h.listener = cb;
    }
    /**
     * One node of the two-level list: either a parent category built with a list of subcategory
     * groups and no translation, or a leaf subcategory built with a translation and null items.
     * The watched and expanded flags start false.
     */
    public static class CategoryGroup {
        public int id;
        public String name;
        public String translation;
        public ArrayList items;


        /**
         * Parent constructor: the list parameter becomes items, and translation stays null.
         */
        public CategoryGroup(int id, String name, ArrayList emoji) {
            this.id = id;
            this.name = name;
            this.items = emoji;
        }

        /**
         * Leaf constructor: items stays null.
         */
        public CategoryGroup(int id, String name, String translation) {
            this.id = id;
            this.name = name;
            this.translation = translation;
        }

        public boolean watched;

        public boolean isWatched() {
            return watched;
        }

        public void setWatched(boolean watched) {
            this.watched = watched;
        }
        /**
         * These static accessors mirror the instance getters; passing a null group throws
         * NullPointerException.
         */
        public static int getIdOf(CategoryGroup group) {
            return group.id;
        }
        public static String getNameOf(CategoryGroup group) {
            return group.name;
        }

        public static String getTranslationOf(CategoryGroup group) {
            return group.translation;
        }
        public static ArrayList getItemsOf(CategoryGroup group) {
            return group.items;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getTranslation() {
            return translation;
        }

        public ArrayList getItems() {
            return items;
        }

        /** Whether the list shows this group's children; kept for the life of the group. */
        public boolean expanded;

        public boolean isExpanded() {
            return expanded;
        }

        public void setExpanded(boolean expanded) {
            this.expanded = expanded;
        }

        /** The subcategory groups; null for a leaf group. */
        @SuppressWarnings("unchecked")
        public ArrayList<CategoryGroup> getChildren() {
            return items;
        }
    }


}
