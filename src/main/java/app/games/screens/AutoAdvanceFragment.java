/*
 * Shows a message with the current phrase count, fades it in, and three seconds after the view is
 * created asks the host activity for the next game; releasing the back key does the same sooner.
 * handler and timerRunnable are created in onViewCreated and cleared in onDestroyView, so the
 * pending task lives only as long as the view.
 */
package app.games.screens;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.game.screen.BaseGameFragment;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.norvotix.activities.baseGames.wpActivity;

import app.phrases.PhraseRepository;

public class AutoAdvanceFragment extends BaseGameFragment {

    public Handler handler;
    public Runnable timerRunnable;

    /**
     * Acts only on key release, so one back press advances once instead of on both down and up;
     * every other key returns false and is left to normal handling.
     */
    public final boolean handleKeyEvent(View view, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            advanceToNextStep();
            return true;
        }
        return false;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.fragmentAutoAdvance, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener((view, keyCode, event) -> handleKeyEvent(view, keyCode, event));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView txtWpLanguageLabel = view.findViewById(ViewIds.wpLanguageLabel);
        // The count is passed to the format string as text, e.g. 25 phrases gives the argument
        // "25".
        txtWpLanguageLabel.setText(
                getResources().getString(ResourceIds2.autoAdvanceMessage, String.valueOf(PhraseRepository.getInstance(getContext()).getCount()))
        );

        // A zero-length animation snaps the label to transparent so the 300 ms fade always starts
        // from alpha 0.
        txtWpLanguageLabel.animate().alpha(0).setDuration(0).start();
        txtWpLanguageLabel.animate().alpha(1).setDuration(300).start();

        // Bound to the thread running onViewCreated, the main thread, so the runnable later runs
        // there too.
        handler = new Handler();
        timerRunnable = new Runnable() {
            @Override
            public void run() {
                onTimerExpired(AutoAdvanceFragment.this);
            }
        };
        handler.postDelayed(timerRunnable, 3000);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removing the pending runnable keeps the timer from advancing after the view is gone.
        if (handler != null && timerRunnable != null) {
            handler.removeCallbacks(timerRunnable);
        }
        handler = null;
        timerRunnable = null;
    }

    private static void onTimerExpired(AutoAdvanceFragment fragment) {
        fragment.advanceToNextStep();
    }

    public final void advanceToNextStep() {
        // Does nothing when no activity is held or it has been released; the held activity must be
        // a wpActivity or the cast throws.
        if (activityRef != null && activityRef.get() != null) {
            ((wpActivity) activityRef.get()).onNextGameRequested(
                    appId,
                    gameIndex,
                    null,
                    null,
                    true
            );
        }
    }
}
