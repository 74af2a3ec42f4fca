/*
 * Shows an intro message that fades in over 300 ms and then waits: tapping the next button or
 * releasing the back key asks the host activity for the next game, passing the same arguments as
 * the other game screens.
 */
package app.games.screens;

import android.os.Bundle;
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

import achievements.AlphaTouchListener;

public class IntroFragment extends BaseGameFragment {

    /**
     * Back is consumed on release and treated as next instead of leaving the screen; other keys
     * return false.
     */
    private boolean handleKeyEvent(View view, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            advanceToNextStep();
            return true;
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.fragmentIntro, container, false);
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
        View btnIntroNext = view.findViewById(ViewIds.nextButton);

        txtWpLanguageLabel.setText(getResources().getString(ResourceIds2.introMessage));

        // A zero-length animation sets alpha to 0 so the following fade always runs from
        // transparent to opaque.
        txtWpLanguageLabel.animate().alpha(0).setDuration(0).start();
        txtWpLanguageLabel.animate().alpha(1).setDuration(300).start();

        AlphaTouchListener introNextListener = new AlphaTouchListener(btnIntroNext);
        // The click is routed through the static onNextClicked to advanceToNextStep.
        introNextListener.setClickListener(view1 -> onNextClicked(IntroFragment.this));
    }

    private static void onNextClicked(IntroFragment fragment) {
        fragment.advanceToNextStep();
    }

    private void advanceToNextStep() {
        // Does nothing when no activity is held; the host must be a wpActivity or the cast throws.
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
