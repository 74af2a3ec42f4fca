package jobs.content;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import achievements.RemoteConfigReader;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import app.database.LearningDatabase;
import app.database.UserDataDbHelper;
import app.progress.CourseRepository;
import app.progress.EarningsStore;
import app.progress.HintsRepository;
import app.progress.LevelStateStore;
import app.progress.ProgressSaver;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import java.io.File;
import java.util.ArrayList;
import model.ProgressRecord;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import start.StartApp;

/** The rules the course jobs rest on: level states, earnings and hints. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ProgressRulesTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** Levels other than the first are locked for a free user, to be fetched for a subscriber; chosen levels are listed for the hands-free hint. */
    @Test
    public void levelStatesFollowTheSubscriptionAndChosenLevelsAreListed() {
        AppPreferences.disableFirstApplicationStartUp(app);
        StartApp.launch();
        int course = new CourseRepository(app).getCurrentCourseId();
        LevelStateStore levels = new LevelStateStore(app);
        levels.setLevelState(course, 2, 1, 1, 2);
        levels.setLevelState(course, 2, 1, 2, 2);
        levels.setLevelState(course, 2, 1, 3, 4);
        assertEquals(2, levels.getLevelState(course, 2, 1, 1, false));
        assertEquals(4, levels.getLevelState(course, 2, 1, 2, false));
        assertEquals(2, levels.getLevelState(course, 2, 1, 2, true));
        assertEquals(5, levels.getLevelState(course, 2, 1, 3, true));
        int lang = AppUtils.getLanguageId(app);
        assertEquals(AppUtils.getLevelTranslation(app, 2, lang, 1) + ", " + AppUtils.getLevelTranslation(app, 2, lang, 2) + ".",
                levels.getPassedLevelsText(2, 0));
        assertEquals(AppUtils.getLevelTranslation(app, 2, lang, 2) + ".", levels.getPassedLevelsText(2, 1));
    }

    /** A course chosen while the language group is pending becomes the current one, last in the learner's courses, and the courses stored before stay. */
    @Test
    public void replacingTheCourseWhileTheGroupIsPendingKeepsTheStoredCourses() {
        AppPreferences.disableFirstApplicationStartUp(app);
        StartApp.launch();
        CourseRepository courses = new CourseRepository(app);
        courses.clearCourses();
        courses.setCourse(16);
        courses.setCourse(47);
        AppUtils.applyGroupFallback(app);
        courses.replaceCourses(AppUtils.getDefaultCourse(app));
        assertEquals(java.util.Arrays.asList(16, 47, AppUtils.getDefaultCourse(app)), courses.loadCourseIds());
    }

    /** Bees add up per course and app, flowers per user; a new user's hints start from the remote defaults and are spent one by one. */
    @Test
    public void earningsAddUpAndHintsAreSpent() {
        AppPreferences.disableFirstApplicationStartUp(app);
        StartApp.launch();
        int course = AppUtils.getStoredLanguageId(app);
        EarningsStore earnings = new EarningsStore();
        earnings.saveEarnings(app, 2, 3, 10);
        earnings.saveEarnings(app, 2, 0, 5);
        earnings.saveEarnings(app, 3, 2, 4);
        assertEquals(15, earnings.getCourseAppTotals(app, course, 2)[1]);
        assertArrayEquals(new int[]{5, 19}, earnings.getCourseTotals(app, course));
        assertEquals(19, earnings.totalBees(app));

        int[] start = new RemoteConfigReader().getNewUserHints(app);
        HintsRepository hints = new HintsRepository();
        assertEquals(start[0], hints.loadHints(app)[0]);
        hints.addHints(app, -1, 0);
        hints.addHints(app, 0, 2);
        int[] now = hints.loadHints(app);
        assertEquals(start[0] - 1, now[0]);
        assertEquals(start[1] + 2, now[1]);
    }

    /** An app updated over a user database of version 18 that holds two progress rows of one word (and of one phrase) keeps the row furthest on in its cycle, whichever of them was stored first. */
    @Test
    public void upgradeKeepsTheFurthestOfDuplicateProgressRows() {
        oldUserDatabase(app, 18,
                "Insert into progressWords (id, languageID, p_WP_ID, activityCycle, answers, changed) values (1, 53, 7, 3, 9, 0)",
                "Insert into progressWords (id, languageID, p_WP_ID, activityCycle, answers, changed) values (2, 53, 7, 1, 2, 0)",
                "Insert into progressPhrases (id, languageID, p_WP_ID, activityCycle, answers, changed) values (1, 53, 7, 1, 2, 0)",
                "Insert into progressPhrases (id, languageID, p_WP_ID, activityCycle, answers, changed) values (2, 53, 7, 3, 9, 0)");
        AppPreferences.disableFirstApplicationStartUp(app);
        StartApp.launch();
        for (String table : new String[]{"progressWords", "progressPhrases"}) {
            Cursor c = UserDataDbHelper.getLanguagesInstance(app).query("Select activityCycle, answers from " + table + " where languageID = 53 and p_WP_ID = 7");
            assertEquals(table, 1, c.getCount());
            c.moveToFirst();
            assertEquals(table, 3, c.getInt(0));
            assertEquals(table, 9, c.getInt(1));
            c.close();
        }
    }

    /**
     * Leaves the user database (of a learner who isn't signed in) as an app of the given schema version, 18 to 22, left
     * it, with the given rows: the tables of today, but Notifications without the columns that the upgrade to 23 adds.
     */
    public static void oldUserDatabase(Context app, int version, String... rows) {
        UserDataDbHelper.closeAll(); // else an earlier start's helper stays cached
        File file = app.getDatabasePath(AppPreferences.getCurrentUserDb(app));
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        for (String sql : new String[]{
                "CREATE TABLE earnings ( id integer primary key autoincrement, courseID integer, appID integer, bees integer)",
                "CREATE TABLE hints ( id integer primary key autoincrement, easyHints integer, smartHints integer, crownHints integer)",
                LearningDatabase.WORDS_TABLE_SQL,
                LearningDatabase.PHRASES_TABLE_SQL,
                "CREATE TABLE Courses (LanguageID integer NOT NULL)",
                "CREATE TABLE LevelsState (LanguageID integer NOT NULL, AppID integer NOT NULL, GroupID integer NOT NULL, LevelID integer NOT NULL, State integer NOT NULL)",
                "CREATE TABLE Notifications (id integer DEFAULT (0), title TEXT NOT NULL, message TEXT NOT NULL, language INTEGER DEFAULT (0))",
                "CREATE VIRTUAL TABLE alphabetWrongExceptions USING fts3 (id INTEGER primary key autoincrement, ExcWordID integer, ExcSubtopicID integer)",
                "CREATE TABLE progressAbc (id INTEGER primary key autoincrement, languageID integer, TopicID integer, SubtopicID integer, GameID integer, GameType integer, Progress decimal, DataTime integer, changed integer default(0))",
                "CREATE VIRTUAL TABLE alphabetWordsState USING fts3 (id INTEGER primary key autoincrement, languageID integer, TopicID integer, SubtopicID integer, GameType integer, FormulaID integer, WordID integer, Correct integer, Wrong integer, LastType boolean)",
                "CREATE TABLE OldPhrases ( id INTEGER primary key autoincrement, courseID INTEGER DEFAULT (0), lastTimestamp NUMERIC DEFAULT (0), status INTEGER DEFAULT (0))",
                "CREATE TABLE inAppDuration ( id INTEGER primary key autoincrement, courseID INTEGER, day NUMERIC DEFAULT (0), duration NUMERIC DEFAULT (0), sync INTEGER DEFAULT (0))",
                "CREATE TABLE userSettings ( id integer primary key autoincrement, sound INTEGER DEFAULT (1), speechRate FLOAT DEFAULT (0.6), goal INTEGER DEFAULT (1), child INTEGER DEFAULT (0), imageQuality INTEGER DEFAULT (1), learnArticles INTEGER DEFAULT (0), justToSpeak INTEGER DEFAULT (0), transliteration INTEGER DEFAULT (0), keyboard INTEGER DEFAULT (0), userFbLike INTEGER DEFAULT (-1), userDataPrivacy INTEGER DEFAULT (0), stressMarks INTEGER DEFAULT (0))"})
            db.execSQL(sql);
        for (String row : rows) db.execSQL(row);
        db.setVersion(version);
        db.close();
    }

    /** Saves an alphabet lesson's result (one game of topic 1) as the lesson's end does. */
    private void saveLesson(int subtopic, int flowers) {
        ArrayList<ProgressRecord> results = new ArrayList<>();
        results.add(new ProgressRecord(1, subtopic, 101, 1, flowers, 0, flowers, 1, 0, 1000L, 1));
        new ProgressSaver().save(app, results, flowers);
    }

    /** The stored progress of the lesson of topic 1, or null before it is saved. */
    private Float lessonProgress(int subtopic) {
        try (Cursor c = UserDataDbHelper.getUserInstance(app).database.rawQuery(
                "Select Progress from progressAbc where TopicID = 1 and SubtopicID = ?", new String[]{String.valueOf(subtopic)})) {
            return c.moveToFirst() ? c.getFloat(0) : null;
        }
    }

    /** A lesson's progress keeps its best: a weaker result of the same lesson, saved before the first one was uploaded, does not lower it. */
    @Test
    public void lessonProgressKeepsItsBest() throws Exception {
        AppPreferences.disableFirstApplicationStartUp(app);
        StartApp.launch();
        saveLesson(1, 1);
        saveLesson(1, 0);
        // Saves run one after the other: once a later lesson is stored, the weaker result has been saved too.
        saveLesson(2, 1);
        for (int i = 0; i < 200 && lessonProgress(2) == null; i++) Thread.sleep(20);
        assertEquals(Float.valueOf(1f), lessonProgress(1));
    }
}
