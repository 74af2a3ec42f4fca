/*
 * Shows an end-of-game screen whose title reports the first value of the current course totals,
 * and sends the player either forward or back to the menu. The arguments set appId and gameType,
 * and together with the type of the host activity they choose which activity method each button
 * calls. The back key and the exit button both run finishGame. The menu button runs goBackToMenu
 * and, half a second later, posts a RangeInfo(3) event. While the fragment is started it is
 * registered on the default EventBus, so an EditSlot event for slot 4 also runs finishGame.
 */
package app.endgame;

import achievements.AlphaTouchListener;
import achievements.ScreenTracker;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.games.model.RangeInfo;
import app.model3.EditSlot;
import app.progress.EarningsStore;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.norvotix.activities.baseGames.AbcActivity;
import com.norvotix.activities.baseGames.RulesActivity;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EndGame20kFragment extends Fragment {

    // data
    public int appId,gameType;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIds2.fragment_end_game_20k, container, false);
    }

    /**
     * Delivered on the main thread, and only between onStart and onStop while the fragment is
     * registered; any slot index other than 4 is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EditSlot event) {
        if(event != null && event.getSlotIndex() == 4){
            finishGame();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        new ScreenTracker().logScreenView(getActivity(), "screen_end_game_20k_flowers");
        // The view can be null if onResume runs without a created view, so focus and the key
        // listener are set only when it exists.
        if(getView() != null){
            // The root view has to be focusable and focused, or it never receives the back key
            // event.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Reacting only to ACTION_UP runs the handler once per press; returning true
                    // consumes the event so the activity's own back handling does not also run.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        onExitClick(EndGame20kFragment.this);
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
        // EventBus refuses to register a subscriber twice, so the check keeps a repeated onStart
        // from failing.
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration in onStart so no events reach the fragment after it stops.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getContext() != null) {
            if (getArguments() != null) {
                // "AppID" defaults to 2 when the key is missing, while "gameType" defaults to 0.
                appId = getArguments().getInt("AppID", 2);
                gameType = getArguments().getInt("gameType");
            }

            TextView title20k = view.findViewById(ViewIds.title_txt);
            LinearLayout exitBtn = view.findViewById(ViewIds.exit_btn);
            LinearLayout menu_btn = view.findViewById(ViewIds.menu_end_btn);

            // The first element of the course totals array is turned into a string and placed into
            // the title format.
            title20k.setText(getResources().getString(ResourceIdsMain.end_game_20k_title, String.valueOf(new EarningsStore().getCurrentCourseTotals(getContext())[0])));

            new AlphaTouchListener(exitBtn, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View v) {
                    onExitClick(EndGame20kFragment.this);
                    return false;
                }
            });

            new AlphaTouchListener(menu_btn, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View v) {
                    onMenuClick(EndGame20kFragment.this);
                    // The event is posted 500 ms after the navigation call, on the thread that
                    // created the Handler, which here is the main thread running the touch
                    // callback.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            EventBus.getDefault().post(new RangeInfo(3));
                        }
                    }, 500);
                    return false;
                }
            });
        }
    }

    /**
     * Static entry point used by the listeners; it only forwards to the private goBackToMenu.
     */
    public static void onMenuClick(EndGame20kFragment screen) {
        screen.goBackToMenu();
    }

    /**
     * Static entry point shared by the back key and the exit button; it forwards to finishGame.
     */
    public static void onExitClick(EndGame20kFragment screen) {
        screen.finishGame();
    }


    private void goBackToMenu() {
        // For appId 1 the AbcActivity branch needs gameType 1. With gameType 2 in any host, only
        // the RulesActivity test is left before the fallback.
        if (appId == 1) {
            if (gameType == 1 && getContext() instanceof AbcActivity) {
                ((AbcActivity) getContext()).closeActivity();
            } else if (getContext() instanceof RulesActivity) {
                ((RulesActivity) getContext()).closeActivity();
            } else {
                // Fallback when the host matches none of the checks; it assumes the context is a
                // FragmentActivity, or the cast throws.
                AppUtils.replaceFragmentAnimated((FragmentActivity) getContext(), this);
            }
        }else{
            // For every appId other than 1, only a wpActivity host is closed directly.
            if (getContext() instanceof wpActivity) {
                ((wpActivity) getContext()).closeActivity();
            } else {
                AppUtils.replaceFragmentAnimated((FragmentActivity) getContext(), this);
            }
        }
    }

    /**
     * Same dispatch as goBackToMenu, but each branch advances the flow instead of closing the
     * host: goToNextGame or advanceGame with -1 and 0L, or openFragment(23, 1) on a wpActivity.
     */
    private void finishGame() {
        if (appId == 1) {
            if (gameType == 1 && getContext() instanceof AbcActivity) {
                ((AbcActivity) getContext()).goToNextGame(-1, 0L);
            } else if (getContext() instanceof RulesActivity) {
                ((RulesActivity) getContext()).advanceGame(-1, 0L);
            } else {
                AppUtils.replaceFragmentAnimated((FragmentActivity) getContext(), this);
            }
        }else {
            if (getContext() instanceof wpActivity) {
                ((wpActivity) getContext()).openFragment(23, 1);
            } else {
                AppUtils.replaceFragmentAnimated((FragmentActivity) getContext(), this);
            }
        }
    }

}
