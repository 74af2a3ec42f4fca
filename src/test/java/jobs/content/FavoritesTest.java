package jobs.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import app.course.CourseItemRepository;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import game.model.Lesson;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import start.StartApp;

/** Job 8: favourites of the course: words added from the vocabulary, put into a group of their own, and removed. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class FavoritesTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void wordsAreAddedGroupedAndRemoved() throws Exception {
        AppPreferences.disableFirstApplicationStartUp(app);
        Activity screen = StartApp.launch();
        CourseItemRepository favorites = new CourseItemRepository(screen, AppUtils.getStoredLanguageId(app));
        // The default group of the course (its root group 1); the sync creates it for a signed-in user.
        favorites.createFavoriteGroup(1);
        String table = AppUtils.getFavoriteKey(app, null);
        favorites.addVocabularyItem(2, 3);
        favorites.addVocabularyItem(2, 5);
        favorites.addVocabularyItem(3, 7);
        Lesson root = (Lesson) favorites.loadChildren(table, 0).get(0);
        assertEquals(1, root.getKind());
        assertEquals("[2:3, 2:5, 3:7]", items(root.getItems()));
        Lesson kitchen = favorites.addItem(table, 1, "Kitchen");
        ArrayList<Lesson> moved = new ArrayList<>();
        moved.add(root.getItems().get(1));
        favorites.moveItemsToParent(table, moved, 1, kitchen.getKind());
        root = (Lesson) favorites.loadChildren(table, 0).get(0);
        assertEquals("[1:" + kitchen.getKind() + ", 2:3, 3:7]", items(root.getItems()));
        List<Lesson> group = favorites.loadChildren(table, kitchen.getKind());
        assertEquals("[2:5]", items(group));
        favorites.removeVocabularyItem(2, 3);
        root = (Lesson) favorites.loadChildren(table, 0).get(0);
        assertEquals("[1:" + kitchen.getKind() + ", 3:7]", items(root.getItems()));
        assertTrue(favorites.existsInCourse(app, 2, 5));
        assertFalse(favorites.existsInCourse(app, 2, 3));
    }

    private static String items(List<?> lessons) {
        List<String> out = new ArrayList<>();
        for (Object o : lessons) out.add(((Lesson) o).getStage() + ":" + ((Lesson) o).getKind());
        return out.toString();
    }
}
