/*
 * Shows the flower total after a game: flowers earned this game, taken from the wpActivity, plus
 * the first stored course total, set against the stored course index as text and as a star
 * progress ratio. The continue button opens fragment 24. The back key and an EditSlot event for
 * slot 4 both run startFlowersGame, which opens screen 24 for the current appId. Events are
 * received only between onStart and onStop, while the fragment is registered on the default
 * EventBus.
 */
package app.endgame;

import achievements.AlphaTouchListener;
import achievements.ScreenTracker;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.game.WordGameFragment;
import app.model3.EditSlot;
import app.progress.EarningsStore;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.StarProgressView;
import com.norvotix.widgets.textview.TextViewCustom;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EndGameFlowersFragment extends WordGameFragment {

  /**
   * Returns the inherited weak reference itself; callers must expect get() to return null once the
   * activity is gone.
   */
  public static WeakReference getActivityRef(EndGameFlowersFragment screen) {
    return screen.activityRef;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(ResourceIds2.fragment_end_game_flowers, container, false);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMessageEvent(EditSlot event) {
    // Only slot index 4 reacts; any other EditSlot event is ignored.
    if(event != null && event.getSlotIndex() == 4){
      startFlowersGame();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    new ScreenTracker().logScreenView(getActivity(), "screen_end_game_flowers");
    if(getView() != null){
      getView().setFocusableInTouchMode(true);
      getView().requestFocus();
      getView().setOnKeyListener(new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
          // Consumes the back key-up and routes it to the same action as the EditSlot event.
          if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            onBackClick(EndGameFlowersFragment.this);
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
  public void onStart() {
    super.onStart();
    // Guards against registering twice, which EventBus rejects.
    if(!EventBus.getDefault().isRegistered(this)){
      EventBus.getDefault().register(this);
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    EventBus.getDefault().unregister(this);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    if (getContext() != null) {
      // The stored course index is both the shown target and the denominator of the progress
      // ratio.
      int courseIndex = AppUtils.getStoredCourseIndex(getContext());
      TextViewCustom title = view.findViewById(ViewIds.title_txt);
      StarProgressView starProgressView = view.findViewById(ViewIds.stars_progress_view);
      TextView totalCardsNum = view.findViewById(ViewIds.num_stars_earned);
      TextView totalStars = view.findViewById(ViewIds.total_stars_txt);
      LinearLayout next_btn = view.findViewById(ViewIds.continue_btn);

      // stars statistic
      int cardsInThisGame = ((wpActivity) activityRef.get()).getLocalFlowers();

      // Index 0 of the course totals holds the stored count, and this game's flowers are added to
      // it: 4 earned plus 30 stored gives 34.
      int currentStars = new EarningsStore().getCurrentCourseTotals(getContext())[0];
      int newStars = cardsInThisGame + currentStars;

      // After formatting, every "#000000" in the HTML is replaced with the app's colour.
      title.setTextHtml(getResources().getString(ResourceIdsMain.end_game_flowers_title, String.valueOf(newStars), String.valueOf(courseIndex)).replace("#000000", AppUtils.getHtmlColor(getContext())));

      // Float division gives a ratio such as 34 / 50 = 0.68. A course index of 0 yields infinity
      // or NaN rather than an exception.
      starProgressView.setUpProgress(gameStyle, ((float) newStars / (float) courseIndex), false);
      // The animation plays only on first creation; a recreated view skips it.
      starProgressView.showWithAnimation(savedInstanceState == null);

      totalCardsNum.setText(String.valueOf(newStars));
      totalStars.setText(String.valueOf(courseIndex));

      new AlphaTouchListener(next_btn, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
        @Override
        public boolean onTouched(View v) {
          ((wpActivity) getActivityRef(EndGameFlowersFragment.this).get()).openFragment(24, 1);
          return false;
        }
      });
    }
  }

  /**
   * Static entry point for the back key; it forwards to startFlowersGame.
   */
  public static void onBackClick(EndGameFlowersFragment screen) {
    screen.startFlowersGame();
  }


  /**
   * Assumes activityRef still refers to a wpActivity when called.
   */
  private void startFlowersGame() {
    ((wpActivity) activityRef.get()).openScreen(appId, 24, -1, 1, true);
  }
}
