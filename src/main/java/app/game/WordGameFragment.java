/*
 * Base fragment for word games: it holds the round's word items, picks the word to show next and
 * gives subclasses helpers for feedback and translation lookups. When the view is created it loads
 * a monospace typeface, builds a GameLoadTask and reads the item list from the arguments. It then
 * counts the unfinished items and selects the current word, which also resets appId. The counting
 * helpers use each item's isKnowWp flag. The translation helpers choose the words or phrases
 * database by appId and attach the stage table before they query it.
 */
package app.game;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.textview.TextViewCustom;

import app.database.LearningDatabase;
import app.database.PhrasesDatabase;
import app.database.WordsDbHelper;
import app.game.screen.BaseGameFragment;
import app.model3.GameItem;
import app.model3.GameItemsContainer;
import app.model3.WordDescription;
import app.progress.GameLoadTask;
import app.resources.ColorRes;
import app.resources.ResourceIds;

import java.util.ArrayList;

public abstract class WordGameFragment extends BaseGameFragment {

    /**
     * Replaced wholesale by the list in the "ListWords" argument; every counter and selection
     * below walks this list.
     */
    public ArrayList<GameItem> gameItems = new ArrayList<>();
    /**
     * Rebuilt on every selectCurrentWord call; only its first element decides which word's details
     * are loaded.
     */
    public ArrayList<GameItem> selectedWords = new ArrayList<>();
    public WordDescription currentPair;
    public int answeredCount = 0;
    public GameLoadTask gameLoader;
    public Typeface monoTypeface;
    public boolean isTablet;

    /**
     * animating blocks a new shake while one runs, and lastAnimatedPosition blocks repeating the
     * same position; both reset when the animation ends.
     */
    public boolean animating = false;
    public int lastAnimatedPosition = 0;
    public boolean isClickable = true;



    /**
     * Slides the image one measured width sideways (leftward in RTL) and back, and swaps its
     * background at the turning point. Position 1 gives the wrong background and any other value
     * gives the correct one. While lastAnimatedPosition holds its resting value 0, a call with
     * position 0 is ignored.
     */
    public void shakeImage(final ImageView image, final int position) {
        if (image != null && !animating && lastAnimatedPosition != position) {
            final int imageCorrect = ResourceIds.correctImageBackground;
            final int imageWrong = ResourceIds.wrongImageBackground;
            animating = true;

            // One 260 ms pass out plus one reversed repeat back gives about 520 ms. With
            // fill-after off, the image ends where it started.
            final TranslateAnimation animate = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, AppUtils.isRtl(getContext()) ? -image.getMeasuredWidth() : image.getMeasuredWidth(), Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
            animate.setDuration(260);
            animate.setFillAfter(false);
            animate.setRepeatCount(1);
            animate.setRepeatMode(Animation.REVERSE);

            animate.setAnimationListener(new TranslateAnimation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    animating = false;
                    lastAnimatedPosition = 0;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // Runs at the far end of the slide, so the colour change happens mid-shake;
                    // the activity check avoids loading a drawable after detachment.
                    if (getActivity() != null)
                        image.setBackground(ContextCompat.getDrawable(getActivity(), position == 1 ? imageWrong : imageCorrect));
                }
            });
            image.startAnimation(animate);

