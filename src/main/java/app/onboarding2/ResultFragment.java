/*
 * Shows a result step whose message appears in a speech bubble. On the first start the message
 * fades in and is then typed out. onViewCreated binds the bubble views and mirrors them for
 * right-to-left languages. onStart configures the shared bottom bar once, posts the text animation
 * and logs the step. showContent instead reapplies the bar without animation and sets the full
 * message at once. revealText and animateTyping use textView without a null check, so they rely on
 * bindViews having run first.
 */
package app.onboarding2;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.resources.ColorRes;
import resources.IntegerIds;
import app.resources.ResourceIds;
import app.resources.ResourceIdsMain;
import resources.StringIds;
import app.resources.ViewIds;

import app.ui.TextFadeAnimator;

import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.utils.AppUtils;

import androidx.core.content.ContextCompat;

import bottombar.BottomBar;
import bottombar.BottomBarCallback;

public class ResultFragment extends BaseFragment {

    public TextView textView;
    public LinearLayout container;
    public View arrowView;
    public boolean started = false;

    /**
     * For a right-to-left language the bubble gets its mirrored background and the arrow is
     * flipped horizontally with a scale of -1; otherwise both keep their normal orientation.
     */
    private void updateArrowDirection() {
        boolean isRtl = AppUtils.isRtlLanguage(getActivity(), AppUtils.getLanguageId(getActivity()));
        textView.setBackground(ContextCompat.getDrawable(getActivity(), isRtl ? ResourceIds.bubbleBackgroundRtl : ResourceIds.bubbleBackground));
        arrowView.setScaleX(isRtl ? -1f : 1f);
    }

    private void bindViews(View root) {
        textView = root.findViewById(ViewIds.bubbleText);
        container = root.findViewById(ViewIds.bubbleContainer);
        arrowView = root.findViewById(ViewIds.bubbleArrow);

        updateArrowDirection();
    }

    private void showTitle() {
        if (textView != null && getActivity() != null) {
            textView.setText(getActivity().getString(StringIds.resultMessage));
        }
    }

    /**
     * Hides the header and title, so the message appears only in the bubble and in the text passed
     * to setMessage. The button is enabled straight away.
     */
    private void configureResultSheet(boolean animate) {
        if (getActivity() != null) {
            AppUtils.applyActivityBarColors(getActivity(), ColorRes.onboardingBackground, ColorRes.onboardingBackground);
        }

        if (toolbarController != null) {
            toolbarController.setBackVisibility(BottomBar.Visibility.VISIBLE);
            toolbarController.setIconVisibility(BottomBar.Visibility.VISIBLE);
            toolbarController.setIcon(ResourceIds.barIcon);
            toolbarController.setHeaderVisibility(BottomBar.Visibility.GONE);
            toolbarController.setTitleVisibility(BottomBar.Visibility.GONE);
            toolbarController.setProgressVisibility(BottomBar.Visibility.VISIBLE);
            toolbarController.setButtonVisibility(BottomBar.Visibility.VISIBLE);
            toolbarController.setButtonEnabled(true);
            toolbarController.setButtonText(getActivity().getString(StringIds.nextButton));

            toolbarController.setCallback(new BottomBarCallback() {
                @Override
                public void onNext() {
                    toolbarController.goToStep(18);
                }

                @Override
                public void onBack() {
                    toolbarController.goBack();
                }
            });

            toolbarController.apply(animate);
        }
    }

    private void refreshActivity() {
        if (getActivity() instanceof BaseAuthActivity) {
            ((BaseAuthActivity) getActivity()).logBuildHabit();
        }
    }

    private void animateText() {
        if (container == null || textView == null || getActivity() == null) {
            return;
        }
        final String source = getActivity().getString(StringIds.resultMessage);
        // Posting to the container defers the reveal until after layout, so revealText reads a
        // measured width rather than zero.
        container.post(() -> revealText(source));
    }

    @Override
    public void showContent() {
        slideInView();
        configureResultSheet(false);
        showTitle();
    }

    public final void revealText(String source) {
        textView.setAlpha(0f);
        textView.setText("");

        // The wrap width is the container's measured width minus 50dp converted to pixels.
        final int maxWidth = container.getMeasuredWidth() - AppUtils.dpToPixels(50.0F);
        source = AppUtils.wrapTextToFit(textView, maxWidth, source);
        if (toolbarController != null) {
            toolbarController.setMessage(source.toString(), false);
        }

        // the hint reserves the final layout while the text is typed in
        textView.setHint(source);
        // A transparent hint colour keeps that reserved text invisible, so only the typed text
        // shows.
        textView.setHintTextColor(Color.TRANSPARENT);

        String finalSource = source;
        // The view fades from alpha 0 to 1 after the configured delay and duration, and only then
        // starts typing the wrapped text. finalSource exists because the lambda needs an
        // effectively final copy of the reassigned source.
        textView.animate()
                .alpha(1f)
                .setStartDelay(getActivity().getResources().getInteger(IntegerIds.fadeStartDelay))
                .setDuration(getActivity().getResources().getInteger(IntegerIds.fadeDuration))
                .withEndAction(() -> animateTyping(finalSource));
    }

    public final void animateTyping(String source) {
        new TextFadeAnimator().start(textView, source);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.resultLayout, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only the first start runs the animated setup and the reveal, so returning to the
        // fragment does not replay the typing.
        if (!started) {
            started = true;
            configureResultSheet(true);
            animateText();
            refreshActivity();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
    }
}
