package jobs.lessons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
import app.endgame.EndGameStreakFragment;
import app.resources.ViewIds;
import app.rules.RulesChooseWordFragment;
import app.rules.RulesEndGameFragment;
import app.rules.RulesExceptionsFragment;
import app.rules.RulesListenFillFragment;
import app.rules.RulesListenFindFragment;
import app.rules.RulesListenWriteFragment;
import app.rules.RulesWriteWordFragment;
import app.tutorial.TutorialOverlay;
import chooser.ChooseRuleFragment;
import com.norvotix.activities.MainActivity;
import com.norvotix.activities.baseGames.RulesActivity;
import com.norvotix.utils.AppPreferences;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;
import jobs.games.Learner;
import jobs.shell.Ui;
import model.ProgressRecord;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import ralrevel.RulesBaseFragment;
import ralrevel.RulesVocabularyFragment;
import start.StartApp;

/** Job 6 of part G2: the grammar rules lesson that the dashboard's rules topic opens, through the rule chooser, each of its games played to the lesson's end. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class RulesLessonsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Learner learner = new Learner();

    /** A finger tap on the view, through its window; the looper is not moved. */
    private static void tap(View view) {
        Ui.press(view);
    }

    /** The rule's lesson opened (openRule) where the device has a speech recognizer: the vocabulary game's words are spoken to it. */
    private RulesActivity openSpokenRule() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ComponentName recognizer = new ComponentName(context, "speech.Recognizer");
        shadowOf(context.getPackageManager()).addServiceIfNotPresent(recognizer);
        shadowOf(context.getPackageManager()).addIntentFilterForService(recognizer, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        return openRule();
    }

    /** The rules game on screen is answered as a learner would, by its kind. */
    private void play(RulesActivity activity, Fragment game) throws Exception {
        int flowers = activity.getLocalFlowers();
        if (game instanceof RulesVocabularyFragment) vocabulary(activity, (RulesVocabularyFragment) game);
        else if (game instanceof RulesChooseWordFragment) chooseWord(activity, (RulesChooseWordFragment) game, flowers);
        else if (game instanceof RulesExceptionsFragment) exceptions(activity, (RulesExceptionsFragment) game, flowers);
        else if (game instanceof RulesListenFindFragment) listenFind(activity, (RulesListenFindFragment) game, flowers);
        else if (game instanceof RulesWriteWordFragment) writeWord(activity, (RulesWriteWordFragment) game, flowers);
        else if (game instanceof RulesListenWriteFragment) listenWrite(activity, (RulesListenWriteFragment) game, flowers);
        else if (game instanceof RulesListenFillFragment) listenFill(activity, (RulesListenFillFragment) game, flowers);
        else throw new AssertionError("no player for " + game);
    }

    /** A new learner's alphabet tab: its download panel fetches the alphabet; the rules topic's first letter opens the chooser, whose rule is tapped. */
    private RulesActivity openRule() throws Exception {
        MainActivity main = learner.dashboard();
        learner.alphabet(main);
        // The hand hint of the rules games was seen in earlier lessons (its pulse animation piles up frames under the test's looper).
        for (int g = 101; g <= 121; g++) AppPreferences.setTutorialCount(context, TutorialOverlay.STAGE_HAND, g, 1);
        learner.open(main, "Rules title");
        RulesActivity activity = (RulesActivity) learner.lesson(main, "Aa");
        assertTrue(activity.currentFragment instanceof ChooseRuleFragment);
        ViewGroup rows = (ViewGroup) ((ViewGroup) activity.currentFragment.getView()).getChildAt(0);
        assertEquals(1, rows.getChildCount());
        tap(rows.getChildAt(0));
        StartApp.settle();
        return activity;
    }

    /** The page's help (the sound's explanation, dimming the page) closed by a tap on it, where it shows. */
    private static void closeHelp(RulesActivity activity) {
        View help = activity.getWindow().getDecorView().findViewWithTag(10001);
        if (help != null && help.isShown()) Ui.tap(help);
    }

    /** Settles until the game on screen is another one. */
    private static void next(RulesActivity activity, Object game) throws Exception {
        for (int i = 0; i < 60 && activity.currentFragment == game; i++) { StartApp.settle(); Thread.sleep(20); }
        StartApp.settle();
    }

    /** The game's results as the session recorded them, right and wrong answers. */
    private static int[] result(RulesActivity activity, int game) {
        for (ProgressRecord r : activity.userData == null ? new ArrayList<ProgressRecord>() : activity.userData)
            if (r.getGameId() == game) return new int[]{r.getTrueAnswers(), r.getWrongAnswers()};
        return new int[2];
    }

    /** The answers that the game added to its results since {@code before}: "right/wrong". */
    private static String added(RulesActivity activity, int game, int[] before) {
        int[] now = result(activity, game);
        return (now[0] - before[0]) + "/" + (now[1] - before[1]);
    }

    /**
     * Job 6 from the start: the rule's lesson plays its games, in the lesson's order, to the end screen (the day's first streak
     * screen, or the results). Each game is answered as a learner would, with a miss where the game has one, and counts and
     * rewards the answers by its rules.
     */
    @Test
    public void ruleLessonPlaysEachGameToTheEnd() throws Exception {
        RulesActivity activity = openSpokenRule();
        TreeSet<String> played = new TreeSet<>();
        for (int i = 0; i < 10 && !(activity.currentFragment instanceof EndGameStreakFragment || activity.currentFragment instanceof RulesEndGameFragment); i++) {
            Fragment game = activity.currentFragment;
            played.add(game.getClass().getSimpleName());
            play(activity, game);
            next(activity, game);
        }
        assertEquals("[RulesChooseWordFragment, RulesExceptionsFragment, RulesListenFillFragment, RulesListenFindFragment, RulesListenWriteFragment, RulesVocabularyFragment, RulesWriteWordFragment]",
                played.toString());
        assertTrue(String.valueOf(activity.currentFragment), activity.currentFragment instanceof EndGameStreakFragment || activity.currentFragment instanceof RulesEndGameFragment);
    }

    /** Vocabulary rules, a word's page: three words spoken in a row list newest first. */
    @Test
    public void spokenWordsListNewestFirst() throws Exception {
        RulesActivity activity = openSpokenRule();
        RulesVocabularyFragment game = (RulesVocabularyFragment) activity.currentFragment;
        ViewPager2 pager = game.getView().findViewById(ViewIds.rulesPager);
        for (int i = 0; i < 100 && pager.getAdapter().getItemCount() < 2; i++) { StartApp.settle(); Thread.sleep(20); }
        closeHelp(activity);
        Ui.tap(game.getView().findViewById(ViewIds.nextButton));
        StartApp.settle();
        View page = activity.getSupportFragmentManager().findFragmentByTag("f1").getView();
        for (String spoken : new String[]{"uno", "dos", "tres"}) {
            closeHelp(activity);
            tap(page.findViewById(res.R.id.mic_button));
            Bundle results = new Bundle();
            results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(spoken)));
            shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
            StartApp.settle();
        }
        ListView list = page.findViewById(res.R.id.microphone_list);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) shown.append(((model2.WordItem) list.getAdapter().getItem(i)).getWord()).append(' ');
        assertEquals("tres dos uno ", shown.toString());
    }

    /** Choose the word: the word without the rule's sound first, then the right one: the answer is recorded as missed and rewards nothing; its transcription shows the word, not its sound markup. */
    private static void chooseWord(RulesActivity activity, RulesChooseWordFragment game, int flowers) {
        int[] before = result(activity, 102);
        String transcription = ((TextView) game.getView().findViewById(ViewIds.transcription)).getText().toString();
        assertTrue(transcription, transcription.matches("/[^_()]*/"));
        boolean left = game.randomId == 1;
        tap(left ? game.rightLayout : game.leftLayout);
        assertEquals(1, game.wrongAnswers);
        tap(left ? game.leftLayout : game.rightLayout);
        assertEquals(0, game.trueAnswers);
        assertEquals("0/1", added(activity, 102, before));
        assertEquals(flowers, activity.getLocalFlowers());
    }

    /** Exceptions: each heard word goes to the rule or to the exceptions; a miss counts once and its word earns nothing, the others are counted and rewarded. */
    private static void exceptions(RulesActivity activity, RulesExceptionsFragment game, int flowers) {
        int[] before = result(activity, 121);
        int words = game.gameList.size();
        for (int i = 0; i < words; i++) {
            boolean rule = game.gameList.get(game.currentIndex).getTypeId() == 14;
            if (i == 0) {
                tap(rule ? game.rightLayout : game.leftLayout);
                tap(rule ? game.rightLayout : game.leftLayout);
            }
            tap(rule ? game.leftLayout : game.rightLayout);
        }
        assertEquals(words, game.correctList.size() + game.exceptionList.size());
        assertEquals((words - 1) + "/1", added(activity, 121, before));
        assertEquals(flowers + 10 * (words - 1), activity.getLocalFlowers());
    }

    /** Listen and find: a wrong chip only replays the word; each heard word found is counted and rewarded. */
    private static void listenFind(RulesActivity activity, RulesListenFindFragment game, int flowers) {
        int[] before = result(activity, 105);
        RecyclerView chips = game.recyclerView;
        assertEquals(2, chips.getChildCount());
        for (int round = 0; round < 2; round++) {
            int wanted = ((model2.SoundWordRef) game.soundWordIds.get(game.currentIndex)).getWordId();
            int right = ((model2.ChipItem) game.gameWords.get(0)).getId() == wanted ? 0 : 1;
            if (round == 0) Ui.tap(chips.getChildAt(1 - right).findViewById(ViewIds.chipLayout));
            Ui.tap(chips.getChildAt(right).findViewById(ViewIds.chipLayout));
        }
        assertEquals("0", game.scoreView.getText().toString());
        assertEquals("2/0", added(activity, 105, before));
        assertEquals(flowers + 20, activity.getLocalFlowers());
    }

    /** Write the word: after the shown word (its countdown has run out, the timer is gone), its letters are typed on the keyboard; each right letter earns, a wrong key leaves the word uncounted. */
    private static void writeWord(RulesActivity activity, RulesWriteWordFragment game, int flowers) {
        int[] before = result(activity, 108);
        assertEquals(View.INVISIBLE, game.timerLayout.getVisibility());
        RecyclerView keys = game.keyboardRecyclerView;
        int letters = game.wordLetters.size();
        for (int round = 0; round < 2 * letters && game.currentIndex < letters; round++) {
            char wanted = game.wordLetters.get(game.currentIndex).getLetter().toLowerCase().charAt(0);
            for (int i = 0; i < game.keyboardLetters.size(); i++) {
                boolean right = game.keyboardLetters.get(i).getLetter().toLowerCase().charAt(0) == wanted;
                if (game.keyboardLetters.get(i).isAvailable() && right != (round == 0)) {
                    Ui.tap(keys.getChildAt(i).findViewById(ViewIds.letterLayout));
                    break;
                }
            }
            StartApp.settle();
        }
        assertEquals(letters, game.currentIndex);
        assertEquals("0/1", added(activity, 108, before));
        assertEquals(flowers + letters, activity.getLocalFlowers());
    }

    /** Listen and write: about half the heard word's letters are hidden and typed from the keyboard; each right letter earns, a wrong key replays the word and leaves it uncounted. */
    private static void listenWrite(RulesActivity activity, RulesListenWriteFragment game, int flowers) {
        int[] before = result(activity, 107);
        RecyclerView keys = game.recyclerView;
        int hidden = game.keyboardLetters.size();
        assertEquals(Math.round(game.word.length() / 2f), hidden);
        for (int round = 0; round <= hidden && game.targetIndex < game.wordLetters.size(); round++) {
            char wanted = ((model2.ChipItem) game.wordLetters.get(game.targetIndex)).getText().charAt(0);
            for (int i = 0; i < hidden; i++) {
                model2.ChipItem key = (model2.ChipItem) game.keyboardLetters.get(i);
                if (key.isEnabled() && (key.getText().charAt(0) == wanted) != (round == 0)) {
                    Ui.tap(keys.getChildAt(i).findViewById(ViewIds.letterLayout));
                    break;
                }
            }
        }
        assertEquals(game.wordLetters.size(), game.targetIndex);
        assertTrue(game.titleView.getText().toString().contains(game.word));
        assertEquals("0/0", added(activity, 107, before));
        assertEquals(flowers + hidden, activity.getLocalFlowers());
    }

    /** Listen and fill: the heard word shows the letters next to its sound blanked; a wrong chip counts once and leaves the word unrewarded, the right chip fills the word in. */
    private static void listenFill(RulesActivity activity, RulesListenFillFragment game, int flowers) {
        int[] before = result(activity, 106);
        assertEquals(2, game.items.size());
        assertTrue(game.wordView.getText().toString().contains("_"));
        RecyclerView chips = game.getView().findViewById(ViewIds.chipsRecycler);
        int right = game.items.get(0).getSoundId() == game.wordId ? 0 : 1;
        Ui.tap(chips.getChildAt(1 - right).findViewById(ViewIds.chipLayout));
        Ui.tap(chips.getChildAt(1 - right).findViewById(ViewIds.chipLayout));
        Ui.tap(chips.getChildAt(right).findViewById(ViewIds.chipLayout));
        assertEquals(game.word, game.wordView.getText().toString());
        assertEquals("0/1", added(activity, 106, before));
        assertEquals(flowers, activity.getLocalFlowers());
    }

    /** Vocabulary rules: the rule's sound, its words and its practice page (the word's sound, formatted, and practice words) are paged through; on a word's page only the word itself, spoken, earns a bee; the practice page's continue ends the game. */
    private static void vocabulary(RulesActivity activity, RulesVocabularyFragment game) throws Exception {
        int[] before = result(activity, 101);
        ViewPager2 pager = game.getView().findViewById(ViewIds.rulesPager);
        // The word and practice pages come from a background task.
        for (int i = 0; i < 100 && pager.getAdapter().getItemCount() < 4; i++) { StartApp.settle(); Thread.sleep(20); }
        assertEquals(4, pager.getAdapter().getItemCount());
        int bees = activity.getLocalBees();
        View next = game.getView().findViewById(ViewIds.nextButton);
        closeHelp(activity);
        Ui.tap(next);
        StartApp.settle();
        View page = activity.getSupportFragmentManager().findFragmentByTag("f1").getView();
        String word = ((TextView) page.findViewById(res.R.id.phrase_text)).getText().toString();
        for (String spoken : new String[]{"pez", word}) {
            closeHelp(activity);
            tap(page.findViewById(res.R.id.mic_button));
            Bundle results = new Bundle();
            results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(spoken)));
            shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
            StartApp.settle();
        }
        assertEquals(2, ((ListView) page.findViewById(res.R.id.microphone_list)).getAdapter().getCount());
        assertEquals(bees + 1, activity.getLocalBees());
        for (int i = 0; i < 2; i++) { closeHelp(activity); Ui.tap(next); StartApp.settle(); }
        RulesBaseFragment practice = (RulesBaseFragment) activity.getSupportFragmentManager().findFragmentByTag("f3");
        // The practice page's note: the word's sound as the other rules screens show it, not its sound markup.
        String note = ((TextView) ((ViewGroup) ((ViewGroup) practice.getView()).getChildAt(0)).getChildAt(0)).getText().toString();
        assertTrue(note, note.matches("/[^_()]+/"));
        closeHelp(activity);
        Ui.tap(practice.continueRow);
        assertEquals("0/0", added(activity, 101, before));
    }

    /** Exceptions: the first word sorted, the screen is made again (a turn of the device) while the pager still moves on; the pager shows the word that the game asks next. */
    @Test
    public void exceptionsShowTheWordAskedAfterTheScreenTurns() throws Exception {
        RulesActivity activity = openSpokenRule();
        for (int i = 0; i < 10 && !(activity.currentFragment instanceof RulesExceptionsFragment); i++) {
            Fragment game = activity.currentFragment;
            play(activity, game);
            next(activity, game);
        }
        RulesExceptionsFragment game = (RulesExceptionsFragment) activity.currentFragment;
        tap(game.gameList.get(0).getTypeId() == 14 ? game.leftLayout : game.rightLayout);
        activity = (RulesActivity) StartApp.rebuild(activity);
        game = (RulesExceptionsFragment) activity.currentFragment;
        assertEquals(1, game.currentIndex);
        assertEquals(1, ((androidx.recyclerview.widget.LinearLayoutManager) game.mRecyclerView.getLayoutManager()).findFirstVisibleItemPosition());
    }
}
