package jobs.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alphabet.AbcLessonFragment;
import alphabet.fragments.AbcVocabularyFragment;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.core.graphics.PathParser;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import app.alphabet.AbcChooseLetterFragment;
import app.alphabet.AbcGameFragment;
import app.alphabet.AbcListenChooseFragment;
import app.alphabet.ListenFindFragment;
import app.alphabet.UppercaseLowercaseFragment;
import app.alphabet.VowelConsonantFragment;
import app.alphabet.VowelConsonantFragment2;
import app.alphabet.WriteFirstLetterFragment;
import app.alphabet.WriteLetterFragment;
import app.learning.MediaRepository;
import app.model.quiz.LetterItem;
import app.resources.ViewIds;
import com.norvotix.R;
import com.norvotix.activities.MainActivity;
import com.norvotix.activities.baseGames.AbcActivity;
import com.norvotix.widgets.svg.CustomSvgView;
import java.io.File;
import java.time.Duration;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;
import glyph.GlyphPath;
import model.ProgressRecord;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

/** Job 6, alphabet games: a new learner's alphabet tab fetches the course's alphabet and a letter lesson is played to its end; its players also play the review of letters (AlphabetReviewTest). */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class AlphabetGamesTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final Learner learner = new Learner();

    /** Idles the main looper and runs the services the app starts (the downloader's), as the system would. */
    private boolean await(BooleanSupplier done, int steps) throws Exception {
        return learner.await(done, steps);
    }

    private boolean alphabet() {
        return app.getDatabasePath("FEL_Alphabet_Android_53.db").length() > 100 * 1024 && new File(app.getFilesDir(), "AlphabetDirectory/53/svg/paths.json").exists();
    }

    /** A new learner's letter lesson from the dashboard: the alphabet tab's download panel fetches the alphabet, then the letters topic opens the letter's lesson. */
    private AbcActivity letterLesson(String letter) throws Exception {
        MainActivity main = learner.dashboard();
        learner.alphabet(main);
        assertTrue(alphabet());
        learner.open(main, "Letters title");
        AbcActivity abc = (AbcActivity) learner.lesson(main, letter);
        await(() -> false, 4);
        return abc;
    }

    static AbcGameFragment game(AbcActivity abc) {
        Fragment f = abc.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return f instanceof AbcGameFragment ? (AbcGameFragment) f : null;
    }

    private static void tap(View view) {
        jobs.shell.Ui.tap(view);
    }

    /** A finger's touch at a point of the view, sent at that point on screen to its window's root view. */
    private static void touch(View view, int action, float[] at) {
        int[] window = new int[2];
        view.getLocationInWindow(window);
        long t = SystemClock.uptimeMillis();
        jobs.shell.Ui.window(view, window[0] + at[0], window[1] + at[1]).dispatchTouchEvent(MotionEvent.obtain(t, t, action, window[0] + at[0], window[1] + at[1], 0));
    }

    /** A finger on the tracing view: along each stroke of the letter the view draws (a 1260-unit letter scaled to its height), or from the letter's start off to the view's far corner. */
    private void trace(WriteLetterFragment w, boolean right) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        CustomSvgView svg = w.svgView;
        Matrix scale = new Matrix();
        scale.setScale(svg.getHeight() / 1260f, svg.getHeight() / 1260f);
        for (Object stroke : new MediaRepository().loadStrokes(app, w.itemId, w.letter)) {
            Path path = PathParser.createPathFromPathData(((GlyphPath) stroke).pathData);
            path.transform(scale);
            PathMeasure measure = new PathMeasure(path, false);
            float[] at = new float[2];
            measure.getPosTan(0, at, null);
            touch(svg, MotionEvent.ACTION_DOWN, at);
            for (float d = 2; right && d < measure.getLength() + 2; d += 2) {
                measure.getPosTan(Math.min(d, measure.getLength()), at, null);
                touch(svg, MotionEvent.ACTION_MOVE, at);
            }
            if (!right) touch(svg, MotionEvent.ACTION_MOVE, at = new float[]{svg.getWidth() - 1, svg.getHeight() - 1});
            touch(svg, MotionEvent.ACTION_UP, at);
            if (!right) break;
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** The other answer of a two-way choice (the correct one carries the app's tag "alphabet_correct_btn"). */
    private static View untagged(View... views) {
        for (View v : views) if (!"alphabet_correct_btn".equals(v.getTag())) return v;
        return null;
    }

    private static View tagged(View... views) {
        for (View v : views) if ("alphabet_correct_btn".equals(v.getTag())) return v;
        return null;
    }

    private static RecyclerView recycler(View view) {
        if (view instanceof RecyclerView) return (RecyclerView) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            RecyclerView r = recycler(((ViewGroup) view).getChildAt(i));
            if (r != null) return r;
        }
        return null;
    }

    /** Plays the game on screen to its end: one wrong answer first (where the game has one), then the right ones. */
    static void play(AbcActivity abc, AbcGameFragment g, boolean wrongFirst) throws Exception {
        View v = g.getView();
        if (g instanceof AbcVocabularyFragment || g instanceof AbcLessonFragment) {
            ViewGroup page = (ViewGroup) v;
            tap(page.getChildAt(page.getChildCount() - 1));
        } else if (g instanceof WriteLetterFragment) {
            tap(v.findViewById(ViewIds.skipLayout));
        } else if (g instanceof AbcChooseLetterFragment) {
            AbcChooseLetterFragment c = (AbcChooseLetterFragment) g;
            if (wrongFirst) tap(c.randomId == 1 ? c.rightOption : c.leftOption);
            tap(c.randomId == 1 ? c.leftOption : c.rightOption);
        } else if (g instanceof AbcListenChooseFragment) {
            View[] options = {v.findViewById(ViewIds.answerFirst), v.findViewById(ViewIds.answerSecond), v.findViewById(ViewIds.answerThird)};
            if (wrongFirst) tap(untagged(options));
            tap(tagged(options));
        } else if (g instanceof VowelConsonantFragment2) {
            View[] buttons = {v.findViewById(ViewIds.vowelButton), v.findViewById(ViewIds.consonantButton)};
            if (wrongFirst) tap(untagged(buttons));
            tap(tagged(buttons));
        } else if (g instanceof VowelConsonantFragment) {
            VowelConsonantFragment c = (VowelConsonantFragment) g;
            for (int i = 0; i < c.items.size(); i++) {
                boolean vowel = c.items.get(i).getType().equals("vowel");
                if (wrongFirst && i == 0) tap(vowel ? c.consonantContainer : c.vowelContainer);
                tap(vowel ? c.vowelContainer : c.consonantContainer);
            }
        } else if (g instanceof UppercaseLowercaseFragment) {
            UppercaseLowercaseFragment c = (UppercaseLowercaseFragment) g;
            for (int i = 0; i < c.shuffledLetters.size(); i++) {
                boolean lower = Character.isLowerCase(((LetterItem) c.shuffledLetters.get(i)).getLetter());
                if (wrongFirst && i == 0) tap(lower ? c.uppercaseButton : c.lowercaseButton);
                tap(lower ? c.lowercaseButton : c.uppercaseButton);
            }
        } else if (g instanceof WriteFirstLetterFragment) {
            WriteFirstLetterFragment c = (WriteFirstLetterFragment) g;
            RecyclerView choices = recycler(v);
            // The choices are laid out on the next frame.
            for (int frame = 0; frame < 50 && choices.getChildCount() < c.choices.size(); frame++)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            for (int i = 0; wrongFirst && i < c.choices.size(); i++)
                if (c.choices.get(i).getId() != c.itemId) { tap(choices.getChildAt(i)); break; }
            for (int i = 0; i < c.choices.size(); i++)
                if (c.choices.get(i).getId() == c.itemId) tap(choices.getChildAt(i));
        } else if (g instanceof ListenFindFragment) {
            ListenFindFragment c = (ListenFindFragment) g;
            RecyclerView items = recycler(v);
            for (int round = 0; round < 20 && c.index < c.voiceIds.size(); round++) {
                // A tapped item redraws the list: its items are tapped once they are laid out again.
                for (int frame = 0; frame < 50 && (items.isLayoutRequested() || items.getChildCount() < c.listenItems.size()); frame++)
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                int wanted = c.voiceIds.get(c.index);
                if (wrongFirst && c.index == 0 && c.wrongAnswers == 0)
                    for (int i = 0; i < c.listenItems.size(); i++)
                        if (c.listenItems.get(i).getId() != wanted) { tap(items.getChildAt(i)); break; }
                for (int i = 0; i < c.listenItems.size(); i++)
                    if (c.listenItems.get(i).getId() == wanted) { tap(items.getChildAt(i)); break; }
            }
        } else {
            throw new AssertionError("no player for " + g);
        }
    }

    /** Waits until the game on screen is another one (or the session closed). */
    static void next(Learner learner, AbcActivity abc, AbcGameFragment g) throws Exception {
        assertTrue("stuck in " + g, learner.await(() -> abc.isFinishing() || game(abc) != g, 80));
    }

    /** The day's first finished session shows the streak before its closing screen: its button moves on. */
    static boolean passStreak(Learner learner, AbcActivity abc) throws Exception {
        Fragment screen = abc.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (!(screen instanceof app.endgame.EndGameStreakFragment)) return false;
        tap(screen.getView().findViewById(ViewIds.N2));
        assertTrue(learner.await(() -> game(abc) != null, 80));
        return true;
    }

    /** The letters topic's letters past its first open their letter lessons too (the dashboard opens rules lessons for the other topics): Mm, a consonant, shows its first game. */
    @Test
    public void consonantOfTheLettersTopicOpensItsLetterLesson() throws Exception {
        AbcActivity abc = letterLesson("Mm");
        assertTrue(game(abc) != null);
    }

    /** Job 6 from the start: the letter lesson Oo that the dashboard opens: the letter's opening, the writing games (each letter traced off the letter, then along it), listen and choose, vowel or consonant, the first letter of a word, and the closing screen with the lesson's share and earnings. */
    @Test
    public void letterLessonPlaysToItsEnd() throws Exception {
        AbcActivity abc = letterLesson("Oo");
        StringBuilder ids = new StringBuilder();
        for (Object q : abc.games) ids.append(((app.model.quiz.Question) q).getIndex()).append(' ');
        assertEquals("110 3 4 5 2 3 4 5 127 128 129 117 ", ids.toString());
        String closing = "";
        StringBuilder writing = new StringBuilder();
        boolean streak = false;
        while (!abc.isFinishing()) {
            if (passStreak(learner, abc)) {
                streak = true;
                continue;
            }
            AbcGameFragment g = game(abc);
            if (g instanceof AbcLessonFragment) {
                StringBuilder texts = new StringBuilder();
                ViewGroup page = (ViewGroup) g.getView();
                for (int i = 0; i < page.getChildCount(); i++) texts.append(((TextView) page.getChildAt(i)).getText()).append('|');
                closing = texts.toString();
            }
            if (g instanceof WriteLetterFragment) {
                // Tracing the letter: a stroke leaving the letter is judged wrong and earns nothing, one along its strokes earns the game's bees; the drawn letter (2) is only watched.
                WriteLetterFragment w = (WriteLetterFragment) g;
                int bees = abc.getLocalBees();
                if (w.questionIndex != 2) {
                    trace(w, false);
                    assertEquals(w.stateSecond, w.state);
                    writing.append(w.questionIndex).append(':').append(abc.getLocalBees() - bees);
                    trace(w, true);
                    writing.append(',').append(abc.getLocalBees() - bees).append(' ');
                }
                tap(g.getView().findViewById(ViewIds.continueLayout));
            } else {
                play(abc, g, !(g instanceof VowelConsonantFragment2));
            }
            next(learner, abc, g);
        }
        assertEquals("3:0,2 4:0,4 5:0,6 3:0,2 4:0,4 5:0,6 ", writing.toString());
        // Listen-and-choose and first-letter: wrong, then right on the same letter counts the miss only; vowel-or-consonant right at once counts and earns.
        Map<Integer, String> scores = new TreeMap<>();
        for (Object r : abc.getGameResults())
            scores.put(((ProgressRecord) r).getGameType(), ((ProgressRecord) r).getTrueAnswers() + "/" + ((ProgressRecord) r).getWrongAnswers());
        assertEquals("{127=0/1, 128=1/0, 129=0/1}", scores.toString());
        assertEquals(10, abc.getLocalFlowers());
        // One clean game of the three scored ones: a third of the lesson.
        assertTrue(closing, closing.contains("|33%|+10 "));
        assertTrue(streak);
    }
}
