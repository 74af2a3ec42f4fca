package jobs.games;

import static jobs.games.AlphabetGamesTest.game;
import static jobs.games.AlphabetGamesTest.next;
import static jobs.games.AlphabetGamesTest.passStreak;
import static jobs.games.AlphabetGamesTest.play;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import alphabet.AbcLessonFragment;
import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import app.alphabet.AbcGameFragment;
import app.alphabet.ListenFindFragment;
import app.alphabet.WriteLetterFragment;
import app.endgame.EndGameAchievementsFragment;
import app.resources.ViewIds;
import com.google.firebase.auth.FirebaseAuth;
import com.norvotix.R;
import com.norvotix.activities.baseGames.AbcActivity;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import jobs.lessons.SubscriberEndOfGameTest;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowChoreographer;
import start.StartApp;

/** Job 6, the alphabet review: a page of the tools tab, which only a subscriber reaches. A class of its own, since the app keeps subscription state in statics. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class AlphabetReviewTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final Learner learner = new Learner();

    @After
    public void signOut() {
        ShadowChoreographer.setPaused(false);
        FirebaseAuth.getInstance().signOut();
    }

    /** A subscriber plays the letter lessons A, E and O from the dashboard's alphabet tab to their ends (past the streak and the achievement they earn). */
    private Activity lettersLearnt() throws Exception {
        learner.dashboard().finish(); // the learner leaves, and signs in with a subscription on a later start
        StartApp.settle();
        SubscriberEndOfGameTest.subscribe(app);
        Activity main = StartApp.launch();
        jobs.shell.Ui.tap(org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.resetSkillsButton)); // the level warning of the first start
        learner.wifi();
        learner.content();
        learner.alphabet(main);
        for (String letter : new String[]{"Aa", "Ee", "Oo"}) {
            learner.topic(main, "Letters title", letter); // back on the dashboard the topic last opened shows open
            AbcActivity lesson = (AbcActivity) learner.lesson(main, letter);
            for (int step = 0; step < 40 && !lesson.isFinishing(); step++) {
                Fragment shown = lesson.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                if (shown instanceof EndGameAchievementsFragment) {
                    Learner.tap(shown.getView().findViewById(R.id.continue_btn));
                    continue;
                }
                if (passStreak(learner, lesson)) continue;
                AbcGameFragment g = game(lesson);
                play(lesson, g, false);
                next(learner, lesson, g);
            }
            assertTrue(letter, lesson.isFinishing());
            learner.await(() -> false, 4);
        }
        return main;
    }

    /** The review page of the tools tab: its language topic's alphabet lists the letters learnt; the list's header checks them all, and its start opens their review. */
    private AbcActivity letterReview(Activity main) throws Exception {
        jobs.shell.Ui.scrollBackUp(main.getWindow().getDecorView()); // the bottom tabs, which the dashboard's scroll slid away, come back
        Learner.tap(main.findViewById(R.id.dash_menu_tools));
        // The review page inflates its topic rows on a thread of its own, and the alphabet page loads its letters with a loader task.
        learner.await(() -> main.getWindow().getDecorView().findViewWithTag("review_topic_" + app.getString(R.string.review_language)) != null, 150);
        View topic = main.getWindow().getDecorView().findViewWithTag("review_topic_" + app.getString(R.string.review_language));
        while (topic.findViewById(R.id.touch_area) == null) topic = (View) topic.getParent();
        Learner.tap(topic.findViewById(R.id.touch_area));
        Learner.tap(topic.findViewWithTag("subtopic_1").findViewById(R.id.touch_area));
        learner.await(() -> ((ViewGroup) main.findViewById(R.id.contentList)).getChildCount() > 0, 150);
        View letters = main.findViewById(R.id.contentList);
        StringBuilder listed = new StringBuilder();
        for (int i = 0; i < ((ViewGroup) letters).getChildCount(); i++)
            listed.append(((TextView) ((ViewGroup) letters).getChildAt(i).findViewById(R.id.titleText)).getText()).append(' ');
        assertEquals("Aa Ee Oo ", listed.toString());
        Learner.tap(main.findViewById(R.id.checkAllLayout));
        Learner.tap(main.findViewById(R.id.startButton));
        AbcActivity abc = (AbcActivity) StartApp.openStarted(main);
        learner.await(() -> false, 4);
        return abc;
    }

    /** Job 6: the review of the letters learnt plays choose letter, listen and find, listen and choose, vowel or consonant, upper and lower case and the first letter to their ends; each game counts one miss (but the first letter, whose only choice in a review of a one-topic alphabet is the letter itself), and the right answers after the first item. */
    @Test
    public void letterReviewPlaysEveryGameFamily() throws Exception {
        AbcActivity abc = letterReview(lettersLearnt());
        Map<String, List<String>> scores = new TreeMap<>();
        int counted = 0;
        while (!abc.isFinishing()) {
            if (passStreak(learner, abc)) continue;
            AbcGameFragment g = game(abc);
            assertTrue(String.valueOf(abc.getSupportFragmentManager().findFragmentById(R.id.fragment_container)), g != null);
            boolean scored = !(g instanceof WriteLetterFragment || g instanceof AbcLessonFragment);
            play(abc, g, scored);
            if (scored) {
                scores.computeIfAbsent(g.getClass().getSimpleName(), k -> new ArrayList<>()).add(g.correctAnswers + "/" + g.wrongAnswers);
                counted += g.correctAnswers;
            }
            next(learner, abc, g);
        }
        for (List<String> list : scores.values()) Collections.sort(list);
        // One miss a game; a right answer on the item just missed earns nothing (the other case of that letter, in whatever order the deck comes, counts as its own item).
        // The review's first letter draws its wrong choices from the alphabet's other letter topics: the course's letters stand in one.
        assertEquals("{AbcChooseLetterFragment=[0/1, 0/1, 0/1], AbcListenChooseFragment=[0/1, 0/1, 0/1], ListenFindFragment=[2/1], "
                + "UppercaseLowercaseFragment=[5/1], VowelConsonantFragment=[2/1], WriteFirstLetterFragment=[1/0, 1/0, 1/0]}", scores.toString());
        // A review earns bees, not flowers; it records no lesson results.
        assertEquals(12, counted);
        assertEquals(counted, abc.getLocalBees());
        assertEquals(0, abc.getLocalFlowers());
        assertNull(abc.getGameResults());
    }

    /** Job 6: in the review's listen and find, a letter already found shows faded and takes no taps, also once the screen is built again (the phone turned): tapped, it counts no miss. */
    @Test
    public void foundLetterTakesNoTapsAfterTheScreenTurns() throws Exception {
        AbcActivity abc = letterReview(lettersLearnt());
        for (int step = 0; step < 40 && !(game(abc) instanceof ListenFindFragment); step++) {
            if (passStreak(learner, abc)) continue;
            AbcGameFragment g = game(abc);
            play(abc, g, false);
            next(learner, abc, g);
        }
        ListenFindFragment find = (ListenFindFragment) game(abc);
        RecyclerView items = find.getView().findViewById(ViewIds.recyclerLetters);
        learner.await(() -> items.getChildCount() >= find.listenItems.size(), 50);
        int found = 0;
        while (find.listenItems.get(found).getId() != find.voiceIds.get(0)) found++;
        Learner.tap(items.getChildAt(found));
        abc = (AbcActivity) StartApp.rebuild(abc);
        learner.await(() -> false, 4);
        ListenFindFragment again = (ListenFindFragment) game(abc);
        Learner.tap(((RecyclerView) again.getView().findViewById(ViewIds.recyclerLetters)).getChildAt(found));
        assertEquals(0, again.wrongAnswers);
    }
}
