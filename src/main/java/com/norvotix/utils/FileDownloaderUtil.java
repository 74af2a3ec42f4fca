package com.norvotix.utils;

import android.content.Context;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import events.DownloadEvent;

/**
 * Downloads course content from the content server: the words and phrases databases of a
 * language, the alphabet, the sounds and images of a level, achievements and onboarding files.
 * Each file's address comes from UrlGeneratorHelper; archives are unpacked where they land.
 * Progress and results go to the bus as DownloadEvents.
 */
public class FileDownloaderUtil
{
    public static final String BATCH_TAG = "favourite_progress";

    private static FileDownloaderUtil instance;

    public WeakReference<Context> contextRef;
    public boolean premium;
    public boolean paused;
    public DownloadPolicy policy;
    private final Map<String, BaseDownloadTask> running = new HashMap<>();
    /** What runs once a file being fetched has arrived: a second request for the same file waits for the first. */
    private final Map<String, java.util.List<Runnable>> waiting = new HashMap<>();
    /** The batch's files still on their way: the batch reports "downloaded" once, with its last file. */
    private int batchLeft;

    private FileDownloaderUtil(Context context)
    {
        FileDownloader.setup(context.getApplicationContext());
        contextRef = new WeakReference<>(context);
    }

    public static synchronized FileDownloaderUtil getInstance(Context context, boolean premium)
    {
        if (instance == null) instance = new FileDownloaderUtil(context);
        instance.contextRef = new WeakReference<>(context);
        instance.premium = premium;
        return instance;
    }

    public static WeakReference getContextRef(FileDownloaderUtil owner)
    {
        return owner.contextRef;
    }

    public static String getTypeName(int type)
    {
        return type == 1 ? "Alphabet" : type == 2 ? "Words" : type == 3 ? "Phrases" : "Rules";
    }

    public void initialize(Context context) { contextRef = new WeakReference<>(context); }
    public void setContext(Context context) { contextRef = new WeakReference<>(context); }
    public void setDownloadPaused(boolean paused) { this.paused = paused; }
    public void setDownloadListener(DownloadPolicy policy) { this.policy = policy; }
    public boolean isPremium() { return premium; }
    public boolean hasActiveSubscription() { return premium; }

    private Context context() { return contextRef.get(); }

    // ---------------------------------------------------------------------------------------

    /** Fetches the file at the server path into target; archives (.zip) are unpacked beside it. */
    private void fetch(final String path, final String target, final int level, final String tag, final int type, final Runnable done)
    {
        final Context context = context();
        if (context == null || paused) return;
        if (waiting.containsKey(target)) { if (done != null) waiting.get(target).add(done); return; }
        waiting.put(target, new ArrayList<>());
        if (done != null) waiting.get(target).add(done);
        if (BATCH_TAG.equals(tag)) batchLeft++;
        UrlGeneratorHelper urls = new UrlGeneratorHelper(context, premium);
        urls.requestDownloadUrl(path, level, url -> {
            new File(target).getParentFile().mkdirs();
            BaseDownloadTask task = FileDownloader.getImpl().create(url).setPath(target).setForceReDownload(true).setListener(new FileDownloadListener()
            {
                @Override
                protected void pending(BaseDownloadTask t, int soFar, int total) { }

                @Override
                protected void progress(BaseDownloadTask t, int soFar, int total)
                {
                    if (total > 0) post(tag, type, 3, (int) (100L * soFar / total));
                }

                @Override
                protected void completed(BaseDownloadTask t)
                {
                    running.remove(tag);
                    boolean ok = !target.endsWith(".zip") || com.norvotix.utils.ZipExtractTask.unzipDownload(target);
                    java.util.List<Runnable> dones = waiting.remove(target);
                    if (ok && dones != null) for (Runnable each : dones) each.run();
                    if (!BATCH_TAG.equals(tag) || --batchLeft == 0 || !ok) post(tag, type, ok ? 1 : 2, 100);
                }

                @Override
                protected void paused(BaseDownloadTask t, int soFar, int total) { running.remove(tag); waiting.remove(target); if (BATCH_TAG.equals(tag)) batchLeft--; }

                @Override
                protected void error(BaseDownloadTask t, Throwable e)
                {
                    running.remove(tag);
                    waiting.remove(target);
                    if (BATCH_TAG.equals(tag)) batchLeft--;
                    post(tag, type, 2, 0);
                }

                @Override
                protected void warn(BaseDownloadTask t) { }
            });
            running.put(tag, task);
            task.start();
        });
        urls.setListener(errorCode -> {
            if (errorCode != 0) { waiting.remove(target); if (BATCH_TAG.equals(tag)) batchLeft--; post(tag, type, 2, 0); }
        });
    }