            lastAnimatedPosition = position;
        }
    }

    /**
     * Both case mappings must agree. 'a' and 'A' pass, but dotless 'ı' and 'i' fail: their
     * uppercase is 'I' for both, while their lowercase forms differ.
     */
    public boolean sameLetterIgnoreCase(char first, char second) {
        char lowerFirst = Character.toLowerCase(first);
        char lowerSecond = Character.toLowerCase(second);
        char upperFirst = Character.toUpperCase(first);
        char upperSecond = Character.toUpperCase(second);

        return lowerFirst == lowerSecond && upperFirst == upperSecond;
    }

    /**
     * Counts UTF-16 units that are not ignorable format or control characters, so a zero-width
     * joiner is skipped and a surrogate pair counts as two. The text must not be null.
     */
    public int countVisibleChars(String text) {
        int count = 0;
        for (char elem : text.toCharArray()) {
            if (!Character.isIdentifierIgnorable(elem)) {
                count++;
            }
        }

        return count;
    }

    /**
     * With 5 items and 3 known the result is 3. With all 5 known it is 4, and a null or empty list
     * gives 0.
     */
    public int countCompleted() {
        int count = 0;

        if (gameItems != null && !gameItems.isEmpty()) {
            for (GameItem currentPair : gameItems) {
                if (currentPair.isKnowWp()) {
                    count++;
                }
            }

            if (count == gameItems.size()) {//if all words are completed
                count--;//keep the last one uncompleted (do not count it)
            }
        }

        return count;
    }

    public int countIncomplete() {
        int count = 0;

        if (gameItems != null) {
            // Iterates over a copy, so changes made to gameItems meanwhile do not disturb the
            // loop.
            ArrayList<GameItem> tempItems = new ArrayList<>(gameItems);

            if (!tempItems.isEmpty()) {
                for (GameItem currentPair : tempItems) {
                    if (!currentPair.isKnowWp()) {
                        count++;
                    }
                }
            }
        }

        return count;
    }

    /**
     * Always false in hands-free mode, whatever the items hold.
     */
    public boolean hasCompletedWord() {
        if (handsFree)
            return false;

        if (gameItems != null && !gameItems.isEmpty()) {
            for (GameItem currentPair : gameItems) {
                if (currentPair.isKnowWp()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Keeps items not yet known, or every item when gameType is 10 or hands-free mode has access.
     * If none qualify, the first item is used. Needs gameLoader, so it only works after
     * onViewCreated has built it.
     */
    public void selectCurrentWord() {
        if (gameItems != null && !gameItems.isEmpty()) {
            selectedWords.clear();
            boolean hasAccess = handsFree && AppUtils.hasAccessLevel(getActivity(), appId);

            for (GameItem currentPair : gameItems) {
                if (!currentPair.isKnowWp() || gameType == 10 || hasAccess) {
                    selectedWords.add(currentPair);
                }
            }

            if (selectedWords.isEmpty()) {
                selectedWords.add(gameItems.get(0));//if all words are completed add only the first one
            }

            currentPair = gameLoader.loadWordDetails(selectedWords.get(0).getAppId(), selectedWords.get(0).getProgressId());
            // Later translation lookups depend on appId, so the loaded word's app id switches them
            // between the words and phrases databases.
            appId = currentPair.getAppID();
        }
    }

    /**
     * With appId 2, stageId 7 and wpId 15 this queries Words_7.WordTranslations where WordID = 15
     * and LanguageID = 7. It returns the literal text "null" if there is no context, no cursor or
     * no row.
     */
    public String getTranslation(int wpId) {
        String translation = "null";

        Context context = getContext();
        if (context != null) {
            String prefix = appId == 2 ? "Words_" : "Phrases_";
            String suffix = appId == 2 ? ".WordTranslations" : ".PhraseTranslations";
            String tableName = prefix + stageId;
            String dbColumnId = (appId == 2 ? "WordID" : "PhraseID");
            String query = "Select LanguageTranslation from " + tableName + suffix + " where " + dbColumnId + " = " + wpId + " and LanguageID = " + stageId;

            LearningDatabase database = (appId == 2) ? WordsDbHelper.getWordsInstance(getContext()) : PhrasesDatabase.getInstance(getContext());
            // The query names the table through its attached schema, so the attach must come
            // before the query.
            database.attachDatabase(getContext(), tableName);
            Cursor c = database.query(query);
            if (c != null) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    translation = c.getString(0);
                }
                c.close();
            }
        }

        return translation;
    }

    /**
     * Equal ids match at once without a query. Otherwise the first joined row pairs the
     * translation for idCorrect with one for idExample.
     */
    public boolean isSameTranslation(Context context, int idCorrect, int idExample) {
        if (idCorrect == idExample) {
            return true;
        }

        boolean result = false;

        try {
            String table = "";
            String dbColumnId = "";
            String query = "";
            LearningDatabase database;

            String prefix = appId == 2 ? "Words_" : "Phrases_";
            String suffix = appId == 2 ? ".WordTranslations" : ".PhraseTranslations";

            table = prefix + stageId;
            dbColumnId = (appId == 2 ? "WordID" : "PhraseID");
            query = "Select a.LanguageTranslation, b.LanguageTranslation from (Select LanguageTranslation from " + table + suffix + " where " + dbColumnId + " = " + idCorrect + ")as a Join " + table + suffix + " as b on b." + dbColumnId + " = " + idExample;

            database = (appId == 2) ? WordsDbHelper.getWordsInstance(context) : PhrasesDatabase.getInstance(context);
            database.attachDatabase(context, table);
            Cursor c = database.query(query);

            if (c != null) {
                String translationCorrect = "";
                String translationExample = "";

                if (c.getCount() > 0) {
                    c.moveToFirst();
                    // a.LanguageTranslation
                    // b.LanguageTranslation
                    translationCorrect = c.getString(0);
                    translationExample = c.getString(1);

                    if (translationCorrect != null && translationExample != null) {
                        // End signs for the stage are stripped from both texts before comparing.
                        // With "!" listed, "Hello!" and "hello" match.
                        ArrayList<String> ignoreChars = AppUtils.getEndSignList(context, stageId);
                        if (!ignoreChars.isEmpty()) {
                            for (String currentChar : ignoreChars) {
                                translationCorrect = translationCorrect.replace(currentChar, "");
                                translationExample = translationExample.replace(currentChar, "");
                            }
                        }

                        result = translationCorrect.equalsIgnoreCase(translationExample);
                    }
                }
                c.close();
            }
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Highlights the text for one second, then restores the normal colour. The no-argument Handler
     * binds to the calling thread's looper, so this must be called from a looper thread such as
     * the UI thread.
     */
    public void flashTextColor(final TextViewCustom textView) {
        final Context context = getContext();
        if (context != null) {
            textView.setTextColor(ContextCompat.getColor(context, ColorRes.highlightTextColor));

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    textView.setTextColor(ContextCompat.getColor(context, ColorRes.normalTextColor));
                }
            }, 1000);
        }
    }

    /**
     * The parameter appId shadows the field: the field goes first to the activity, while the
     * parameter is forwarded as a separate value. The translation is looked up through the field's
     * database choice.
     */
    public void launchExample(int appId, int exampleAppId, int wpId, int exampleId) {
        if (this.activityRef != null && this.activityRef.get() != null)
            ((wpActivity) this.activityRef.get()).onAnswerResult(this.appId, gameIndex, appId, exampleAppId, wpId, getTranslation(wpId), exampleId);
    }

    /**
     * After this, selectCurrentWord would hit a null gameLoader until the view is created again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        monoTypeface = null;
        gameLoader = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getContext() != null) {
            monoTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/RobotoMono-Regular.ttf");

            // isTablet takes the animations preference, not a device size check.
            isTablet = AppPreferences.isAnimationsEnabled(getContext());

            if (courseSettings == null)
                courseSettings = AppPreferences.getSettingsForCurrentCourse(getActivity());
            // courseSettings must be set before this, so it is loaded from preferences when
            // missing.
            gameLoader = new GameLoadTask(getContext(), gameType, stageId, gameLevel, courseSettings);

            // Items arrive as a parcelable GameItemsContainer under the "ListWords" key; without
            // it gameItems stays empty and no word is selected.
            if (getArguments() != null && getArguments().containsKey("ListWords")) {
                GameItemsContainer container = getArguments().getParcelable("ListWords");

                if (container != null) {
                    gameItems = container.getItems();
                    // answeredCount starts as the number of unfinished items, counted before any
                    // selection.
                    answeredCount = countIncomplete();

                    selectCurrentWord();
                }
            }
        }
    }

}
