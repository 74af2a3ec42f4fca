package jobs.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
import achievements.RemoteConfigReader;
import app.database.UserDataDbHelper;
import app.language.ui.CourseLanguageAdapter;
import app.language.ui.LanguageRadioAdapter;
import app.progress.CourseRepository;
import app.resources.ViewIds;
import com.aigestudio.wheelpicker.WheelPicker;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.norvotix.R;
import com.norvotix.activities.MainActivity;
import com.norvotix.activities.SplashActivity;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppPreferences;
import events2.CourseColor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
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
        FirebaseAuth.getInstance().signOut(); // and the account registered by an earlier test
        offerScreen(6); // the remote offer screen: the store's plans page (1, the default, shows no price)
    }

    @After
    public void defaultOfferScreen() {
        offerScreen(1);
    }

    private static void offerScreen(int type) {
        RemoteConfigReader.DEFAULTS.put("offer_screen", type);
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(RemoteConfigReader.DEFAULTS);
    }

    private static void touch(View v, int action, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, 0, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private static void tap(View v) {
        touch(v, MotionEvent.ACTION_DOWN, 0);
        touch(v, MotionEvent.ACTION_UP, 0);
        StartApp.settle();
    }

    private void next() {
        tap(screen.findViewById(ViewIds.onboardingPrimaryButton));
    }

    /** The view of the onboarding page on screen, and of row {@code position} of its list {@code listId}. */
    private View page() {
        return ((RecyclerView) pager.getChildAt(0)).findViewHolderForAdapterPosition(pager.getCurrentItem()).itemView;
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
        // the short list shows the preselected language: a tap opens the full list, a second picks one
        tap(row(ViewIds.nativeList, 0).findViewById(ViewIds.language_holder));
        LanguageRadioAdapter natives = (LanguageRadioAdapter) ((RecyclerView) page().findViewById(ViewIds.nativeList)).getAdapter();
        int english = 0;
        while (((LanguageRadioAdapter.LanguageItem) natives.items.get(english)).getId() != 80) english++;
        tap(row(ViewIds.nativeList, english).findViewById(ViewIds.language_holder));
        assertEquals(80, AppPreferences.getNativeLanguageCode(context, false));
        next();
        assertEquals(2, pager.getCurrentItem());
    }

    private void pickCourse(int courseId) {
        CourseLanguageAdapter courses = (CourseLanguageAdapter) ((RecyclerView) page().findViewById(ViewIds.courseList)).getAdapter();
        int position = 0;
        while (((CourseColor) courses.items.get(position)).getId() != courseId) position++;
        tap(row(ViewIds.courseList, position));
    }

    /** Drags the year wheel down until it shows {@code age} years before this one. */
    private void pickAge(int age) {
        WheelPicker wheel = page().findViewById(ViewIds.agePicker);
        int target = wheel.getData().size() - 1 - age;
        touch(wheel, MotionEvent.ACTION_DOWN, 0);
        for (int y = 1; wheel.getCurrentItemPosition() > target; y++) touch(wheel, MotionEvent.ACTION_MOVE, y);
        touch(wheel, MotionEvent.ACTION_UP, 0);
        StartApp.settle();
    }

    /** From the age page: the age, goal 2, the reminder and the notification page (skipped). */
    private void ageGoalReminder(int age) {
        pickAge(age);
        next();
        assertEquals(age, AppPreferences.getUserAge(context));
        assertEquals(9, pager.getCurrentItem());
        tap(row(ViewIds.goalList, 2));
        assertEquals(2, AppPreferences.getSettingsForCurrentCourse(context).getGameMode());
        next();
        assertEquals(10, pager.getCurrentItem());
        next(); // reminder saved
        assertEquals(11, pager.getCurrentItem());
        tap(page().findViewById(ViewIds.onb_notify_skip));
    }

    /** The offer page (4) of a new, unpaid, signed-out learner shows the store's yearly plan; its close icon declines it. */
    private void declineOffer() {
        assertEquals(4, pager.getCurrentItem());
        View plan = page().findViewById(ViewIds.subscription_option);
        assertEquals("$4.00", ((TextView) plan.findViewById(ViewIds.plan_monthly_price_text)).getText().toString()); // $47.99 a year
        tap(screen.findViewById(ViewIds.onboardingIconButton));
        assertEquals(7, pager.getCurrentItem()); // 5-6 only for remote offer screen 7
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
        tap(page().findViewById(ViewIds.loginButton));
        assertEquals(27, pager.getCurrentItem());
        next();
        Intent main = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        Activity mainScreen = StartApp.follow(Robolectric.buildActivity(MainActivity.class, main).setup());
        assertNotNull(mainScreen.findViewById(R.id.dash_bottom_navigation));
        return mainScreen;
    }

    /** The main screen of a learner who went through onboarding by taps (course 53), for the job tests that start there. */
    public static Activity onboarded() {
        OnboardingTest run = new OnboardingTest();
        run.freshUserData();
        try {
            run.startToRegister();
            return run.laterToMainScreen();
        } finally {
            run.defaultOfferScreen();
        }
    }

    @Test
    public void firstRunChoosesLanguageCourseAgeGoalAndReachesMainScreen() throws InterruptedException {
        startToRegister();
        laterToMainScreen();
        // the first dashboard build (on its own thread) ends the first run: a later start goes straight to the main screen
        for (int i = 0; i < 50 && AppPreferences.isFirstApplicationStartUp(context); i++) Thread.sleep(100);
        assertFalse(AppPreferences.isFirstApplicationStartUp(context));
        assertEquals(MainActivity.class, StartApp.launch().getClass());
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
        tap(page().findViewById(ViewIds.declineButton)); // the detailed settings instead
        page().findViewById(ViewIds.statisticsSwitch).performClick();
        tap(page().findViewById(ViewIds.continueButton));
        assertTrue(AppPreferences.isConsentSettings(context, 1));
        assertFalse(AppPreferences.isConsentSettings(context, 2));
        assertEquals(27, pager.getCurrentItem());
    }

    @Test
    public void aLearnerWhoKnowsSomeSpanishIsOfferedThePlacementTest() {
        // the level the learner chose (the level list's value 3: "some"; that page has no host in this onboarding)
        AppPreferences.setOnboardingLanguageLevelValue(context, 3);
        startToRegister();
        tap(page().findViewById(ViewIds.loginButton)); // later: the placement test's page
        assertEquals(23, pager.getCurrentItem());
        tap(page().findViewById(ViewIds.startButton));
        Intent game = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(wpActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(11, game.getIntExtra("gameTypeFlag", 0));
        assertEquals(666, game.getIntExtra("TopicID", 0));
        // the game ends with its result code: the placement result page
        shadowOf(screen).receiveResult(game, 999, null);
        StartApp.settle();
        assertEquals(24, pager.getCurrentItem());
        next(); // level 1: on to the start page, then the last page
        assertEquals(26, pager.getCurrentItem());
        next();
        assertEquals(27, pager.getCurrentItem());
    }

    @Test
    public void registerWithEmailInOnboardingShowsTheAccountThenMainScreen() throws InterruptedException {
        jobs.shell.Ui.online();
        startToRegister();
        tap(page().findViewById(ViewIds.emailButton));
        assertEquals(14, pager.getCurrentItem());
        ((EditText) page().findViewById(ViewIds.emailInput)).setText("learner@example.org");
        ((EditText) page().findViewById(ViewIds.passwordInput)).setText("secret77");
        tap(page().findViewById(ViewIds.registerButton));
        assertEquals("learner@example.org", FirebaseAuth.getInstance().getCurrentUser().getEmail());
        // the address goes to the verification service; the new account's page shows it (not verified yet)
        for (int i = 0; i < 100 && pager.getCurrentItem() == 14; i++) { Thread.sleep(100); StartApp.settle(); }
        assertEquals(20, pager.getCurrentItem());
        assertEquals("learner@example.org", ((TextView) page().findViewById(ViewIds.profile_history_mail)).getText().toString());
        next(); // on without verifying: no placement test for a beginner, the last page
        assertEquals(27, pager.getCurrentItem());
        next();
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