    private static void post(String tag, int type, int status, int progress)
    {
        EventBus.getDefault().post(new DownloadEvent(tag, type, status, progress));
    }

    // ---------------------------------------------------------------------------------------
    // Databases.
    // ---------------------------------------------------------------------------------------

    private String dbName(int type, int languageId) { return (type == 3 ? "Phrases_" : "Words_") + languageId + ".db"; }
    private boolean hasDb(int type, int languageId) { return context().getDatabasePath(dbName(type, languageId)).exists(); }

    public boolean isBothDbDownloaded(int languageId) { return hasDb(2, languageId) && hasDb(3, languageId); }
    public boolean needsSetupDownload() { return !isBothDbDownloaded(AppUtils.getStoredLanguageId(context())); }

    private void fetchDb(int type, int languageId, Runnable done)
    {
        fetch("databases/" + dbName(type, languageId), context().getDatabasePath(dbName(type, languageId)).getPath(), 1, type + "_db_" + languageId, type, () -> {
            recordLevels(type, languageId);
            done.run();
        });
    }

    /** The levels a language's database holds, as the course lists them (ParamID1 translation, ParamID2 audio), go to Levels_Database; each level but the default one gets its state row. */
    private void recordLevels(int type, int languageId)
    {
        android.database.Cursor c = app.database.CoursesDatabase.getInstance(context()).database.rawQuery("Select ParamID1, ParamID2 from LanguageDescriptors where AppID = ? and DescriptorID = 1 and LanguageID = ?", new String[]{"" + type, "" + languageId});
        app.database.LevelsDatabase levels = app.database.LevelsDatabase.getInstance(context());
        if (c.moveToFirst())
        {
            if (type == 3) levels.updatePhrasesLevels(languageId, languageId, c.getInt(0), c.getInt(1));
            else levels.updateWordsLevels(languageId, languageId, c.getInt(0), c.getInt(1));
        }
        c.close();
        // Its levels above the default one are not on the device yet (state 4) until the level picker downloads them; the default level's download stores it.
        app.database.LearningDatabase content = AppUtils.getDatabaseByType(context(), type);
        app.progress.LevelStateStore states = new app.progress.LevelStateStore(context());
        content.ensureOpen();
        c = content.database.rawQuery("Select GroupID, LevelID from Category where LanguageID = ? and LevelID > (Select Min(LevelID) from Category where LanguageID = ?)", new String[]{"" + languageId, "" + languageId});
        while (c.moveToNext()) if (states.getLevelState(languageId, type, c.getInt(0), c.getInt(1), true) == 0) states.setLevelStateDirect(languageId, type, c.getInt(0), c.getInt(1), 4);
        c.close();
    }

    /** Downloads the databases of the type that the course or the app language lack; false when none is missing. */
    public boolean downloadMissingDbs(int type, final DownloadCallback callback)
    {
        Context context = context();
        ArrayList<Integer> missing = new ArrayList<>();
        for (int lang : new int[]{AppUtils.getStoredLanguageId(context), AppUtils.getLanguageId(context)})
            if (!hasDb(type, lang) && !missing.contains(lang)) missing.add(lang);
        if (missing.isEmpty()) return false;
        final int[] left = {missing.size()};
        for (int lang : missing)
            fetchDb(type, lang, () -> {
                if (--left[0] == 0 && callback != null) callback.onFinished();
            });
        return true;
    }

