package jobs.games;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import app.database.AlphabetDatabase;
import app.database.PhrasesDatabase;
import app.database.UserDataDbHelper;
import app.database.WordsDbHelper;
import app.endgame2.EndGameFragment;
import app.endgame2.VocabularyFragmentBase;
import app.expand.ExpandableView;
import app.game.screen.ChooseGamesCircleFragment;
import app.model3.SerializableList;
import app.resources.ViewIds;
import com.norvotix.activities.MainActivity;
import com.norvotix.activities.baseGames.wpActivity;
import java.util.List;
import java.util.function.BooleanSupplier;
import jobs.content.CourseContentTest;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import start.StartApp;

/**
 * A new learner's way to the games, by taps on the app's views: the start, onboarding (English, course 53, a
 * grown-up, goal 2, no account), the dashboard's tabs, topics and lessons, the lesson's download and the game choice.
 * The device is on Wi-Fi; the services that the app starts run as the system would run them.
 */
public final class Learner {
    private final Context app = RuntimeEnvironment.getApplication();
    private final CourseContentTest system = new CourseContentTest();

    public Learner() {
        // The databases that an earlier test of the class opened stay cached in the helpers' statics.
        UserDataDbHelper.closeAll();
        WordsDbHelper.releaseInstance();
        PhrasesDatabase.releaseInstance();
        AlphabetDatabase.closeInstance();
    }

    /** The device is on Wi-Fi (an unmetered connection); the hint hands repeat their animation until tapped, so frames run on the clock that the test moves. */
    public void wifi() {
        ShadowChoreographer.setPaused(true);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        jobs.shell.Ui.online();
        shadowOf(cm.getNetworkCapabilities(cm.getActiveNetwork())).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
    }

    /** Idles the looper, runs the services the app starts and lets the local servers answer until done (or the steps run out). */
    public boolean await(BooleanSupplier done, int steps) throws Exception {
        return system.await(done, steps);
    }

    /** A finger tap in the middle of the view, then the looper settles. */
    public static void tap(View view) {
        jobs.shell.Ui.tap(view);
    }

