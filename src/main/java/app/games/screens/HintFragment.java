/*
 * Shows a hint screen whose next button and back key both ask the host activity for the next game.
 * The hint message is read from resources as HTML, laid out invisibly, and only after the
 * container's fade-in ends does typeHint animate the real text into it. Setup happens in
 * onViewCreated and depends on a context being available.
 */
package app.games.screens;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.game.screen.BaseGameFragment;
import app.resources.LayoutResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppUtils;

import app.ui.TextFadeAnimator;

import achievements.AlphaTouchListener;

public class HintFragment extends BaseGameFragment {

    /**
     * Only the release of the back key is consumed, and it moves forward rather than leaving the
     * screen; other keys return false.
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
        return inflater.inflate(ResourceIdsMain.fragmentHint, container, false);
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

        Context context = getContext();
        // Without a context the method stops before wiring the button or showing the hint, leaving
        // the screen without either.
        if (context == null) {
            return;
        }

        View btnHintNext = view.findViewById(ViewIds.hintNextButton);
        TextView txtHintNextLabel = view.findViewById(ViewIds.hintNextLabel);

        txtHintNextLabel.setText(ResourceIds2.hintNextText);

        AlphaTouchListener hintNextListener = new AlphaTouchListener(btnHintNext);
        // The click is routed through the static onNextClicked to advanceToNextStep.
        hintNextListener.setClickListener(view1 -> onNextClicked(HintFragment.this));

        showHint(view);
    }

    /**
     * Hands the whole styled text to TextFadeAnimator, which fades it into the given view in
     * pieces.
     */
    public static void typeHint(TextView GameCotainer, Spanned hint) {
        TextFadeAnimator animator = new TextFadeAnimator();
        animator.fadeInSplitText(GameCotainer, hint);
    }

    private static void onNextClicked(HintFragment fragment) {
        fragment.advanceToNextStep();
    }

    private void advanceToNextStep() {
        // Skips silently when no activity is reachable; otherwise the host must be a wpActivity.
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

    public final void showHint(View root) {
        TextView hintContainer = root.findViewById(ViewIds.hintContainer);
        // Parsed from HTML so the spans reach typeHint intact; only the plain string is used for
        // the invisible placeholder.
        Spanned hintText = AppUtils.fromHtml(getString(ResourceIds2.hintMessage));

        if (hintContainer == null) {
            return;
        }

        // The hint reserves the text's space invisibly before the animated text is typed in.
        hintContainer.setText("");
        hintContainer.setHint(AppUtils.toHintText(hintText.toString()));
        hintContainer.setHintTextColor(Color.TRANSPARENT);
        // The fade length comes from an integer resource, and withEndAction delays typing until
        // the container is fully visible.
        hintContainer.animate()
                .alpha(1)
                .setDuration(getResources().getInteger(LayoutResourceIds.sixthLayoutId))
                .withEndAction(() -> typeHint(hintContainer, hintText));
    }
}