    /** Downloads both databases of a language; the policy may keep files that are there and hears when all are done. */
    public void startLanguageDownload(final int languageId)
    {
        final int[] left = {2};
        for (final int type : new int[]{2, 3})
        {
            Runnable done = () -> {
                if (--left[0] == 0 && policy != null) policy.shouldSkip(type, languageId);
            };
            if (hasDb(type, languageId) && (policy == null || !policy.shouldDownload(type, languageId))) done.run();
            else fetchDb(type, languageId, done);
        }
    }

    /** Once the databases of the type have arrived, the group tables are rebuilt and the dashboard tab of the type reloads. */
    private DownloadCallback reload(int type)
    {
        return () -> {
            AppUtils.rebuildGroupTables(context(), type == 3);
            // A tab that is already loaded reloads on 101 only once its loaded flag is cleared.
            AppPreferences.disableDashTabApp(context(), type);
            EventBus.getDefault().post(new app.model.dashboard.DashboardEvent(type, 101));
        };
    }

    public void checkAndUpdatePatches(int type) { downloadMissingDbs(type, reload(type)); }

    public void checkForUpdates()
    {
        downloadMissingDbs(2, reload(2));
        downloadMissingDbs(3, reload(3));
    }

    // ---------------------------------------------------------------------------------------
    // Alphabet, levels and lessons: archives of sounds and images.
    // ---------------------------------------------------------------------------------------

    /** The alphabet database of the course, then its archive, whose arrival marks the alphabet's first level downloaded (state 2) and tells the dashboard and the onboarding's loading step (TopicStats 2); force downloads them again although they are there. */
    public void startAlphabetDownload(boolean force)
    {
        Context context = context();
        int lang = AppUtils.getStoredLanguageId(context);
        File dir = new File(context.getFilesDir(), "AlphabetDirectory/" + lang);
        if (!force && dir.isDirectory() && AppUtils.isAlphabetReady(context)) return;
        String db = "FEL_Alphabet_Android_" + lang + ".db";
        fetch("databases/" + db, context.getDatabasePath(db).getPath(), 1, "1_db_" + lang, 1,
                () -> fetch("alphabet/" + lang + ".zip", dir.getPath() + ".zip", 1, "1_" + lang + "_1_1", 1, () -> {
                    app.database.LevelsDatabase.getInstance(context).updateAlphabetLevels(lang, 1);
                    new app.progress.LevelStateStore(context).setFirstLevelState(lang, 2);
                    EventBus.getDefault().post(new app.model.dashboard.TopicStats(2));
                }));
    }

    private String levelTag(int type, int languageId, int unit, int item) { return type + "_" + languageId + "_" + unit + "_" + item; }

    /** The sounds and images of one level of a course type; levels above 1 need a subscription. */
    public void startLevelDownloadWithCallback(int type, int languageId, int unit, int levelId, Runnable done)
    {
        String folder = AppUtils.getFolderPrefix(type) + languageId;
        fetch("levels/" + folder + "/" + levelId + ".zip", new File(context().getFilesDir(), "SoundsDirectory/" + folder + "/level_" + levelId + ".zip").getPath(),
                levelId, levelTag(type, languageId, unit, levelId), type, () -> {
                    // The level's content is on the device: it is chosen for learning (state 2).
                    new app.progress.LevelStateStore(context()).setLevelState(languageId, type, unit, levelId, 2);
                    if (done != null) done.run();
                });
    }

    public void startLevelDownload(int type, int languageId, int unit, int levelId) { startLevelDownloadWithCallback(type, languageId, unit, levelId, null); }
    public void startLevelDownload(Integer type, int languageId, int unit, int levelId) { startLevelDownload(type.intValue(), languageId, unit, levelId); }

