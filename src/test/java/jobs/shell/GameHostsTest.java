package jobs.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.norvotix.R;
import com.norvotix.activities.baseGames.YoutubePlayerActivity;
import jobs.onboarding.OnboardingTest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import start.StartApp;

/** The video lessons' host and the level choice's info page, the pages that show the server's files (the games' hosts are reached from the dashboard by the game tests, hands-free by HandsFreeTest). */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class GameHostsTest {
    /** The more menu's video lessons list the tutorial server's videos (the Storage stand-in's shipped group of two) by group, each video under its title; a video tapped opens the player on it, under its title. */
    @Test
    public void videoLessonOpensFromTheTutorialList() throws Exception {
        Activity main = OnboardingTest.onboarded();
        Ui.tap(main.findViewById(R.id.dash_menu_more));
        Ui.reveal(Ui.row(main, R.string.labelItem34));
        Ui.tap(Ui.row(main, R.string.labelItem34));
        RecyclerView groups = main.findViewById(R.id.playListRecycler);
        Ui.tap(groups.getChildAt(0).findViewById(R.id.groupHeader));
        ViewGroup videos = (ViewGroup) ((ViewGroup) groups.getChildAt(0).findViewById(R.id.expandableLayout)).getChildAt(0);
        assertEquals(2, videos.getChildCount());
        assertEquals("Your first lesson", ((TextView) videos.getChildAt(0).findViewById(R.id.itemTitle)).getText().toString());
        Ui.tap(videos.getChildAt(0));

        YoutubePlayerActivity player = (YoutubePlayerActivity) StartApp.follow(Robolectric.buildActivity(YoutubePlayerActivity.class, shadowOf(main).getNextStartedActivity()).setup());
        assertEquals("Your first lesson", ((TextView) player.findViewById(R.id.tc_popup_category_title)).getText().toString());
        String page = shadowOf((WebView) player.findViewById(R.id.wv_youtube_player)).getLastLoadData().data;
        assertTrue(page, page.contains("embed/firstLesson"));
    }

    /** The level choice's menu opens its info page, the content server's page for the app language (the Storage stand-in's shipped English page). */
    @Test
    public void levelChoiceInfoPageLoads() {
        Activity main = OnboardingTest.onboarded();
        Ui.tap(main.findViewById(R.id.dash_menu_change_language_layout));
        androidx.fragment.app.FragmentManager fm = ((androidx.fragment.app.FragmentActivity) main).getSupportFragmentManager();
        Ui.tap(fm.findFragmentByTag("courses_main_fragment").getView().findViewById(R.id.wordsBlock));
        Ui.tap(fm.findFragmentByTag("courses_all_list_fragment").getView().findViewById(R.id.levels_menu_button));
        String url = shadowOf((WebView) main.findViewById(R.id.choose_levels_web_view)).getLastLoadedUrl();
        assertTrue(url, url.endsWith("storage-bucket.example/info/16/app/choose_levels.html"));
    }
}
