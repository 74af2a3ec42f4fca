package jobs.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
import achievements.RemoteConfigReader;
import app.database.UserDataDbHelper;
import app.download.DownloadFragment;
import app.exercise.FindMistakePhrasesFragment;
import app.exercise.ListenAndWritePhrasesFragment;
import app.language.ui.CourseLanguageAdapter;
import app.language.ui.LanguageRadioAdapter;
import app.onboarding2.AnimatedSvgFragment;
import app.onboarding2.AutoSlideFragment;
import app.onboarding2.HelpFragment;
import app.onboarding2.HintFragment;
import app.onboarding2.OnboardingInfoFragment;
import app.onboarding2.ProgressCardFragment;
import app.onboarding2.ResultFragment;
import app.onboarding2.TitleFragment;
import app.onboarding2.WeekCalendarFragment;
import app.progress.CourseRepository;
import app.resources.ViewIds;
import com.aigestudio.wheelpicker.WheelPicker;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.norvotix.R;
import com.norvotix.activities.MainActivity;
import com.norvotix.activities.SplashActivity;
import com.norvotix.utils.AppPreferences;
import events2.CourseColor;
import java.util.List;
import java.util.function.BooleanSupplier;
import jobs.games.Learner;
import jobs.games.VocabularyGamesTest;
import jobs.lessons.PhraseExercisesTest;
import jobs.shell.NotificationsTest;
import jobs.shell.Ui;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;
import start.StartApp;