    public void cancelTask(int type, int languageId, int unit, int levelId)
    {
        BaseDownloadTask task = running.remove(levelTag(type, languageId, unit, levelId));
        if (task != null) task.pause();
    }

    public void downloadLesson(int type, int languageId, int unit, int item) { startLevelDownload(type, languageId, unit, item); }

    /** Downloads the level of one word or phrase and reports it under the batch tag. */
    public void downloadLevel(int type, int languageId, int unit, int levelId, Runnable done, int appId, int position)
    {
        String folder = AppUtils.getFolderPrefix(type) + languageId;
        fetch("levels/" + folder + "/" + levelId + ".zip", new File(context().getFilesDir(), "SoundsDirectory/" + folder + "/level_" + levelId + ".zip").getPath(),
                levelId, BATCH_TAG, appId, done);
    }

    /** Downloads the levels of the given lessons (LessonResult groups) of the words of the language. */
    public void downloadLessons(int languageId, ArrayList lessons) { downloadLessons(2, languageId, lessons); }

    /** Downloads the levels of the given lessons (LessonResult groups) of the type (2 words, 3 phrases) in the language. */
    public void downloadLessons(int type, int languageId, ArrayList lessons)
    {
        for (Object lesson : lessons)
        {
            if (!(lesson instanceof events2.LessonResult)) continue;
            events2.LessonResult group = (events2.LessonResult) lesson;
            for (events2.LessonResult.LessonEntry entry : group.getEntries()) downloadLevel(type, languageId, group.getUnitIndex(), entry.getId(), null, type, 0);
        }
    }

    /** Downloads the words and phrases databases that the course or the app language lack (as checkForUpdates does), then every level of words and phrases of the course; the placement test, built before they arrived, reads them again. */
    public void downloadAll()
    {
        for (int type : new int[]{2, 3})
            if (downloadMissingDbs(type, () -> { reload(type).onFinished(); achievements.PlacementTest.release(); downloadAll(); })) return;
        Context context = context();
        int lang = AppUtils.getStoredLanguageId(context);
        for (int type : new int[]{2, 3})
        {
            events2.LessonResult group = AppUtils.getDefaultCategory(context, type, lang);
            if (group != null) for (events2.LessonResult.LessonEntry entry : group.getEntries()) downloadLevel(type, lang, 1, entry.getId(), null, type, 0);
        }
    }

    public void downloadAchievements()
    {
        File target = new File(context().getFilesDir(), "Achievements.zip");
        Context context = context();
        BaseDownloadTask[] task = new BaseDownloadTask[1];
        new UrlGeneratorHelper(context, true).requestDownloadUrl("achievements.zip", 1, url -> {
            task[0] = FileDownloader.getImpl().create(url).setPath(target.getPath()).setListener(new AchievementDownloadListener(this));
            task[0].start();
        });
    }

    public void downloadOnboardingResources()
    {
        fetch("onboarding/" + AppUtils.getLanguageId(context()) + ".zip", new File(context().getFilesDir(), "Onboarding.zip").getPath(), 1, BATCH_TAG, 0, null);
    }

    /** The signed-in user's profile photo. */
    public void downloadProfileImage(Context context)
    {
        String uid = AppPreferences.getCurrentUserId(context);
        if (uid != null) fetch("profiles/" + uid + ".jpg", new File(context.getFilesDir(), "profile.jpg").getPath(), 1, "profile_image", 0, null);
    }

    /** Stops and forgets every running download. */
    public void resetDownloads()
    {
        for (BaseDownloadTask task : running.values()) task.pause();
        running.clear();
        waiting.clear();
        paused = false;
    }

    public interface DownloadCallback
    {
        void onFinished();
    }

    public interface ResultCallback
    {
        void onResult(Boolean ok);
    }

    /** Decides per database (file type, language) whether one that is there is fetched again, and hears when the language is done. */
    public interface DownloadPolicy
    {
        boolean shouldDownload(int fileType, int languageId);

        boolean shouldSkip(int fileType, int languageId);
    }
}
