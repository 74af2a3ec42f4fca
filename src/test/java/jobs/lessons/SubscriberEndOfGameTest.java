package jobs.lessons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import app.endgame.EndGame20kFragment;
import app.endgame.EndGameAchievementsFragment;
import app.endgame.EndGameFavouriteFragment;
import app.endgame.EndGameFlowersFragment;
import app.endgame.EndGameInviteFragment;
import app.endgame2.EndGameFragment;
import app.game.screen.ChooseGamesCircleFragment;
import app.progress.EarningsStore;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import java.util.HashMap;
import java.util.Map;
import jobs.games.Learner;
import jobs.shell.Ui;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowChoreographer;
import resources.DrawableIds;
import start.StartApp;

/** Job 7 for a subscriber, in a class of its own with one test: the app's subscription state is static, and screens left open by another test would take in this sign-in too. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SubscriberEndOfGameTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Learner learner = new Learner();

    /** A signed-in learner whose web subscription (bought outside the store) the subscription server then records: the app's listener on the account's access records takes it in. */
    public static Activity subscribe(Context context) throws Exception {
        return subscribe(context, "subscriber@example.org", "web", java.util.Collections.singletonMap("product_id", "web_monthly"));
    }

    /** The same for the account of the e-mail, with the plan's own fields (product id, family type) in the access document. */
    public static Activity subscribe(Context context, String email, String document, Map<String, Object> plan) throws Exception {
        Ui.online();
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.createUserWithEmailAndPassword(email, "secret77");
        auth.signOut();
        AppPreferences.disableFirstApplicationStartUp(context);
        BaseAuthActivity main = (BaseAuthActivity) StartApp.launch();
        main.signInWithEmailAndPassword(4, email, "secret77");
        for (int i = 0; i < 20; i++) {
            StartApp.settle();
            Thread.sleep(100);
        }
        recordPlan(document, plan);
        return main;
    }

    /** The subscription server records a month's web plan, with the plan's own fields, in the access document of the signed-in account. */
    public static void recordPlan(String document, Map<String, Object> plan) {
        Map<String, Object> access = new HashMap<>();
        access.put("course_id", 0);
        access.put("access_type", 1);
        access.put("buy_from", 2);
        access.putAll(plan);
        access.put("purchase_status", 1);
        access.put("end_date", AppUtils.getTrueTimeMillis() + 30 * 86400000L);
        FirebaseFirestore.getInstance().collection("app").document("subscription_v1").collection("status")
                .document(FirebaseAuth.getInstance().getCurrentUser().getUid()).collection("access").document(document).set(access);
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

    /** A learner signs in as a subscriber on a later start and opens the phrases lesson from the dashboard, once its content is there. */
    private wpActivity subscribersLesson() throws Exception {
        Activity main = subscribe(context);
        learner.content();
        return PhraseExercisesTest.lesson(learner, main);
    }

    /** A clean answer in a translate-and-listen game (307), chosen on the game choice. */
    private void answerRight(wpActivity game) throws Exception {
        learner.choose(game, 307);
        PhraseExercisesTest.tap(PhraseExercisesTest.shown(game).getView().findViewWithTag("correct"));
        StartApp.settle();
    }

    /** The end screens up to the one the results' continue opens; the invite screen is closed, the favourites' and flowers' go on. */
    static Object afterResults(wpActivity game) throws Exception {
        for (Object f = PhraseExercisesTest.shown(game); ; f = PhraseExercisesTest.shown(game)) {
            int id = f instanceof EndGameInviteFragment ? ViewIds.closeButton : f instanceof EndGameFlowersFragment || f instanceof EndGameFavouriteFragment ? ViewIds.continue_btn
                    : f instanceof EndGameFragment ? ViewIds.continueButton : 0;
            if (id == 0) return f;
            for (int i = 0; i < 400 && f instanceof EndGameFragment && ((EndGameFragment) f).nextAction == 1; i++) { StartApp.settle(); Thread.sleep(50); }
            PhraseExercisesTest.tap(PhraseExercisesTest.shown(game).getView().findViewById(id));
            for (int i = 0; i < 10 && PhraseExercisesTest.shown(game) == f; i++) { StartApp.settle(); Thread.sleep(50); }
        }
    }

    /**
     * Job 7 for a subscriber three days past the first start who starred the lesson's phrase. The lesson's first game ends in
     * the invite screen, whose share hands on the learner's invite link, the new favourite, the results and the achievement
     * the game earned (claimed as shown); an exercise's in the flowers it earned (the subscriber's topic is open) and, after its
     * results, the rating check's 20k screen with the course's flowers, whose exit goes on to the game choice.
     */
    @Test
    public void subscribersEndScreens() throws Exception {
        wpActivity game = subscribersLesson();
        assertTrue(AppUtils.isSubscribed(context));
        // The first start (AppUtils.onFirstStart) was four days ago.
        context.getSharedPreferences(AppUtils.PREFS, Context.MODE_PRIVATE).edit().putLong("first_run", AppUtils.getTrueTimeMillis() - 4 * 86400000L).apply();
        PhraseExercisesTest.tap(star(game.getWindow().getDecorView()));
        StartApp.settle();
        PhraseExercisesTest.endsInResults(context);
        learner.present(game);
        assertEquals(EndGameInviteFragment.class, PhraseExercisesTest.shown(game).getClass());
        PhraseExercisesTest.tap(PhraseExercisesTest.shown(game).getView().findViewById(ViewIds.shareButton));
        Intent shared = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(AppUtils.getInviteLink(context, FirebaseAuth.getInstance().getCurrentUser()), shared.getStringExtra(Intent.EXTRA_TEXT));
        learner.onward(game);
        assertEquals(EndGameFavouriteFragment.class, PhraseExercisesTest.shown(game).getClass());
        assertEquals("+1", PhraseExercisesTest.text(PhraseExercisesTest.shown(game).getView(), ViewIds.favourite_flowers_txt));
        assertEquals(EndGameAchievementsFragment.class, afterResults(game).getClass());
        answerRight(game);
        assertEquals(EndGameFlowersFragment.class, PhraseExercisesTest.shown(game).getClass());
        Object rate = afterResults(game);
        assertEquals(EndGame20kFragment.class, rate.getClass());
        assertEquals(context.getString(ResourceIdsMain.end_game_20k_title, String.valueOf(new EarningsStore().getCurrentCourseTotals(context)[0])),
                PhraseExercisesTest.text(((EndGame20kFragment) rate).getView(), ViewIds.title_txt));
        learner.onward(game);
        assertEquals(ChooseGamesCircleFragment.class, PhraseExercisesTest.shown(game).getClass());
    }

    @After
    public void signOut() {
        ShadowChoreographer.setPaused(false);
        FirebaseAuth.getInstance().signOut();
    }
}
