package jobs.content;

import static jobs.content.FavoritesTest.text;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import com.google.firebase.auth.FirebaseAuth;
import com.norvotix.R;
import jobs.shell.Ui;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

/**
 * Job 8 for a subscriber, from FavoritesTest's start: a favourite word and a group with the same id. A class of its own:
 * the cloud keeps the account's favourites, and the app its subscription state, from one test to the next.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class FavoriteWordAndGroupTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final FavoritesTest favorites = new FavoritesTest();

    @After
    public void signOut() {
        FirebaseAuth.getInstance().signOut();
    }

    /** Banana is word 2 and the first group made gets id 2: the list shows the group and the word beside it, each in its own row. */
    @Test
    public void aWordAndAGroupWithTheSameIdBothShow() throws Exception {
        Activity screen = favorites.searchAsSubscriber();
        Fragment searchScreen = ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("fav_search_frag");
        RecyclerView results = screen.findViewById(R.id.list_fragment_search_results);
        for (String word : new String[] {"orange", "banana"}) {
            ((EditText) searchScreen.getView().findViewById(R.id.search_field)).setText(word);
            new CourseContentTest().await(() -> results.getChildCount() > 0 && text(results.getChildAt(0), R.id.suggestion_word_top).contains(word));
            FavoritesTest.favourite(results.getChildAt(0));
        }
        Ui.tap(searchScreen.getView().findViewById(R.id.back_button));
        View list = favorites.openFirstList(screen);
        RecyclerView rows = list.findViewById(R.id.frameList);

        // Group mode: orange goes into a new group, the first made (id 2, banana's word id); banana stays beside it.
        favorites.option(list, R.string.closeTitle);
        Ui.tap(rows.getChildAt(0).findViewById(R.id.rootLayout));
        favorites.groupPicked(screen, list, "Desayuno");
        assertEquals(2, rows.getChildCount());
        assertEquals("Desayuno", text(rows.getChildAt(0), R.id.titleText));
        assertEquals(app.getString(R.string.itemCountOne, "1"), text(rows.getChildAt(0), R.id.countText));
        assertEquals("plátano", text(rows.getChildAt(1), R.id.subtitleText));
    }
}
