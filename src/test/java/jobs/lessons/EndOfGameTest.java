package jobs.lessons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import app.endgame.EndGameFavouriteFragment;
import app.endgame.EndGameFlowersFragment;
import app.endgame.EndGameInviteFragment;
import app.endgame.EndGameGoalFragment;
import app.endgame.EndGameLevelsFragment;
import app.endgame2.EndGameFragment;
import app.progress.EarningsStore;
import app.progress.StudyTimeTracker;
import resources.DrawableIds;
import app.resources.ViewIds;
import com.airbnb.lottie.LottieAnimationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import java.util.HashMap;
import java.util.Map;
import jobs.shell.Ui;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import start.StartApp;

/** Job 7, the end of a played game: the screens that follow a phrase exercise and what they credit. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class EndOfGameTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Job 7: a clean answer after the day's goal time: the goal screen credits its reward once, then the levels screen, then the results with the game's flowers. */
    @Test
    public void goalReachedThenLevelsThenResults() throws Exception {
        wpActivity game = PhraseExercisesTest.openLesson(context);
        EarningsStore earnings = new EarningsStore();
        new StudyTimeTracker().recordDuration(context, 53, 2 * 3600 * 1000L);
        game.openFragment(307, 1);
        StartApp.settle();
        PhraseExercisesTest.tap(PhraseExercisesTest.shown(game).getView().findViewWithTag("correct"));
        StartApp.settle();
        assertEquals(10, game.getLocalFlowers());
        assertEquals(EndGameGoalFragment.class, PhraseExercisesTest.shown(game).getClass());
        assertEquals("+10", PhraseExercisesTest.text(PhraseExercisesTest.shown(game).getView(), ViewIds.valueText));
        assertEquals(10, earnings.getCurrentCourseTotals(context)[0]);
        PhraseExercisesTest.tap(PhraseExercisesTest.shown(game).getView().findViewById(ViewIds.continueButton));
        StartApp.settle();
        assertEquals(EndGameLevelsFragment.class, PhraseExercisesTest.shown(game).getClass());
        PhraseExercisesTest.tap(PhraseExercisesTest.shown(game).getView().findViewById(ViewIds.closeLayout));
        StartApp.settle();
        assertEquals(EndGameFragment.class, PhraseExercisesTest.shown(game).getClass());
        assertEquals(20, earnings.getCurrentCourseTotals(context)[0]);
        // A clean result on a phone: the end screen's bee animation is bee_5v2, shown at its final frame.
        LottieAnimationView bee = PhraseExercisesTest.shown(game).getView().findViewById(ViewIds.beeAnimation);
        for (int i = 0; i < 100 && bee.getComposition() == null; i++) { Thread.sleep(50); StartApp.settle(); }
        assertEquals(68, bee.getFrame());
    }

    /** A signed-in learner whose web subscription (bought outside the store) the subscription server then records: the app's listener on the account's access records takes it in. */
    public static void subscribe(Context context) throws Exception {
        Ui.online();
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.createUserWithEmailAndPassword("subscriber@example.org", "secret77");
        auth.signOut();
        AppPreferences.disableFirstApplicationStartUp(context);
        ((BaseAuthActivity) StartApp.launch()).signInWithEmailAndPassword(4, "subscriber@example.org", "secret77");
        for (int i = 0; i < 20; i++) {
            StartApp.settle();
            Thread.sleep(100);
        }
        Map<String, Object> access = new HashMap<>();
        access.put("course_id", 0);
        access.put("access_type", 1);
        access.put("buy_from", 2);
        access.put("product_id", "web_monthly");
        access.put("purchase_status", 1);
        access.put("end_date", AppUtils.getTrueTimeMillis() + 30 * 86400000L);
        FirebaseFirestore.getInstance().collection("app").document("subscription_v1").collection("status")
                .document(auth.getCurrentUser().getUid()).collection("access").document("web").set(access);
        StartApp.settle();
    }

    /** The favourites star of the phrase the lesson shows (the image's button with the favourites icon). */
    static View star(View root) {
        if (root instanceof ImageView && root.getBackground() != null && shadowOf(root.getBackground()).getCreatedFromResId() == DrawableIds.ic_fav_favorites_icon)
            return (View) root.getParent();
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = star(((ViewGroup) root).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** Job 7, invite and favourites: a subscriber who starred the lesson's phrase finishes a game: the invite screen, then the new favourite, then the flowers. */
    @Test
    public void subscriberIsInvitedThenShownTheNewFavourite() throws Exception {
        subscribe(context);
        wpActivity game = PhraseExercisesTest.openLesson(context);
        assertTrue(AppUtils.isSubscribed(context));
        PhraseExercisesTest.tap(star(game.getWindow().getDecorView()));
        StartApp.settle();
        PhraseExercisesTest.endsInResults(context);
        game.openFragment(307, 1);
        StartApp.settle();
        PhraseExercisesTest.tap(PhraseExercisesTest.shown(game).getView().findViewWithTag("correct"));
        StartApp.settle();
        assertEquals(EndGameInviteFragment.class, PhraseExercisesTest.shown(game).getClass());
        PhraseExercisesTest.tap(PhraseExercisesTest.shown(game).getView().findViewById(ViewIds.closeButton));
        StartApp.settle();
        assertEquals(EndGameFavouriteFragment.class, PhraseExercisesTest.shown(game).getClass());
        assertEquals("+1", PhraseExercisesTest.text(PhraseExercisesTest.shown(game).getView(), ViewIds.favourite_flowers_txt));
        // The subscriber's topic is open: the flowers the game earned come next.
        PhraseExercisesTest.tap(PhraseExercisesTest.shown(game).getView().findViewById(ViewIds.continue_btn));
        StartApp.settle();
        assertEquals(EndGameFlowersFragment.class, PhraseExercisesTest.shown(game).getClass());
    }

    @After
    public void signOut() {
        FirebaseAuth.getInstance().signOut();
    }
}
