/*
 * Shows the reward earned for reaching the daily goal and, on first creation only, credits it
 * through EarningsStore and records the goal time. The amount comes from RemoteConfigReader for
 * the current course's game mode and is both displayed and stored. The continue button, an
 * EditSlot event with slot index 4 and the back key all lead to openNextScreen. That method picks
 * the next step from appId, gameType and the host activity's type. The EditSlot event reaches this
 * fragment only between onStart and onStop, while it is registered on the default EventBus.
 */
package app.endgame;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.model3.EditSlot;
import app.progress.EarningsStore;

import com.norvotix.activities.baseGames.AbcActivity;
import com.norvotix.activities.baseGames.AbstractActivity;
import com.norvotix.activities.baseGames.RulesActivity;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import app.games.model.GameSettings2;
import app.games.model.RangeInfo;

import achievements.AlphaTouchListener;
import achievements.RemoteConfigReader;
import achievements.ScreenTracker;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EndGameGoalFragment extends Fragment {

    /**
     * Both are read from the arguments; appId falls back to 2 when the key is absent, gameType to
     * 0. With no arguments at all, both stay 0, so openNextScreen takes its non-1 branch.
     */
    private int appId, gameType;
    /**
     * Only read in openNextScreen's gameType 13 branch, where it decides whether RangeInfo(36) is
     * posted after the host finishes.
     */
    private boolean seeStats = false;
    GameSettings2 gameInfo;
    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.fragmentEndGameGoal, container, false);
    }

    @Override
    public void onViewCreated(View fragmentView, Bundle savedInstanceState) {
        super.onViewCreated(fragmentView, savedInstanceState);

        // A detached fragment does nothing here, so no reward is credited and no button listener
        // is set.
        if (getContext() != null) {

            if (getArguments() != null) {
                appId = getArguments().getInt("AppID", 2);
                gameType = getArguments().getInt("gameType");
                seeStats = getArguments().getBoolean("seeStats", false);
            }

            gameInfo = AppPreferences.getSettingsForCurrentCourse(getContext());

            TextView txtValue = fragmentView.findViewById(ViewIds.valueText);
            TextView txtInfo = fragmentView.findViewById(ViewIds.infoText);
            View btnContinue = fragmentView.findViewById(ViewIds.continueButton);

            // The same number is stored and displayed, so the text always matches what was
            // credited.
            int addedEarnings = new RemoteConfigReader().getDailyGoalReward(getContext(), gameInfo.getGameMode());

            // A recreated fragment gets a non-null savedInstanceState, so the reward is not
            // credited a second time after a rotation.
            if(savedInstanceState == null) {
                EarningsStore earningsStore = new EarningsStore();
                earningsStore.saveEarnings(getContext(), appId, addedEarnings, 0);
                AppPreferences.setLastGoalTime(getContext());
            }

            // For a reward of 20 this shows "+20"; the info line below gets the mode label and
            // "20" as format arguments.
            txtValue.setText("+" +addedEarnings);
            txtInfo.setText(AppUtils.toSpanned(getResources().getString(ResourceIds2.goalReachedInfo, String.valueOf(gameInfo.getGameModeLabel(getContext())), String.valueOf(addedEarnings))));

            AlphaTouchListener btnTouchOrigin = new AlphaTouchListener(btnContinue, true);
            btnTouchOrigin.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View v) {
                    openNextScreen();
                    return false;
                }
            });

        }
    }

    /**
     * Delivered on the main thread; slot index 4 leads to the same exit as the continue button.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EditSlot event) {
        if(event != null) {
            if(event.getSlotIndex() == 4) {
                openNextScreen();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();

        ScreenTracker screenTracker = new ScreenTracker();
        screenTracker.logScreenView(getActivity(), "screen_end_game_goal");

        // The root view must be focused to receive key events; reacting only to ACTION_UP means
        // one back press runs openNextScreen once rather than on both down and up.
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        openNextScreen();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // onStart can run several times in the fragment's life, and registering a subscriber that
        // is already registered would fail.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Matches the registration in onStart, so no events reach the fragment while it is
        // stopped.
        EventBus.getDefault().unregister(this);
    }

    /**
     * appId 1 asks an AbcActivity host (gameType 1) or a RulesActivity host to move to the next
     * game. Any other appId with gameType 13 finishes an AbstractActivity host; otherwise a
     * wpActivity host opens screen 24. Any other host gets replaceFragmentAnimated with this
     * fragment.
     */
    private void openNextScreen(){
        if(appId == 1) {
            if(gameType == 1 && getContext() instanceof AbcActivity) {
                ((AbcActivity) getContext()).goToNextGame(-1, 0);
            } else if(getContext() instanceof RulesActivity) {
                ((RulesActivity) getContext()).advanceGame(-1, 0);
            } else {
                AppUtils.replaceFragmentAnimated((FragmentActivity) getContext(), this);
            }
        } else {
            if(gameType == 13) {
                if(getContext() instanceof AbstractActivity)
                    ((AbstractActivity) getContext()).finishWithAnimation();
                if(seeStats) {
                    // The Handler binds to the calling thread's looper, here the main thread, so
                    // the event is posted 150 ms after finishWithAnimation has been called.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            EventBus.getDefault().post(new RangeInfo(36));
                        }
                    }, 150);
                }
            } else if(getContext() instanceof wpActivity) {
                ((wpActivity) getContext()).openScreen(appId, 24, -1, 1, true);
            } else {
                AppUtils.replaceFragmentAnimated((FragmentActivity) getContext(), this);
            }
        }
    }
}