/** Job 2: onboarding on a first run, from the launcher through its pages to the main screen. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class OnboardingTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private Activity screen;
    private ViewPager2 pager;

    @Before
    public void freshUserData() {
        UserDataDbHelper.closeAll(); // the chosen courses of an earlier test stay in the cached database otherwise
        app.database.CoursesDatabase.closeInstance(); // a fresh start opens the course data, which stores its counts
        FirebaseAuth.getInstance().signOut(); // and the account registered by an earlier test
        offerScreen(6); // the remote offer screen: the store's plans page (1, the default, shows no price)
    }

    private final java.util.TimeZone zone = java.util.TimeZone.getDefault();

    @After
    public void defaultRemoteConfig() {
        java.util.TimeZone.setDefault(zone);
        offerScreen(1);
        remoteConfig("onboarding_type", 1);
    }

    private static void offerScreen(int type) {
        remoteConfig("offer_screen", type);
    }

    /** Waits for the placement's next game on screen, laid out (not its download, nor the game just answered), or for its end; then the looper settles. */
    private static void nextGame(Learner learner, Activity placement, Fragment answered) throws Exception {
        learner.await(() -> { Fragment next = Learner.shown(placement); return placement.isFinishing() || next != null && next != answered && !(next instanceof DownloadFragment) && next.getView() != null && next.getView().isLaidOut(); }, 300);
        StartApp.settle(); // its words come in
    }

    /** A value that remote config delivers, as the app reads it on a first start. */
    public static void remoteConfig(String key, Object value) {
        RemoteConfigReader.DEFAULTS.put(key, value);
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(RemoteConfigReader.DEFAULTS);
    }

    /** A finger at the view's centre, moved down by y pixels, through the window's root view. */
    private static void touch(View v, int action, float y) {
        android.graphics.Rect shown = new android.graphics.Rect();
        v.getGlobalVisibleRect(shown);
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, shown.exactCenterX(), shown.exactCenterY() + y, 0);
        jobs.shell.Ui.window(v, e.getX(), e.getY()).dispatchTouchEvent(e);
        e.recycle();
    }

    /** The forward button of the flow on screen: flow 1's, flow 2's (named back in its layout), or the bar of flow 3's steps. */
    private int nextButton = ViewIds.onboardingPrimaryButton;

    private void next() {
        Ui.tap(screen.findViewById(nextButton));
    }

    /** The view of the onboarding page on screen (a pager page, or flow 3's step), and of row {@code position} of its list {@code listId}. */
    private View page() {
        return pager == null ? step().getView() : ((RecyclerView) pager.getChildAt(0)).findViewHolderForAdapterPosition(pager.getCurrentItem()).itemView;
    }

    private Fragment step() {
        Fragment host = ((FragmentActivity) screen).getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        return host.getChildFragmentManager().findFragmentById(R.id.stepsContainer);
    }

    private View row(int listId, int position) {
        RecyclerView list = page().findViewById(listId);
        ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(position, 0);
        StartApp.settle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Launches on a first run and goes through the info carousel and the native language (English) to the course step. */
    private void startToCourse() {
        screen = StartApp.launch();
        assertEquals(SplashActivity.class, screen.getClass());
        pager = screen.findViewById(ViewIds.onboardingPager);
        assertEquals(0, pager.getCurrentItem());
        next();
        assertEquals(1, pager.getCurrentItem());
        pickEnglish(ViewIds.nativeList);
        next();
        assertEquals(2, pager.getCurrentItem());
    }

    /** The short list shows the preselected language: a tap opens the full list, a second picks one. */
    private void pickEnglish(int listId) {
        Ui.tap(row(listId, 0).findViewById(ViewIds.language_holder));
        LanguageRadioAdapter natives = (LanguageRadioAdapter) ((RecyclerView) page().findViewById(listId)).getAdapter();
        int english = 0;
        while (((LanguageRadioAdapter.LanguageItem) natives.items.get(english)).getId() != 80) english++;
        Ui.tap(row(listId, english).findViewById(ViewIds.language_holder));
        assertEquals(80, AppPreferences.getNativeLanguageCode(context, false));
    }

    private void pickCourse(int courseId) {
        CourseLanguageAdapter courses = (CourseLanguageAdapter) ((RecyclerView) page().findViewById(ViewIds.courseList)).getAdapter();
        int position = 0;
        while (((CourseColor) courses.items.get(position)).getId() != courseId) position++;
        Ui.tap(row(ViewIds.courseList, position));
    }

    /** Drags the year wheel down until it shows {@code age} years before this one. */
    private void pickAge(int age) {
        WheelPicker wheel = page().findViewById(pager == null ? ViewIds.yearPicker : ViewIds.agePicker);
        int target = wheel.getData().size() - 1 - age;
        touch(wheel, MotionEvent.ACTION_DOWN, 0);
        for (int y = 1; wheel.getCurrentItemPosition() > target; y++) touch(wheel, MotionEvent.ACTION_MOVE, y);
        touch(wheel, MotionEvent.ACTION_UP, 0);
        StartApp.settle();
    }

    /** From the age page: the age, goal 2, the reminder (7:40) and the notification page (skipped). */
    private void ageGoalReminder(int age) {
        pickAge(age);
        next();
        assertEquals(age, AppPreferences.getUserAge(context));
        assertEquals(9, pager.getCurrentItem());
        Ui.tap(row(ViewIds.goalList, 2));
        assertEquals(2, AppPreferences.getSettingsForCurrentCourse(context).getGameMode());
        next();
        assertEquals(10, pager.getCurrentItem());
        tapHour(7);
        tapHour(8); // the clock then shows the minutes: 40 (the default time has minute 0)
        next(); // reminder saved
        assertEquals(7, AppPreferences.getSettingsForCurrentCourse(context).getTiers()[0]);
        assertEquals(40, AppPreferences.getSettingsForCurrentCourse(context).getTiers()[1]);
        assertEquals(11, pager.getCurrentItem());
        Ui.tap(page().findViewById(ViewIds.onb_notify_skip));
    }

    /** A finger on the hour (1 to 12, the outer ring; of the minutes, 5 times it) of the reminder page's clock face, once a drag has brought the clock in. */
    private void tapHour(int hour) {
        View clock = page().findViewById(android.content.res.Resources.getSystem().getIdentifier("radial_picker", "id", "android"));
        Ui.reveal(clock);
        float r = (int) ReflectionHelpers.getField(clock, "mCircleRadius") - ((int[]) ReflectionHelpers.getField(clock, "mTextInset"))[0];
        double angle = Math.toRadians(hour * 30);
        Ui.tapAt(clock, (int) ReflectionHelpers.getField(clock, "mXCenter") + (float) (r * Math.sin(angle)), (int) ReflectionHelpers.getField(clock, "mYCenter") - (float) (r * Math.cos(angle)));
    }

    /** The offer page (4) of a new, unpaid, signed-out learner shows the store's yearly plan; its close icon declines it. */
    private void declineOffer() {
        assertEquals(4, pager.getCurrentItem());
        View plan = page().findViewById(ViewIds.subscription_option);
        assertEquals("$4.00", ((TextView) plan.findViewById(ViewIds.plan_monthly_price_text)).getText().toString()); // $47.99 a year
        Ui.tap(screen.findViewById(ViewIds.onboardingIconButton));
        assertEquals(7, pager.getCurrentItem()); // 5-6 only for remote offer screen 7
    }

    /** The onboarding's end opens the main screen with its bottom tabs. */
    private Activity mainScreen() {
        Intent main = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        Activity mainScreen = StartApp.follow(Robolectric.buildActivity(MainActivity.class, main).setup());
        assertNotNull(mainScreen.findViewById(R.id.dash_bottom_navigation));
        return mainScreen;
    }

    /** Lets the answers of the local servers arrive (at most 10 s). */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) { Thread.sleep(100); StartApp.settle(); }
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** A first run of a grown-up through course 53 to the register page. */
    private void startToRegister() {
        startToCourse();
        pickCourse(53);
        next();
        assertTrue(new CourseRepository(context).loadCourseIds().contains(53));
        assertEquals(3, pager.getCurrentItem()); // reviews carousel
        next();
        declineOffer();
        next();
        assertEquals(8, pager.getCurrentItem());
        ageGoalReminder(30);
        // register page of a grown-up who is not signed in
        assertEquals(12, pager.getCurrentItem());
    }

    /** From the register page: "later" skips registering and the placement test (no level above beginner chosen), then the last page opens the main screen. */
    private Activity laterToMainScreen() {
        Ui.tap(page().findViewById(ViewIds.loginButton));
        assertEquals(27, pager.getCurrentItem());
        next();
        return mainScreen();
    }

    /** The main screen of a learner who went through onboarding by taps (course 53), for the job tests that start there. */
    public static Activity onboarded() {
        OnboardingTest run = new OnboardingTest();
        run.freshUserData();
        try {
            run.startToRegister();
            return run.laterToMainScreen();
        } finally {
            run.defaultRemoteConfig();
        }
    }

    @Test
    public void firstRunChoosesLanguageCourseAgeGoalAndReachesMainScreen() throws InterruptedException {
        startToRegister();
        laterToMainScreen();
        // the first dashboard build (on its own thread) ends the first run: a later start goes straight to the main screen
        for (int i = 0; i < 200 && AppPreferences.isFirstApplicationStartUp(context); i++) Thread.sleep(100);
        assertFalse(AppPreferences.isFirstApplicationStartUp(context));
        assertEquals(MainActivity.class, StartApp.launch().getClass());
    }

    /** Job 14: a new learner who set the reminder leaves the app; the reminder's alarm (its texts fetched at the app's start) posts its notification, which opens the dashboard. */
    @Test
    public void newLearnersReminderShowsAndOpensTheDashboard() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        startToRegister();
        MainActivity main = (MainActivity) laterToMainScreen();
        // the streak reminder comes at the time chosen in onboarding: the alarm set at the start is replaced (its intent cancelled) by the onboarding screen's
        ShadowAlarmManager.ScheduledAlarm streak = NotificationsTest.alarm(context, "REMINDERSTREAK");
        if (shadowOf(streak.operation).isCanceled()) streak = NotificationsTest.alarm(screen, "REMINDERSTREAK");
        java.util.Calendar at = java.util.Calendar.getInstance();
        at.setTimeInMillis(streak.getTriggerAtMs());
        assertEquals("07:40", String.format("%02d:%02d", at.get(java.util.Calendar.HOUR_OF_DAY), at.get(java.util.Calendar.MINUTE)));
        NotificationsTest.noon(); // reminders show by day only
        main.onStop(); // the learner leaves the app
        Notification shown = NotificationsTest.fire(NotificationsTest.alarm(main, "DAILYREMINDER"));
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals("open_dashboard", open.getAction());
        Activity opened = StartApp.follow(Robolectric.buildActivity(SplashActivity.class, open).setup());
        assertNotNull(opened.findViewById(R.id.dash_bottom_navigation));
    }

    /** A learner who chose the age and starts the app again goes on from the age page without moving the wheel: the age stays. */
    @Test
    public void aSavedAgeStaysWhenTheLearnerComesBackAndGoesOn() {
        startToCourse();
        pickCourse(53);
        next();
        next();
        declineOffer();
        next();
        pickAge(30);
        next();
        assertEquals(9, pager.getCurrentItem());
        screen = StartApp.launch(); // the learner left the app: onboarding goes on from the page after the offer
        pager = screen.findViewById(ViewIds.onboardingPager);
        assertEquals(7, pager.getCurrentItem());
        next();
        assertEquals(8, pager.getCurrentItem());
        next(); // the wheel shows the saved age
        assertEquals(9, pager.getCurrentItem());
        assertEquals(30, AppPreferences.getUserAge(context));
    }

    @Test
    public void emptyChoiceKeepsTheStepAndAChildInTheEuAnswersTheConsent() {
        AppPreferences.setCountryCode(context, "ES"); // a learner in Spain
        startToCourse();
        next(); // no course picked yet
        assertEquals(2, pager.getCurrentItem());
        assertEquals(0, new CourseRepository(context).getCourseCount());
        pickCourse(53);
        next();
        next();
        declineOffer();
        next();
        assertEquals(8, pager.getCurrentItem());
        next(); // the wheel still on this year: no age
        assertEquals(8, pager.getCurrentItem());
        assertEquals(0, AppPreferences.getUserAge(context));
        // a child is not asked to register; in the EU the privacy consent comes instead
        ageGoalReminder(10);
        assertEquals(16, pager.getCurrentItem());
        Ui.tap(page().findViewById(ViewIds.declineButton)); // the detailed settings instead
        Ui.tap(page().findViewById(ViewIds.statisticsSwitch));
        Ui.tap(page().findViewById(ViewIds.continueButton));
        assertTrue(AppPreferences.isConsentSettings(context, 1));
        assertFalse(AppPreferences.isConsentSettings(context, 2));
        assertEquals(27, pager.getCurrentItem());
    }

    @Test
    public void registerWithEmailInOnboardingShowsTheAccountThenMainScreen() throws InterruptedException {
        Ui.online();
        startToRegister();
        Ui.tap(page().findViewById(ViewIds.emailButton));
        assertEquals(14, pager.getCurrentItem());
        ((EditText) page().findViewById(ViewIds.emailInput)).setText("learner@example.org");
        ((EditText) page().findViewById(ViewIds.passwordInput)).setText("secret77");
        Ui.tap(page().findViewById(ViewIds.registerButton));
        assertEquals("learner@example.org", FirebaseAuth.getInstance().getCurrentUser().getEmail());
        // the address goes to the verification service; after the welcome message the new account's page shows it (not verified yet)
        await(() -> Ui.dialogView(screen.getString(android.R.string.ok)) != null);
        Ui.tap(Ui.dialogView(screen.getString(android.R.string.ok)));
        await(() -> pager.getCurrentItem() != 14);
        assertEquals(20, pager.getCurrentItem());
        assertEquals("learner@example.org", ((TextView) page().findViewById(ViewIds.profile_history_mail)).getText().toString());
        next(); // on without verifying: no placement test for a beginner, the last page
        assertEquals(27, pager.getCurrentItem());
        next();
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /** Flow 2, when remote config names it: the course comes before the native language; its offer counts the course data; a new learner is offered the placement test, plays its games to its result and goes on to the main screen. */
    @Test
    public void secondFlowCountsTheCourseDataAndOffersThePlacementTest() throws Exception {
        remoteConfig("onboarding_type", 2);
        offerScreen(1); // the offer with the counts
        Learner learner = new Learner();
        screen = StartApp.launch();
        pager = screen.findViewById(ViewIds.onboardingPager);
        nextButton = ViewIds.onboardingBackButton;
        next();
        pickCourse(53);
        next();
        next(); // the native language, English preselected
        next(); // personalization
        pickAge(30);
        next();
        next(); // achievements
        Ui.tap(row(ViewIds.focusOptionsList, 1));
        next();
        Ui.tap(row(ViewIds.goalList, 2));
        next();
        next(); // reminder
        next(); // reviews
        assertEquals(10, pager.getCurrentItem());
        // the bundled course data: 2 languages, 54 words, 27 phrases (those of its lessons and of the placement test)
        assertEquals("Courses count text: 2", text(ViewIds.coursesCount));
        assertEquals("Words count text: 54", text(ViewIds.wordsCount));
        assertEquals("Phrases count text: 27", text(ViewIds.phrasesCount));
        Ui.tap(screen.findViewById(ViewIds.onboardingNextButton)); // the close icon declines
        Ui.tap(page().findViewById(ViewIds.agreeButton)); // consent
        Ui.tap(page().findViewById(ViewIds.onb_notify_skip));
        Ui.tap(page().findViewById(ViewIds.loginButton)); // register later
        assertEquals(25, pager.getCurrentItem());
        learner.wifi(); // the test downloads its words and phrases
        Ui.tap(page().findViewById(ViewIds.startButton));
        Intent game = shadowOf(screen).peekNextStartedActivity();
        assertEquals(11, game.getIntExtra("gameTypeFlag", 0));
        assertEquals(666, game.getIntExtra("TopicID", 0));
        Activity placement = StartApp.openStarted(screen);
        // the words and phrases of the course and of the app language download first; then the first game shows, laid out
        nextGame(learner, placement, null);
        // seven stages of three games: the first six answered right at once, the last three after a wrong choice each
        int played = 0;
        for (; played < 30 && !placement.isFinishing(); played++) {
            Fragment shown = Learner.shown(placement);
            for (boolean right : played < 18 ? new boolean[]{true} : new boolean[]{false, true})
                if (shown instanceof FindMistakePhrasesFragment || shown instanceof ListenAndWritePhrasesFragment) PhraseExercisesTest.answer(shown, right);
                else VocabularyGamesTest.answer(shown, right);
            nextGame(learner, placement, shown);
        }
        assertEquals(21, played);
        StartApp.backTo(screen, placement);
        // each clean stage raised the level (6 at most); the last, with no answer right at once, lowered it
        assertEquals(26, pager.getCurrentItem());
        assertEquals("Result title format: 5", text(ViewIds.resultTitleText));
        Ui.tap(page().findViewById(ViewIds.continueCard)); // more than one star: on without the beginner's trial lesson
        assertEquals(28, pager.getCurrentItem());
        next();
        assertEquals(29, pager.getCurrentItem());
        next();
        mainScreen();
        learner.content(); // the main screen's downloads and dashboard arrive before the next test
    }

    /** Flow 3, when remote config names it: the steps of app.onboarding2, driven through their bar from the first questions to the main screen; a learner who knows some Spanish says so, and the steps answer by that level. */
    @Test
    public void thirdFlowAsksTheLevelAndRunsItsStepsToTheMainScreen() throws Exception {
        remoteConfig("onboarding_type", 3);
        Ui.online();
        screen = StartApp.launch();
        nextButton = R.id.stepsNext;
        assertTrue(step() instanceof HintFragment);
        next();
        List<?> courses = ((app.language.LanguageAdapter) ((RecyclerView) page().findViewById(ViewIds.list)).getAdapter()).items;
        int spanish = 0;
        while (((CourseColor) courses.get(spanish)).getLanguageId() != 53) spanish++;
        Ui.tap(row(ViewIds.list, spanish));
        assertEquals(53, AppPreferences.getCurrentCourseCode(context));
        Ui.tap(screen.findViewById(R.id.stepsBack)); // back: the course step shows its bar again
        assertEquals("List title", text(R.id.stepsTitle));
        Ui.tap(row(ViewIds.list, spanish));
        pickEnglish(ViewIds.languageList);
        next();
        Ui.tap(row(ViewIds.levelList, 2)); // "some": level 3
        assertEquals(3, AppPreferences.getOnboardingLanguageLevel(context));
        next();
        next(); // the level's answer
        Ui.tap(row(ViewIds.optionsList, 0).findViewById(ViewIds.optionRoot)); // why learn
        next();
        next();
        Ui.tap(row(ViewIds.optionsList, 1)); // the daily goal
        next();
        next(); // notifications are on, so the permission step is passed
        assertTrue(step() instanceof OnboardingInfoFragment);
        next();
        Ui.tap(row(ViewIds.choiceList, 1)); // where to start
        next();
        assertTrue(text(R.id.stepsReply).startsWith("Level reply 3")); // the reply to level 3
        next(); // the games: the lesson's title
        assertTrue(step() instanceof TitleFragment);
        next(); // the loading step downloads the onboarding files and the course's alphabet, whose arrival lets it go on
        assertTrue(step() instanceof ProgressCardFragment);
        new jobs.content.CourseContentTest().await(() -> !(step() instanceof ProgressCardFragment), 300);
        assertTrue(step() instanceof AnimatedSvgFragment); // the first letter of the downloaded alphabet (none would pass the step at once)
        next();
        assertTrue(step() instanceof ResultFragment);
        next();
        assertTrue(step() instanceof WeekCalendarFragment);
        next();
        Ui.tap(row(R.id.daysCountRV, 0)); // the streak goal
        next();
        pickAge(30);
        next();
        assertTrue(step() instanceof HelpFragment); // a grown-up is asked for an account
        Ui.tap(page().findViewById(ViewIds.lock_button)); // with e-mail
        ((EditText) page().findViewById(R.id.regMailET)).setText("learner3@example.org");
        ((EditText) page().findViewById(R.id.regNickNameET)).setText("Ana");
        ((EditText) page().findViewById(R.id.regPassET)).setText("secret77");
        Ui.tap(page().findViewById(R.id.proceedButton));
        await(() -> step() instanceof AutoSlideFragment);
        assertEquals("learner3@example.org", FirebaseAuth.getInstance().getCurrentUser().getEmail());
        next();
        Ui.tap(page().findViewById(ViewIds.familyContainer)); // the paywall's other offer
        Ui.tap(page().findViewById(ViewIds.skipButton));
        Ui.tap(page().findViewById(ViewIds.agreeButton)); // consent
        Ui.tap(page().findViewById(ViewIds.yesButton));
        Ui.tap(page().findViewById(ViewIds.backClick)); // sign in with e-mail
        ((EditText) page().findViewById(ViewIds.emailField)).setText("learner3@example.org");
        ((EditText) page().findViewById(ViewIds.passwordField)).setText("secret77");
        Ui.tap(page().findViewById(ViewIds.submitCard));
        await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        mainScreen();
        new Learner().content(); // its downloads arrive: a FileDownloader report left in flight stops its reports in the next test
    }

    /** Flow 2's placement test by taps gives the level that the answers earn, whatever items its stages draw: stages 1 to 4 each with one word game answered wrong before right (a choice, not the write word, which lets one wrong letter pass) keep level 1, and three clean stages then raise it to 4. */
    @Test
    public void secondFlowPlacementGivesTheLevelThatItsAnswersEarn() throws Exception {
        remoteConfig("onboarding_type", 2);
        offerScreen(1);
        Learner learner = new Learner();
        screen = StartApp.launch();
        pager = screen.findViewById(ViewIds.onboardingPager);
        View forward = screen.findViewById(ViewIds.onboardingBackButton);
        Ui.tap(forward);
        List<?> courses = ((CourseLanguageAdapter) ((RecyclerView) page().findViewById(ViewIds.courseList)).getAdapter()).items;
        int spanish = 0;
        while (((CourseColor) courses.get(spanish)).getId() != 53) spanish++;
        Ui.tap(row(ViewIds.courseList, spanish));
        for (int i = 0; i < 3; i++) Ui.tap(forward); // the course, the native language (English), personalization
        pickAge(30);
        Ui.tap(forward);
        Ui.tap(forward); // achievements
        Ui.tap(row(ViewIds.focusOptionsList, 1));
        Ui.tap(forward);
        Ui.tap(row(ViewIds.goalList, 2));
        for (int i = 0; i < 3; i++) Ui.tap(forward); // the goal, the reminder, the reviews
        Ui.tap(screen.findViewById(ViewIds.onboardingNextButton)); // the offer declined
        Ui.tap(page().findViewById(ViewIds.agreeButton));
        Ui.tap(page().findViewById(ViewIds.onb_notify_skip));
        Ui.tap(page().findViewById(ViewIds.loginButton)); // register later
        learner.wifi();
        Ui.tap(page().findViewById(ViewIds.startButton));
        Activity placement = StartApp.openStarted(screen);
        nextGame(learner, placement, null); // the game, not the download
        int played = 0;
        for (; played < 30 && !placement.isFinishing(); played++) {
            Fragment shown = Learner.shown(placement);
            for (boolean right : played == 1 || played == 4 || played == 7 || played == 9 ? new boolean[]{false, true} : new boolean[]{true})
                if (shown instanceof FindMistakePhrasesFragment || shown instanceof ListenAndWritePhrasesFragment) PhraseExercisesTest.answer(shown, right);
                else VocabularyGamesTest.answer(shown, right);
            nextGame(learner, placement, shown);
        }
        assertEquals(21, played);
        StartApp.backTo(screen, placement);
        assertEquals("Result title format: 4", text(ViewIds.resultTitleText));
    }

    /** Flow 1 with remote offer screen 7: its offer pages come after the store's plans page; the last lists the store's one plan on screen, where a finger picks it. */
    @Test
    public void offerScreenSevenListsItsPlan() throws InterruptedException {
        offerScreen(7);
        startToCourse();
        pickCourse(53);
        next();
        next();
        assertEquals(4, pager.getCurrentItem());
        next();
        assertEquals(5, pager.getCurrentItem());
        Ui.tap(page().findViewById(ViewIds.primaryButton)); // the offer
        assertEquals(6, pager.getCurrentItem());
        RecyclerView plans = page().findViewById(ViewIds.onb_offer_list);
        await(() -> plans.getAdapter() != null); // the store's answer comes on the billing client's thread
        assertEquals(1, plans.getAdapter().getItemCount());
        assertEquals(1, plans.getChildCount()); // its row shows
        Ui.tap(plans.getChildAt(0).findViewById(ViewIds.planCard));
        assertEquals(0, ((app.options.PlanAdapter) plans.getAdapter()).getSelectedPosition());
    }
}
