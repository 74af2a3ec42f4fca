package jobs.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import app.courses.ui.LevelsFragment;
import app.courses.ui.LevelsFragment2;
import app.endgame2.VocabularyFragmentBase;
import app.model3.GameItem;
import app.progress.LevelStateStore;
import com.norvotix.R;
import com.norvotix.activities.baseGames.wpActivity;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import jobs.games.Learner;
import jobs.lessons.SubscriberEndOfGameTest;
import jobs.shell.Ui;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import start.StartApp;

/** Job 4 for a subscriber: a level that is not on the device is downloaded from the level picker. A class of its own, since the app keeps subscription state in statics. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SubscriberLevelsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final Learner learner = new Learner();

    /** On mobile data, level 2 of the words shows no checkbox; a tap asks once, "yes" downloads its sounds and ticks it, and a lesson then holds its words with their sounds. */
    @Test
    public void levelNotOnTheDeviceDownloadsFromThePickerOnMobileData() throws Exception {
        SubscriberEndOfGameTest.subscribe(app);
        FragmentActivity screen = (FragmentActivity) StartApp.launch();
        Ui.tap(org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.resetSkillsButton)); // the level warning of the first start
        learner.wifi();
        learner.content(); // the main screen fetches the course's databases
        Ui.mobileData();
        Ui.tap(screen.findViewById(R.id.dash_menu_change_language_layout));
        Fragment courses = screen.getSupportFragmentManager().findFragmentByTag("courses_main_fragment");
        Ui.tap(courses.getView().findViewById(R.id.wordsBlock));
        LevelsFragment2 levels = (LevelsFragment2) screen.getSupportFragmentManager().findFragmentByTag("courses_all_list_fragment");
        View second = levelRows(levels).getChildAt(1);
        assertEquals(View.GONE, second.findViewById(R.id.levelCheckBox).getVisibility());
        int before = ShadowDialog.getShownDialogs().size();
        Ui.tap(second.findViewById(R.id.levelBar));
        assertEquals(before + 1, ShadowDialog.getShownDialogs().size());
        assertTrue(Ui.dialogView(app.getString(R.string.downloadPromptTitle)).isShown());
        Ui.tap((View) Ui.dialogView(app.getString(R.string.downloadPromptAccept)).getParent());
        assertTrue(learner.await(() -> new File(app.getFilesDir(), "SoundsDirectory/w_53/10.zip").length() > 0, 100));
        assertEquals(2, new LevelStateStore(app).getLevelState(53, 2, 1, 2, true));
        CheckBox ticked = levelRows(levels).getChildAt(1).findViewById(R.id.levelCheckBox);
        assertTrue(ticked.isShown() && ticked.isChecked());
        Ui.tap(levels.getView().findViewById(R.id.levels_close_button));
        Ui.tap(courses.getView().findViewById(R.id.back_button));

        // Food / Fruit now holds level 2's words 9 and 10, whose sounds are there.
        learner.tab(screen, 2);
        learner.open(screen, "Food");
        wpActivity lesson = (wpActivity) learner.lesson(screen, "Fruit");
        assertTrue(Learner.shown(lesson) instanceof VocabularyFragmentBase);
        List<Integer> sounds = new ArrayList<>();
        for (Object word : lesson.listWords) sounds.add(((GameItem) word).getSoundId());
        assertTrue(sounds.toString(), sounds.contains(9) && sounds.contains(10));
        for (int sound : sounds) assertTrue(sound + "", new File(app.getFilesDir(), "SoundsDirectory/w_53/" + sound + ".zip").length() > 0);
    }

    /** The rows of the level picker's words page. */
    private static ViewGroup levelRows(LevelsFragment2 levels) {
        for (Fragment f : levels.getChildFragmentManager().getFragments())
            if (f instanceof LevelsFragment && ((LevelsFragment) f).groupId == 2)
                return (ViewGroup) ((ViewGroup) f.getView().findViewById(R.id.levels_list)).getChildAt(0);
        return null;
    }

    /** A subscriber who took the Fruit lesson downloads level 2 of the words from the picker: the lesson's banana keeps its sound (its archive, w_53/2.zip, was the name the level's archive was saved and unpacked under). */
    @Test
    public void levelDownloadKeepsTheSoundsOfAnEarlierLesson() throws Exception {
        SubscriberEndOfGameTest.subscribe(app);
        FragmentActivity screen = (FragmentActivity) StartApp.launch();
        Ui.tap(org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.resetSkillsButton)); // the level warning of the first start
        learner.wifi();
        learner.content();
        learner.tab(screen, 2);
        learner.open(screen, "Food");
        learner.open(screen, "Fruit");
        android.app.Activity lesson = StartApp.openStarted(screen);
        assertTrue(learner.await(() -> !String.valueOf(Learner.shown(lesson)).startsWith("DownloadFragment"), 300));
        File banana = new File(app.getFilesDir(), "SoundsDirectory/w_53/2.zip");
        assertTrue(banana.length() > 0);
        lesson.onBackPressed();
        StartApp.backTo(screen, lesson);
        Ui.mobileData();
        Ui.tap(screen.findViewById(R.id.dash_menu_change_language_layout));
        Ui.tap(screen.getSupportFragmentManager().findFragmentByTag("courses_main_fragment").getView().findViewById(R.id.wordsBlock));
        LevelsFragment2 levels = (LevelsFragment2) screen.getSupportFragmentManager().findFragmentByTag("courses_all_list_fragment");
        Ui.tap(levelRows(levels).getChildAt(1).findViewById(R.id.levelBar));
        Ui.tap((View) Ui.dialogView(app.getString(R.string.downloadPromptAccept)).getParent());
        assertTrue(learner.await(() -> new File(app.getFilesDir(), "SoundsDirectory/w_53/10.zip").length() > 0, 100));
        assertTrue(banana.length() > 0);
    }
}