    /** The shown view whose text is the text, or null. */
    public static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** From the start through onboarding (OnboardingTest's steps) to the main screen, once the course's databases are there. */
    public MainActivity dashboard() throws Exception {
        wifi();
        MainActivity dashboard = (MainActivity) jobs.onboarding.OnboardingTest.onboarded();
        content();
        return dashboard;
    }

    /** The main screen fetches the course's and the app language's databases; the dashboard fills once they are there. */
    public void content() throws Exception {
        await(() -> app.getDatabasePath("Words_53.db").exists() && app.getDatabasePath("Words_80.db").exists()
                && app.getDatabasePath("Phrases_53.db").exists() && app.getDatabasePath("Phrases_80.db").exists(), 300);
        await(() -> false, 6);
    }

    /** The dashboard tab (1 alphabet, 2 words, 3 phrases) from the tab bar. */
    public void tab(Activity main, int tab) throws Exception {
        tap(main.findViewById(tab == 1 ? ViewIds.firstTabBlock : tab == 2 ? ViewIds.secondTabBlock : ViewIds.thirdTabBlock));
        await(() -> false, 4);
    }

    /** The alphabet tab: its download panel's button fetches the course's alphabet (database and archive), then the tab shows its topics. */
    public void alphabet(Activity main) throws Exception {
        tab(main, 1);
        tap(find(main.getWindow().getDecorView(), "Download")); // the panel's button, by its word
        await(() -> app.getDatabasePath("FEL_Alphabet_Android_53.db").length() > 100 * 1024
                && new java.io.File(app.getFilesDir(), "AlphabetDirectory/53/svg/paths.json").exists(), 300);
        await(() -> false, 4);
    }

    /** The card of the topic or subtopic row that shows the title, once the screen shows it. */
    public void open(Activity main, String title) throws Exception {
        // The dashboard fills on its generator's thread, and a subtopic's card shows once its topic's panel has opened.
        await(() -> opened(card(main, title)), 200);
        View card = card(main, title);
        jobs.shell.Ui.reveal(card);
        tap(card);
        await(() -> false, 4);
    }

    /** The card of the row that shows the title, or null. */
    private static View card(Activity main, String title) {
        View row = find(main.getWindow().getDecorView(), title);
        while (row != null && row.findViewById(ViewIds.cardView) == null) row = (View) row.getParent();
        return row == null ? null : row.findViewById(ViewIds.cardView);
    }

    /** There is a card, it and each view around it have a height, and no topic's panel around it is still opening or closing. */
    private static boolean opened(View card) {
        for (View view = card; view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null)
            if (view.getHeight() == 0 || view instanceof ExpandableView && ((ExpandableView) view).animator != null && ((ExpandableView) view).animator.isRunning()) return false;
        return card != null;
    }

    /** The topic's card, tapped unless the topic shows the subtopic's card already (a tab's first visit opens its first topic). */
    public void topic(Activity main, String title, String subtopic) throws Exception {
        await(() -> find(main.getWindow().getDecorView(), title) != null, 200);
        View card = card(main, subtopic);
        if (card == null || !card.getGlobalVisibleRect(new android.graphics.Rect())) open(main, title);
    }

    /** The lesson of the subtopic: the activity it starts, once its download has run and its first screen shows. */
    public Activity lesson(Activity main, String subtopic) throws Exception {
        wifi();
        open(main, subtopic);
        Intent started = shadowOf(main).getNextStartedActivity();
        Activity lesson = StartApp.follow(Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup());
        await(() -> shown(lesson) != null && !String.valueOf(shown(lesson)).startsWith("DownloadFragment") && shown(lesson).getView() != null && shown(lesson).getView().isLaidOut(), 300); // the download runs on the downloader's threads; then its first screen is laid out
        return lesson;
    }

    /** The screen that the game activity shows. */
    public static Fragment shown(Activity game) {
        return ((FragmentActivity) game).getSupportFragmentManager().findFragmentById(ViewIds.holderWp);
    }

    /** The results screen, once a game has ended in it: it takes the session's answers and counters (the activity's are emptied). */
    public static Bundle results(Activity game) {
        return shown(game) instanceof EndGameFragment ? shown(game).getArguments() : null;
    }

    /** The answers of the session, the game activity's or its results'. */
    public static List<?> session(wpActivity game) {
        return results(game) == null ? game.gameResultSession : ((SerializableList) results(game).getSerializable("gameResultSessionList")).getItems();
    }

    /** Flowers and bees of the session, the game activity's or its results'. */
    public static int[] counters(wpActivity game) {
        Bundle results = results(game);
        return results == null ? new int[]{game.getLocalFlowers(), game.getLocalBees()} : new int[]{results.getInt("localFlowers"), results.getInt("localBees")};
    }

    /** Pages through the lesson's presentations (201, 301) with their next button, to the screen that follows them. */
    public void present(Activity game) throws Exception {
        for (int i = 0; i < 20 && shown(game) instanceof VocabularyFragmentBase; i++) {
            tap(game.findViewById(ViewIds.next_page_button));
            await(() -> false, 1);
        }
    }

    /** The end screen's way on: its continue, close, practice or exit button, tapped. */
    public void onward(Activity game) throws Exception {
        // The results look up the next achievement on their own thread; a continue before that ends only shows a loading dialog.
        if (shown(game) instanceof EndGameFragment) await(() -> ((EndGameFragment) shown(game)).nextAction == 2, 400);
        View root = shown(game).getView(), next = null;
        for (int id : new int[]{ViewIds.continueButton, ViewIds.closeLayout, ViewIds.N2, ViewIds.closeButton, ViewIds.continue_btn, ViewIds.exit_btn})
            if (next == null) next = root.findViewById(id);
        tap(next);
        await(() -> false, 2);
    }

    /** On through the end screens to the game choice. */
    public ChooseGamesCircleFragment toChoice(Activity game) throws Exception {
        for (int i = 0; i < 8 && !(shown(game) instanceof ChooseGamesCircleFragment); i++) onward(game);
        return (ChooseGamesCircleFragment) shown(game);
    }

    /** The game choice's card of the game, tapped. */
    public void choose(Activity game, int gameId) throws Exception {
        ChooseGamesCircleFragment choice = toChoice(game);
        await(() -> !choice.items.isEmpty(), 20);
        int card = 0;
        while (choice.items.get(card).getItemId() != gameId) card++;
        assertEquals("playable", 1, choice.items.get(card).getScore());
        RecyclerView list = choice.getView().findViewById(ViewIds.games_list);
        final int at = card;
        await(() -> list.findViewHolderForAdapterPosition(at) != null, 20);
        jobs.shell.Ui.reveal(list.findViewHolderForAdapterPosition(card).itemView);
        tap(list.findViewHolderForAdapterPosition(card).itemView);
        await(() -> false, 2);
    }
}
