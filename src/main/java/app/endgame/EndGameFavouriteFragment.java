/*
 * Shows how many items from the finished game are linked to the course, along with the total
 * linked count, and offers a checkbox, a learn button and a continue button. The learn button
 * writes the inverse of the checkbox to the end-game favourite preference, finishes the host
 * activity, and posts RangeInfo(13, 14) 200 ms later. The continue button and the back key both
 * run startFavouriteGame, which sets that preference to false when the box is checked and opens
 * screen 24. appId, gameItems and activityRef are used here without being declared, so they come
 * from WordGameFragment.
 */
package app.endgame;

import achievements.AlphaTouchListener;
import achievements.ScreenTracker;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.course.CourseItemRepository;
import app.game.WordGameFragment;
import app.games.model.RangeInfo;
import app.model3.GameItem;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.norvotix.activities.baseGames.AbstractActivity;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

public class EndGameFavouriteFragment extends WordGameFragment {

    // main data
    public Context context;
    /**
     * Bound in onViewCreated; it stays null before that, which is why the learn handler and
     * startFavouriteGame check it.
     */
    public CheckBox favoriteCheckBox;

    /**
     * Static accessor for the context captured in onViewCreated.
     */
    public static Context getHostContext(EndGameFavouriteFragment screen) {
        return screen.context;
    }

    /**
     * Static accessor for the checkbox, which the touch callbacks use.
     */
    public static CheckBox getFavouriteBox(EndGameFavouriteFragment screen) {
        return screen.favoriteCheckBox;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIds2.fragment_end_game_favourite, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        new ScreenTracker().logScreenView(getActivity(), "screen_end_game_favourite");
        if(getView() != null){
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        onBackClick(EndGameFavouriteFragment.this);
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The context is kept in a field because the click handlers and both count helpers read it
        // later, so they must run after onViewCreated.
        context = getContext();

        if (context != null) {
            int currentSessionFavs = 0;
            if (getArguments() != null) {
                // The favourite count recorded earlier in the session, defaulting to 0; it is
                // subtracted from the new count below.
                currentSessionFavs = getArguments().getInt("curSesFavCount", 0);
            }

            // The current time is stored on every view creation, including recreation.
            AppPreferences.setEndGameRate(context, AppUtils.getTrueTimeMillis());

            LinearLayout learnBtn = view.findViewById(ViewIds.favourite_learn_btn);
            LinearLayout exitBtn = view.findViewById(ViewIds.continue_btn);
            LinearLayout favoriteCheckBoxLayout = view.findViewById(ViewIds.favourite_checkbox_layout);
            favoriteCheckBox = view.findViewById(ViewIds.favourite_checkbox);
            TextView flowersTxt = view.findViewById(ViewIds.favourite_flowers_txt);
            TextView favoriteFlowerTxt = view.findViewById(ViewIds.title_txt);

            // Worked example: five game items found in the course with curSesFavCount 2 shows
            // "+3".
            int newFavs = countNewFavourites(currentSessionFavs);
            flowersTxt.setText("+" + newFavs);
            int totalFavourites = countFavourites();
            // appId 2 uses its own title string; both are formatted with the total linked count.
            favoriteFlowerTxt.setText(getResources().getString(appId == 2 ? ResourceIdsMain.end_game_favourites_title_app2 : ResourceIdsMain.end_game_favourites_title, String.valueOf(totalFavourites)));
            // The box starts unchecked each time the view is built, so a checked state is not
            // restored after recreation.
            favoriteCheckBox.setChecked(false);

            new AlphaTouchListener(favoriteCheckBoxLayout, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View v) {
                    // Tapping anywhere in the row toggles the checkbox.
                    getFavouriteBox(EndGameFavouriteFragment.this).toggle();
                    return false;
                }
            });

            new AlphaTouchListener(learnBtn, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View v) {
                    if(getFavouriteBox(EndGameFavouriteFragment.this) != null){
                        // The inverse of the box is stored: checked saves false, unchecked saves
                        // true.
                        AppPreferences.setEndGameFavorite(getHostContext(EndGameFavouriteFragment.this), !getFavouriteBox(EndGameFavouriteFragment.this).isChecked());
                    }
                    ((AbstractActivity)getHostContext(EndGameFavouriteFragment.this)).finishWithAnimation();
                    // The event is posted 200 ms after finishWithAnimation is called on the host.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            EventBus.getDefault().post(new RangeInfo(13, 14));
                        }
                    }, 200);

                    return false;
                }
            });

            new AlphaTouchListener(exitBtn, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View v) {
                    onBackClick(EndGameFavouriteFragment.this);
                    return false;
                }
            });
        }
    }

    /**
     * Static entry point shared by the back key and the continue button.
     */
    public static void onBackClick(EndGameFavouriteFragment screen) {
        screen.startFavouriteGame();
    }


    /**
     * The preference is only set to false when the box is checked; otherwise it is left unchanged.
     * activityRef must still hold a wpActivity, or the cast or call fails.
     */
    public final void startFavouriteGame() {
        if(favoriteCheckBox != null && favoriteCheckBox.isChecked()){
            AppPreferences.setEndGameFavorite(context, false);
        }
        ((wpActivity) activityRef.get()).openScreen(appId, 24, -1, 1, true);
    }

    /**
     * Builds a repository for the stored language on each call and counts the linked ids for
     * appId.
     */
    public final int countFavourites() {
        CourseItemRepository repository = new CourseItemRepository(context, AppUtils.getStoredLanguageId(context));

        List<Integer> linkedIds = repository.findLinkedItemIds(appId);

        return linkedIds.size();
    }

    /**
     * Counts the game items whose progress id exists in the course for appId, then subtracts the
     * argument. With no game items the loop is skipped and the result is just the negated
     * argument.
     */
    public final int countNewFavourites(int currentFavoritesCount) {
        int result = 0;

        if (gameItems != null && !gameItems.isEmpty()) {
            CourseItemRepository repository = new CourseItemRepository(context, AppUtils.getStoredLanguageId(context));
            // gameItems is cast to a list of GameItem, so any element of another type fails here.
            for (GameItem item : (ArrayList<GameItem>) gameItems) {
                if (repository.existsInCourse(context, appId, item.getProgressId())) {
                    result++;
                }
            }
        }

        result -= currentFavoritesCount;
        return result;
    }
}
