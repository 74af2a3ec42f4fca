/*
 * Shows the end-of-round screen: an animation, a title, a message and a button row are animated
 * in, and any bees passed in the arguments are saved as earnings. The home button and the back key
 * both post the same EditSlot event on the EventBus, and the replay button asks the hosting
 * activity to restart the game. The animations and the saving run only on a fresh start, not when
 * the fragment is recreated from saved state.
 */
package app.endgame2;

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
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import app.animation.FadeAnimator;

import org.greenrobot.eventbus.EventBus;

import com.airbnb.lottie.LottieAnimationView;
import com.norvotix.activities.baseGames.wpActivity;
import com.google.firebase.perf.metrics.Trace;

import tracing.PerformanceTracer;

public class EndGameFragment2 extends WordGameFragment {
    /**
     * Bees earned in the round, read from the "localBees" argument; stays 0 when there are no
     * arguments.
     */
    public int beeCount = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        return inflater.inflate(ResourceIdsMain.act_endgame_favorite, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        ScreenTracker screenTracker = new ScreenTracker();
        // The screen name depends on mode: 2 logs the words end screen and any other value logs
        // the phrases one.
        screenTracker.logScreenView(getActivity(), mode == 2 ? "screen_words_end_game" : "screen_phrases_end_game");

        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {

                    // A back key release posts the same event as the home button and is consumed;
                    // other keys and the key-down event fall through.
                    if (event.getAction() == KeyEvent.ACTION_UP && (keyCode == KeyEvent.KEYCODE_BACK)) {

                        EventBus.getDefault().post(new EditSlot(mode, appId, 1));
                        return true;
                    } else {
                        return false;
                    }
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
        Trace myTrace = PerformanceTracer.startTrace("EndGameFragmentFavorite");
        super.onViewCreated(view, savedInstanceState);

        if (getArguments() != null) {
            beeCount = getArguments().getInt("localBees", 0);
        }

        LottieAnimationView endAnimation = view.findViewById(ViewIds.fragment_endGame_favorite_CwellDone);
        TextView title = view.findViewById(ViewIds.fragment_endgame_favorite_TVtitle);
        TextView message = view.findViewById(ViewIds.fragment_endgame_favorite_TVtext);

        LinearLayout buttons = view.findViewById(ViewIds.fragment_endgame_favorite_Llbuttons);
        View home = view.findViewById(ViewIds.fragment_endGame_favoriteEbBack);
        View replay = view.findViewById(ViewIds.fragment_endGame_favoriteEbRefresh);

        // Checking for a null saved state stops a recreated screen from replaying the animations
        // or saving the same bees a second time.
        if (savedInstanceState == null) {
            // Each view gets the same first timing value and a last value 250L larger than the one
            // before, in the order animation, title, message, buttons.
            new FadeAnimator().animate(endAnimation, 250L, 250L);
            new FadeAnimator().animate(title, 250L, 500L);
            new FadeAnimator().animate(message, 250L, 750L);
            new FadeAnimator().animate(buttons, 250L, 1000L);

            // Only a positive bee count is stored, under the current mode with 0 as the third
            // argument.
            if (beeCount > 0) {
                EarningsStore rewardManager = new EarningsStore();
                rewardManager.saveEarnings(getActivity(), mode, 0, beeCount);
            }
        }

        new AlphaTouchListener(home, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View mView) {
                EventBus.getDefault().post(new EditSlot(mode, appId, 1));

                return false;
            }
        });

        // Replay hands control to the hosting wpActivity; like the home button, its touch callback
        // returns false.
        new AlphaTouchListener(replay, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View mView) {
                ((wpActivity) activityRef.get()).restartGame();

                return false;
            }
        });

        myTrace.stop();
    }
}
