package jobs.lessons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.widget.ListView;
import android.widget.TextView;
import androidx.viewpager2.widget.ViewPager2;
import java.util.ArrayList;
import java.util.Arrays;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import app.database.AlphabetDatabase;
import app.progress.CourseRepository;
import app.rules.RulesChooseWordFragment;
import app.rules.RulesEndGameFragment;
import app.rules.RulesExceptionsFragment;
import app.rules.RulesListenFillFragment;
import app.rules.RulesListenFindFragment;
import app.rules.RulesListenWriteFragment;
import app.rules.RulesWriteWordFragment;
import app.endgame.EndGameStreakFragment;
import model.ProgressRecord;
import androidx.recyclerview.widget.RecyclerView;
import app.resources.ViewIds;
import app.tutorial.TutorialOverlay;
import chooser.ChooseRuleFragment;
import ralrevel.RulesBaseFragment;
import ralrevel.RulesVocabularyFragment;
import com.norvotix.activities.baseGames.RulesActivity;
import com.norvotix.utils.AppPreferences;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import start.StartApp;

/** Job 6 of part G2: the grammar rules games as the dashboard's rules page opens them, through the rule chooser, each played to its end. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class RulesLessonsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** The dashboard's rules page (topic 5, its first entry 20) opens the chooser; its first rule is tapped. The course's lessons offer only the given game. */
    private RulesActivity openRule(int... games) throws Exception {
        new CourseRepository(context).selectCourse(53);
        String url = contentserver.ContentServer.start();
        File file = context.getDatabasePath("FEL_Alphabet_Android_53.db");
        file.getParentFile().mkdirs();
        try (InputStream in = new URL(url + "/databases/FEL_Alphabet_Android_53.db").openStream()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            StringBuilder kept = new StringBuilder("0");
            for (int g : games) kept.append(',').append(g - 100);
            db.execSQL("DELETE FROM Media WHERE TypeID = 2 AND MediaID NOT IN (" + kept + ")");
        }
        AlphabetDatabase.closeInstance();
        // The hand hint of the rules games was seen in earlier lessons (its pulse animation piles up frames under the test's looper).
        for (int g = 101; g <= 121; g++) AppPreferences.setTutorialCount(context, TutorialOverlay.STAGE_HAND, g, 1);
        Intent intent = new Intent(context, RulesActivity.class).putExtra("gameTypeFlag", 2).putExtra("reviewAppID", 1)
                .putExtra("TopicID", 5).putExtra("SubtopicID", 20).putExtra("TopicTitleGame", "A").putExtra("SubtopicTitleGame", "Aa")
                .putExtra("colorTheme", 2).putExtra("tutorialAlphabet", false);
        RulesActivity activity = Robolectric.buildActivity(RulesActivity.class, intent).setup().get();
        StartApp.settle();
        assertTrue(activity.currentFragment instanceof ChooseRuleFragment);
        ViewGroup rows = (ViewGroup) ((ViewGroup) activity.currentFragment.getView()).getChildAt(0);
        assertEquals(1, rows.getChildCount());
        tap(rows.getChildAt(0));
        StartApp.settle();
        return activity;
    }

    /** Settles until the game on screen is another one. */
    private static void next(RulesActivity activity, Object game) throws Exception {
        for (int i = 0; i < 60 && activity.currentFragment == game; i++) { StartApp.settle(); Thread.sleep(20); }
        StartApp.settle();
    }

    /** The game's result as the session recorded it: "right/wrong". */
    private static String result(RulesActivity activity, int game) {
        for (ProgressRecord r : activity.userData) if (r.getGameId() == game) return r.getTrueAnswers() + "/" + r.getWrongAnswers();
        return null;
    }

    /** After the last game the day's first streak screen and the results close the session. */
    private static void assertEndScreen(RulesActivity activity) throws Exception {
        for (int i = 0; i < 100 && !(activity.currentFragment instanceof EndGameStreakFragment || activity.currentFragment instanceof RulesEndGameFragment); i++) { StartApp.settle(); Thread.sleep(20); }
        assertTrue(String.valueOf(activity.currentFragment), activity.currentFragment instanceof EndGameStreakFragment || activity.currentFragment instanceof RulesEndGameFragment);
    }

    /** Exceptions, after the lesson's choose-word game: each heard word goes to the rule or to the exceptions; a miss counts once and its word earns nothing, the others are counted and rewarded. */
    @Test
    public void exceptionsSortsWordsToRuleOrException() throws Exception {
        RulesActivity activity = openRule(102, 121);
        RulesChooseWordFragment choose = (RulesChooseWordFragment) activity.currentFragment;
        tap(choose.randomId == 1 ? choose.leftLayout : choose.rightLayout);
        next(activity, choose);
        RulesExceptionsFragment game = (RulesExceptionsFragment) activity.currentFragment;
        assertEquals(3, game.gameList.size());
        for (int i = 0; i < 3; i++) {
            boolean rule = game.gameList.get(game.currentIndex).getTypeId() == 14;
            if (i == 0) {
                tap(rule ? game.rightLayout : game.leftLayout);
                tap(rule ? game.rightLayout : game.leftLayout);
            }
            tap(rule ? game.leftLayout : game.rightLayout);
        }
        assertEquals(2, game.correctList.size());
        assertEquals(1, game.exceptionList.size());
        assertEquals("2/1", result(activity, 121));
        assertEquals(30, activity.getLocalFlowers());
        assertEndScreen(activity);
    }

    /** Listen and find: a wrong chip only replays the word; each heard word found is counted and rewarded. */
    @Test
    public void listenFindTapsTheHeardWord() throws Exception {
        RulesActivity activity = openRule(105);
        RulesListenFindFragment game = (RulesListenFindFragment) activity.currentFragment;
        RecyclerView chips = game.recyclerView;
        assertEquals(2, chips.getChildCount());
        for (int round = 0; round < 2; round++) {
            int wanted = ((model2.SoundWordRef) game.soundWordIds.get(game.currentIndex)).getWordId();
            int right = ((model2.ChipItem) game.gameWords.get(0)).getId() == wanted ? 0 : 1;
            if (round == 0) chips.getChildAt(1 - right).findViewById(ViewIds.chipLayout).performClick();
            chips.getChildAt(right).findViewById(ViewIds.chipLayout).performClick();
        }
        assertEquals("0", game.scoreView.getText().toString());
        assertEquals("2/0", result(activity, 105));
        assertEquals(20, activity.getLocalFlowers());
        assertEndScreen(activity);
    }

    /** Write the word: after the shown word, its letters are typed on the keyboard; each right letter earns, a wrong key leaves the word uncounted. */
    @Test
    public void writeWordTypesTheShownWord() throws Exception {
        RulesActivity activity = openRule(108);
        RulesWriteWordFragment game = (RulesWriteWordFragment) activity.currentFragment;
        game.timerLayout.performClick();
        StartApp.settle();
        RecyclerView keys = game.keyboardRecyclerView;
        int letters = game.wordLetters.size();
        for (int round = 0; round < 2 * letters && game.currentIndex < letters; round++) {
            char wanted = game.wordLetters.get(game.currentIndex).getLetter().toLowerCase().charAt(0);
            for (int i = 0; i < game.keyboardLetters.size(); i++) {
                boolean right = game.keyboardLetters.get(i).getLetter().toLowerCase().charAt(0) == wanted;
                if (game.keyboardLetters.get(i).isAvailable() && right != (round == 0)) {
                    keys.getChildAt(i).findViewById(ViewIds.letterLayout).performClick();
                    break;
                }
            }
            StartApp.settle();
        }
        assertEquals(letters, game.currentIndex);
        assertEquals("0/1", result(activity, 108));
        assertEquals(letters, activity.getLocalFlowers());
        assertEndScreen(activity);
    }

    /** Listen and write: about half the heard word's letters are hidden and typed from the keyboard; each right letter earns, a wrong key replays the word and leaves it uncounted. */
    @Test
    public void listenWriteFillsTheHiddenLetters() throws Exception {
        RulesActivity activity = openRule(107);
        RulesListenWriteFragment game = (RulesListenWriteFragment) activity.currentFragment;
        RecyclerView keys = game.recyclerView;
        int hidden = game.keyboardLetters.size();
        assertEquals(Math.round(game.word.length() / 2f), hidden);
        for (int round = 0; round <= hidden && game.targetIndex < game.wordLetters.size(); round++) {
            char wanted = ((model2.ChipItem) game.wordLetters.get(game.targetIndex)).getText().charAt(0);
            for (int i = 0; i < hidden; i++) {
                model2.ChipItem key = (model2.ChipItem) game.keyboardLetters.get(i);
                if (key.isEnabled() && (key.getText().charAt(0) == wanted) != (round == 0)) {
                    keys.getChildAt(i).findViewById(ViewIds.letterLayout).performClick();
                    break;
                }
            }
        }
        assertEquals(game.wordLetters.size(), game.targetIndex);
        assertTrue(game.titleView.getText().toString().contains(game.word));
        assertEquals("0/0", result(activity, 107));
        assertEquals(hidden, activity.getLocalFlowers());
        assertEndScreen(activity);
    }

    /** Listen and fill: the heard word shows the letters next to its sound blanked; a wrong chip counts once and leaves the word unrewarded, the right chip fills the word in. */
    @Test
    public void listenFillChoosesTheHeardLetters() throws Exception {
        RulesActivity activity = openRule(106);
        RulesListenFillFragment game = (RulesListenFillFragment) activity.currentFragment;
        assertEquals(2, game.items.size());
        assertTrue(game.wordView.getText().toString().contains("_"));
        RecyclerView chips = game.getView().findViewById(ViewIds.chipsRecycler);
        int right = game.items.get(0).getSoundId() == game.wordId ? 0 : 1;
        chips.getChildAt(1 - right).findViewById(ViewIds.chipLayout).performClick();
        chips.getChildAt(1 - right).findViewById(ViewIds.chipLayout).performClick();
        chips.getChildAt(right).findViewById(ViewIds.chipLayout).performClick();
        assertEquals(game.word, game.wordView.getText().toString());
        assertEquals("0/1", result(activity, 106));
        assertEquals(0, activity.getLocalFlowers());
        assertEndScreen(activity);
    }

    /** Vocabulary rules: the rule's sound, its words and its practice words are paged through; on a word's page only the word itself, spoken, earns a bee; the practice page's continue ends the game. */
    @Test
    public void vocabularyPagesThroughTheRule() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ComponentName recognizer = new ComponentName(context, "speech.Recognizer");
        shadowOf(context.getPackageManager()).addServiceIfNotPresent(recognizer);
        shadowOf(context.getPackageManager()).addIntentFilterForService(recognizer, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        RulesActivity activity = openRule(101);
        RulesVocabularyFragment game = (RulesVocabularyFragment) activity.currentFragment;
        ViewPager2 pager = game.getView().findViewById(ViewIds.rulesPager);
        // The word and practice pages come from a background task.
        for (int i = 0; i < 100 && pager.getAdapter().getItemCount() < 4; i++) { StartApp.settle(); Thread.sleep(20); }
        assertEquals(4, pager.getAdapter().getItemCount());
        View next = game.getView().findViewById(ViewIds.nextButton);
        next.performClick();
        StartApp.settle();
        View page = activity.getSupportFragmentManager().findFragmentByTag("f1").getView();
        String word = ((TextView) page.findViewById(res.R.id.phrase_text)).getText().toString();
        for (String spoken : new String[]{"pez", word}) {
            tap(page.findViewById(res.R.id.mic_button));
            Bundle results = new Bundle();
            results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(spoken)));
            shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
            StartApp.settle();
        }
        assertEquals(2, ((ListView) page.findViewById(res.R.id.microphone_list)).getAdapter().getCount());
        assertEquals(1, activity.getLocalBees());
        for (int i = 0; i < 2; i++) { next.performClick(); StartApp.settle(); }
        ((RulesBaseFragment) activity.getSupportFragmentManager().findFragmentByTag("f3")).continueRow.performClick();
        assertEquals("0/0", result(activity, 101));
        assertEndScreen(activity);
    }
}
