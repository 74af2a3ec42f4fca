package jobs.lessons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import app.endgame2.EndGameFragment;
import app.endgame2.VocabularyFragmentBase;
import app.exercise.FindMistakePhrasesFragment;
import app.exercise.ListenAndWritePhrasesFragment;
import app.exercise.TranslatePhrasesFragment;
import app.model3.LessonRecord;
import app.progress.EarningsStore;
import app.progress.StudyTimeTracker;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import app.resources.ViewIds;
import app.tutorial.TutorialOverlay;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppPreferences;
import jobs.games.Learner;
import jobs.shell.Ui;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import start.StartApp;

/** Job 6, phrase exercises: a phrase lesson from the dashboard, exercises answered wrong and right, to the end screen. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PhraseExercisesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Learner learner = new Learner();

    /** A new learner's phrases lesson Greetings / Hello from the dashboard: its download, then its presentation (301). */
    static wpActivity openLesson(Learner learner) throws Exception {
        return lesson(learner, learner.dashboard());
    }

    static wpActivity lesson(Learner learner, Activity main) throws Exception {
        // The hand hints of the phrase games were seen on an earlier run.
        AppPreferences.setTutorialCount(RuntimeEnvironment.getApplication(), TutorialOverlay.STAGE_HAND, 3, 1);
        learner.tab(main, 3);
        learner.topic(main, "Greetings", "Hello");
        return (wpActivity) learner.lesson(main, "Hello");
    }

    /** The lesson's presentation paged through and its end screens passed: the game choice's card of the exercise, tapped. */
    static wpActivity exercise(Learner learner, int gameId) throws Exception {
        wpActivity game = openLesson(learner);
        learner.present(game);
        learner.choose(game, gameId);
        return game;
    }

    static Fragment shown(wpActivity game) {
        return Learner.shown(game);
    }

    /** A finger tap on the view, through its window; the looper is not moved. */
    static void tap(View view) {
        Ui.press(view);
    }

    private static View withTag(View root, Object tag, boolean equal) {
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View child = ((ViewGroup) root).getChildAt(i);
                if (child.getTag() != null && tag.equals(child.getTag()) == equal) return child;
            }
        }
        return null;
    }

    private static View firstShown(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) if (group.getChildAt(i).getVisibility() == View.VISIBLE) return group.getChildAt(i);
        return null;
    }

    /** The key of the letter list that shows the letter (or, with same false, another letter), swiped into view. */
    private static View key(ViewGroup list, char c, boolean same) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View key = list.getChildAt(i);
            String shown = text(key, ViewIds.letterText);
            if (!shown.isEmpty() && key.findViewById(ViewIds.letterLayout).isShown() && (Character.toLowerCase(shown.charAt(0)) == Character.toLowerCase(c)) == same) {
                Ui.reveal(key);
                return key.findViewById(ViewIds.letterLayout);
            }
        }
        throw new AssertionError("no key for " + c);
    }

    /** A finger pressed on the item's centre, moved onto the target's centre and lifted there: through the window's root view (the topmost window there), at points on screen. */
    static void drag(View item, View target) {
        android.graphics.Rect from = new android.graphics.Rect(), to = new android.graphics.Rect();
        assertTrue("a finger can't reach the item", item.getGlobalVisibleRect(from) && target.getGlobalVisibleRect(to));
        View root = jobs.shell.Ui.window(item, from.exactCenterX(), from.exactCenterY());
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from.exactCenterX(), from.exactCenterY(), 0));
        StartApp.settle();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, to.exactCenterX(), to.exactCenterY(), 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, to.exactCenterX(), to.exactCenterY(), 0));
        StartApp.settle();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Course 53's phrases (Phrases_53: its lessons', then the placement test's) and the English translations of its lessons' (Phrases_80), by PhraseID. */
    private static final List<String> PHRASES = Arrays.asList("Buenos días", "Buenas tardes", "¿Cómo estás?", "Hasta luego", "Gracias", "De nada", "Por favor", "Perdón", "Buenas noches", "Muchas gracias",
            "Me llamo Ana", "¿Qué hora es?", "No entiendo", "Tengo hambre", "Tengo sed", "¿Dónde está el baño?", "Hace calor", "Hace frío", "¿Cuánto cuesta?", "Necesito ayuda",
            "Estoy cansado", "Me gusta el café", "¿Puedes repetirlo?", "Voy al mercado", "Hablo un poco de español", "Ojalá que llueva mañana", "Quiero aprender más");
    private static final List<String> ENGLISH = Arrays.asList("Good morning", "Good afternoon", "How are you?", "See you later", "Thank you", "You are welcome", "Please", "Excuse me", "Good night", "Thank you very much");

    /** The letters (or, with word, the word) of the course's phrase that the blanks of the shown text stand for. */
    private static String missing(String shown, boolean word) {
        StringBuilder regex = new StringBuilder();
        for (String part : shown.replace((char) 160, ' ').split(word ? "_+" : "_", -1))
            regex.append(regex.length() > 0 ? (word ? "(.+?)" : "(.)") : "").append(Pattern.quote(part));
        for (String phrase : PHRASES) {
            Matcher m = Pattern.compile(regex.toString()).matcher(phrase);
            if (!m.matches()) continue;
            StringBuilder out = new StringBuilder();
            for (int i = 1; i <= m.groupCount(); i++) out.append(m.group(i));
            return out.toString();
        }
        throw new AssertionError("no phrase for " + shown);
    }

    /** Answers the exercise on screen: in find the mistake, the mistaken word, then its right word among the answers (or another word; a one-word phrase shows only the answers, the right one or another); in listen and write, the missing letters in turn (or a wrong one). */
    public static void answer(Fragment exercise, boolean right) {
        View root = exercise.getView();
        if (exercise instanceof ListenAndWritePhrasesFragment) {
            assertEquals(null, root.findViewById(ViewIds.inputField)); // tiles (the default keyboard): no text field
            String letters = missing(text(root, ViewIds.phraseText), false);
            for (char c : (right ? letters : letters.substring(0, 1)).toCharArray()) {
                Ui.tap(key(root.findViewById(ViewIds.lettersRecycler), c, right));
                StartApp.settle();
            }
            return;
        }
        if (((FindMistakePhrasesFragment) exercise).stage == 0) { // a one-word phrase starts on its answers
            Ui.tap(withTag(root.findViewById(ViewIds.optionFlow), 32768, right));
            StartApp.settle();
            if (!right) return;
        }
        Ui.tap(withTag(root.findViewById(ViewIds.answerFlow), 65536, right));
        StartApp.settle();
    }

    private static LessonRecord last(wpActivity game) {
        return (LessonRecord) Learner.session(game).get(Learner.session(game).size() - 1);
    }

    /** Job 6 from the start: the lesson opens on its phrases (301); each exercise that the game choice opens is answered wrong, then right, and ends in the end screens. */
    @Test
    public void phraseLessonExercisesWrongThenRightToTheEnd() throws Exception {
        wpActivity game = openLesson(learner);
        assertTrue(shown(game) instanceof VocabularyFragmentBase);
        View root = shown(game).getView();
        assertEquals(PHRASES.get(ENGLISH.indexOf(text(root, ViewIds.translationText))), text(root, ViewIds.wordText));
        learner.present(game);

        // Translate and listen: a wrong sound, then the right one; the answer counts as not clean.
        learner.choose(game, 307);
        root = shown(game).getView();
        String asked = text(root, ViewIds.translationText);
        View right = root.findViewWithTag("correct");
        tap(right == root.findViewById(ViewIds.answerImage1) ? root.findViewById(ViewIds.answerImage2) : root.findViewById(ViewIds.answerImage1));
        tap(right);
        StartApp.settle();
        assertEquals(PHRASES.get(ENGLISH.indexOf(asked)), last(game).getLabel());
        assertEquals(0, last(game).getStatus());
        assertEndScreen(game);

        // Find the mistake: another word, then the wrong word in the phrase, then the right word among the answers.
        learner.choose(game, 309);
        root = shown(game).getView();
        asked = text(root, ViewIds.titleText);
        answer(shown(game), false);
        answer(shown(game), true);
        assertEquals(PHRASES.get(ENGLISH.indexOf(asked)), last(game).getLabel());
        assertEquals(0, last(game).getStatus());
        assertEndScreen(game);

        // Translate phrases: a word out of turn goes back, the words in turn build the phrase.
        learner.choose(game, 310);
        root = shown(game).getView();
        asked = text(root, ViewIds.nativeWordText);
        ViewGroup tiles = root.findViewById(ViewIds.wordsFlow);
        tap(withTag(tiles, 0, false));
        StartApp.settle();
        for (int next = 0; withTag(tiles, next, true) != null && shown(game) instanceof TranslatePhrasesFragment; next++) {
            tap(withTag(tiles, next, true));
            StartApp.settle();
        }
        assertEquals(PHRASES.get(ENGLISH.indexOf(asked)), text(root, ViewIds.phraseText));
        assertEndScreen(game);

        // Fill in the blank: one wrong letter is forgiven, the answer stays clean and earns flowers.
        learner.choose(game, 308);
        root = shown(game).getView();
        String word = missing(text(root, ViewIds.wordText), true);
        ViewGroup keys = root.findViewById(ViewIds.lettersList);
        Ui.tap(key(keys, word.charAt(0), false));
        for (char c : word.toCharArray()) {
            Ui.tap(key(keys, c, true));
            StartApp.settle();
        }
        assertEquals(1, last(game).getStatus());
        assertEquals(10, Learner.counters(game)[0]);
        assertEndScreen(game);

        // Listen and write: a wrong letter, then the missing letters in turn.
        learner.choose(game, 305);
        answer(shown(game), false);
        answer(shown(game), true);
        assertEndScreen(game);
    }

    /** The exercise made way for an end screen: the results, or the streak, goal or level screens before them. */
    static void assertEndScreen(wpActivity game) {
        String name = shown(game).getClass().getSimpleName();
        assertTrue(name, name.startsWith("EndGame"));
    }

    /** The answers the game recorded in this activity, in order (kept past the end screen). */
    private static List<LessonRecord> answers(wpActivity game) {
        return (List<LessonRecord>) game.getGameResultAll();
    }

    /** The game ends without the streak (studied today) or goal (reached today) screens, in the results that credit its flowers. */
    static int endsInResults(Context context) {
        AppPreferences.setLastGoalTime(context);
        new StudyTimeTracker().recordDuration(context, 53, 1000);
        return new EarningsStore().getCurrentCourseTotals(context)[0];
    }

    /** Complete the phrase (306): an ending dropped on another start goes back and costs its pair; each ending dropped on its own start completes the phrase. */
    @Test
    public void completeThePhraseByDragging() throws Exception {
        wpActivity game = exercise(learner, 306);
        int flowers = endsInResults(context);
        View root = shown(game).getView();
        ViewGroup starts = root.findViewById(ViewIds.topFlowLayout), endings = root.findViewById(ViewIds.bottomFlowLayout);
        View ending = endings.getChildAt(0);
        int before = answers(game).size();
        drag(ending, withTag(starts, ending.getTag(), false));
        assertEquals(View.VISIBLE, ending.findViewById(ViewIds.itemBackground).getVisibility());
        assertEquals(before, answers(game).size());
        List<String> phrases = new ArrayList<>();
        for (; ending != null; ending = firstShown(endings)) {
            View start = withTag(starts, ending.getTag(), true);
            phrases.add(text(start, ViewIds.itemText) + " " + text(ending, ViewIds.itemText));
            drag(ending, start);
        }
        List<LessonRecord> pairs = answers(game).subList(before, answers(game).size());
        assertEquals(4, pairs.size());
        for (int i = 0; i < pairs.size(); i++) {
            assertTrue(phrases.get(i), pairs.get(i).getLabel().contains(phrases.get(i)));
            assertEquals(i == 0 ? 0 : 1, pairs.get(i).getStatus());
        }
        // A wrong answer takes 5 flowers (none to take yet), a right one gives 10.
        assertEquals(EndGameFragment.class, shown(game).getClass());
        assertEquals(flowers + 30, new EarningsStore().getCurrentCourseTotals(context)[0]);
    }

    /** Make phrases (311): a word dropped on the phrase out of turn flashes and goes back, and the answer is no longer clean; the words dropped in turn build the phrase. */
    @Test
    public void makeThePhraseByDragging() throws Exception {
        wpActivity game = exercise(learner, 311);
        int flowers = endsInResults(context);
        View root = shown(game).getView();
        ViewGroup chips = root.findViewById(ViewIds.chipFlow);
        View drop = root.findViewById(ViewIds.dropArea);
        drag(chips.findViewWithTag(1), drop);
        assertEquals("", text(root, ViewIds.phraseText));
        assertEquals(View.VISIBLE, chips.findViewWithTag(1).findViewById(ViewIds.wordChipBackground).getVisibility());
        for (int i = 0; i < chips.getChildCount(); i++) drag(chips.findViewWithTag(i), drop);
        String phrase = text(root, ViewIds.phraseText);
        assertTrue(phrase, PHRASES.contains(phrase));
        LessonRecord answer = answers(game).get(answers(game).size() - 1);
        assertEquals(phrase, answer.getLabel());
        assertEquals(0, answer.getStatus());
        assertEquals(EndGameFragment.class, shown(game).getClass());
        assertEquals(flowers, new EarningsStore().getCurrentCourseTotals(context)[0]);
    }

    /** Fill in the blank with the keyboard setting at typing and an app language written right to left (Arabic): the typing layout on screen runs right to left. */
    @Test
    public void fillInTheBlankTypingRunsRightToLeftInARightToLeftLanguage() throws Exception {
        wpActivity game = openLesson(learner);
        learner.present(game);
        AppPreferences.getSettingsForCurrentCourse(context).setKeyboard(context, 1);
        AppPreferences.setNativeLanguage(context, 3);
        learner.choose(game, 308);
        View root = shown(game).getView();
        assertTrue(root.findViewById(ViewIds.answerInput) != null);
        // the direction that the view is set to (the manifest doesn't declare RTL support, so none resolves to RTL)
        assertEquals(View.LAYOUT_DIRECTION_RTL, (int) org.robolectric.util.ReflectionHelpers.callInstanceMethod(root, "getRawLayoutDirection"));
    }
}
