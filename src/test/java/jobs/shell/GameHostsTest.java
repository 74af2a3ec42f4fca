package jobs.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import app.download.DownloadFragment;
import app.model3.GameItem;
import app.model3.GameItemsContainer;
import app.resources.ViewIds;
import chooser.ChooseRuleFragment;
import com.norvotix.R;
import com.norvotix.activities.MainActivity;
import com.norvotix.activities.baseGames.RulesActivity;
import com.norvotix.activities.baseGames.YoutubePlayerActivity;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppPreferences;
import dashboard.DashboardFragment;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import start.StartApp;

/** The games' host activities open with their first screen, started with the extras the app passes. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class GameHostsTest {
    private static FragmentActivity open(MainActivity main, int appId, int gameType, int topic, int subtopic) {
        DashboardFragment dash = new DashboardFragment();
        Bundle args = new Bundle();
        args.putInt("AppID", appId);
        dash.setArguments(args);
        main.getSupportFragmentManager().beginTransaction().add(ViewIds.fragmentContainer, dash, "dash" + appId + gameType).commitNow();
        StartApp.settle();
        dash.openGame(gameType, "Topic", "Subtopic", topic, subtopic, false, 0);
        Intent started = shadowOf(main).getNextStartedActivity();
        try {
            return (FragmentActivity) StartApp.follow(Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void hostsOpenWithTheirFirstScreen() {
        AppPreferences.disableFirstApplicationStartUp(RuntimeEnvironment.getApplication());
        MainActivity main = (MainActivity) StartApp.launch();

        FragmentActivity words = open(main, 2, 8, 1, 1);
        assertEquals(wpActivity.class, words.getClass());
        assertTrue(words.getSupportFragmentManager().findFragmentByTag("game_201") instanceof DownloadFragment);

        FragmentActivity rules = open(main, 1, 2, 1, 1);
        assertEquals(RulesActivity.class, rules.getClass());
        assertTrue(rules.getSupportFragmentManager().findFragmentByTag("RulesChooseRule") instanceof ChooseRuleFragment);

        // Hands-free review, with the extras the hands-free screen passes: online, the words' sounds are fetched first.
        Ui.online();
        ArrayList<GameItem> picked = new ArrayList<>(Arrays.asList(new GameItem(2, 11), new GameItem(2, 12)));
        Intent handsFree = new Intent(main, wpActivity.class).putExtra("reviewAppID", 2).putExtra("gameTypeFlag", 9)
                .putExtra("listWordsID", new GameItemsContainer(picked)).putExtra("reviewType", 111);
        wpActivity review = Robolectric.buildActivity(wpActivity.class, handsFree).setup().get();
        StartApp.settle();
        boolean download = false;
        for (Fragment f : review.getSupportFragmentManager().getFragments()) download |= f instanceof DownloadFragment;
        assertTrue(download);

        // The video lesson, with the extras the subtopic list passes.
        Intent video = new Intent(main, YoutubePlayerActivity.class).putExtra("categoryID", 2).putExtra("subcategoryID", 5)
                .putExtra("subcategory", "Greetings").putExtra("url", "https://youtu.be/abc123XYZ");
        YoutubePlayerActivity player = Robolectric.buildActivity(YoutubePlayerActivity.class, video).setup().get();
        StartApp.settle();
        assertEquals("Greetings", ((TextView) player.findViewById(R.id.tc_popup_category_title)).getText().toString());
        String page = shadowOf((WebView) player.findViewById(R.id.wv_youtube_player)).getLastLoadData().data;
        assertTrue(page, page.contains("embed/abc123XYZ"));
    }
}
