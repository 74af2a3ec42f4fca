/*
 * Shows a question as a hint bubble that is typed in after the view is laid out, with yes and no
 * buttons that each store an onboarding preference and open step 28. bindViews wires the buttons
 * and mirrors the bubble for right-to-left languages. The first onStart configures a fully hidden
 * bottom bar, schedules the typing through container.post and notifies the host. startTyping needs
 * the container's measured width, which is why it runs only from that posted runnable.
 */
package app.onboarding2;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import achievements.AlphaTouchListener;

import bottombar.BottomBar;
import bottombar.BottomBarCallback;

import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import androidx.core.content.ContextCompat;

import app.resources.ColorRes;
import app.resources.LayoutResourceIds;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import app.ui.TextFadeAnimator;

public class TypingHintFragment extends BaseFragment {
    public TextView label;
    public View arrow;
    public LinearLayout container;
    /**
     * Limits the bar setup, the typing and the host call to the first start.
     */
    public boolean started;

    public TypingHintFragment() {
        started = false;
    }

    private void updateArrow() {
        boolean flipArrow = AppUtils.isRtlLanguage(getActivity(), AppUtils.getLanguageId(getActivity()));
        label.setBackground(ContextCompat.getDrawable(getActivity(),
                flipArrow ? ResourceIds.arrowFlipped : ResourceIds.arrowNormal));
        // scaleX -1 mirrors the arrow when the language is right-to-left.
        arrow.setScaleX(flipArrow ? -1f : 1f);
    }

    private void bindViews(View view) {
        label = view.findViewById(ViewIds.hintText);
        container = view.findViewById(ViewIds.container);
        arrow = view.findViewById(ViewIds.hintArrow);
        updateArrow();
        View noButton = view.findViewById(ViewIds.noButton);
        new AlphaTouchListener(noButton, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View v) {
                // Stores false for the skip-register preference; the yes button stores true, and
                // both then open the same step 28.
                AppPreferences.setOnboardingSkipRegister(getActivity(), false);
                if (toolbarController != null) {
                    toolbarController.openStep(28);
                }
                return false;
            }
        });
        View yesButton = view.findViewById(ViewIds.yesButton);
        new AlphaTouchListener(yesButton, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View v) {
                AppPreferences.setOnboardingSkipRegister(getActivity(), true);
                if (toolbarController != null) {
                    toolbarController.openStep(28);
                }
                return false;
            }
        });
    }

    private void startTyping() {
        label.setAlpha(0f);
        label.setText("");
        // Wraps the string to the container's measured width minus the pixel value that dpToPixels
        // returns for 50 dp.
        String wrapped = AppUtils.wrapTextToFit(
                label,
                container.getMeasuredWidth() - AppUtils.dpToPixels(50f),
                getString(ResourceIds2.typingHint)
        );
        if (toolbarController != null) {
            // The spoken text is passed with false here, where HintFragment passes true.
            toolbarController.setSpokenText(wrapped.toString(), false);
        }
        // The invisible hint reserves the final size before the text is typed in
        label.setHint(wrapped);
        label.setHintTextColor(Color.TRANSPARENT);
        // After the fade, the same wrapped string is typed in, so the typed line breaks match the
        // space the hint reserved.
        label.animate()
                .alpha(1f)
                .setDuration(getResources().getInteger(LayoutResourceIds.fadeDuration))
                .withEndAction(() -> typeText(wrapped));
    }

    private void typeText(String text) {
        TextFadeAnimator animator = new TextFadeAnimator();
        animator.fadeInText(label, text);
    }

    private void configureBottomBar(boolean animate) {
        if (getActivity() != null) {
            AppUtils.applyActivityBarColors(getActivity(), ColorRes.barColor, ColorRes.barColor);
        }

        if (toolbarController == null) {
            return;
        }

        toolbarController.setHeaderVisibility(BottomBar.Visibility.GONE);
        toolbarController.setIconVisibility(BottomBar.Visibility.GONE);
        toolbarController.setTitleVisibility(BottomBar.Visibility.GONE);
        toolbarController.setTitleBarVisibility(BottomBar.Visibility.GONE);
        toolbarController.setActionBarVisibility(BottomBar.Visibility.GONE);
        toolbarController.setActionButtonVisibility(BottomBar.Visibility.GONE);
        // Every bar part is hidden, so only onBack can be reached.
        toolbarController.setCallback(new BottomBarCallback() {
            @Override
            public void onAction() {
            }

            @Override
            public void onBack() {
                toolbarController.goBack();
            }
        });
        toolbarController.show(animate);
    }

    private void showHostOverlay() {
        if (getActivity() instanceof BaseAuthActivity) {
            ((BaseAuthActivity) getActivity()).logCreateAccountScreen();
        }
    }

    // Waits for layout so the container width is known before wrapping the text
    private void scheduleTyping() {
        // Skipped if the views were never bound.
        if (container == null || label == null) {
            return;
        }

        container.post(() -> startTyping());
    }

    @Override
    public void showContent() {
        slideInView();
        // Re-applies the bar only; the typing is not replayed.
        configureBottomBar(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.typingHintLayout, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (started) {
            return;
        }

        started = true;
        configureBottomBar(true);
        scheduleTyping();
        showHostOverlay();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
    }

}
