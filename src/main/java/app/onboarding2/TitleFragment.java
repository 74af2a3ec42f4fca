/*
 * Shows a welcome title in a speech bubble and configures the bottom bar with an icon, a title and
 * an enabled continue button. On the first onStart the title fades in: its hint reserves the
 * two-line layout while staying invisible, then TextFadeAnimator fades in the styled text.
 * showContent sets the text directly instead. Continue picks the next step from the stored
 * language, whether test data is downloading for it, and the chosen level.
 */
package app.onboarding2;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import app.resources.ColorRes;
import app.resources.LayoutResourceIds;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import app.ui.TextFadeAnimator;

import bottombar.BottomBar;
import bottombar.BottomBarCallback;

public class TitleFragment extends BaseFragment {

    public TextView title;
    public View arrow;
    /**
     * Guards the animated first-start setup and the new-user log, so they run once per instance.
     */
    public boolean started = false;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.fragmentTitle, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!started) {
            started = true;
            setupNav(true);
            updateTitleHint();
            notifyActivityShown();
        }
    }

    @Override
    public void showContent() {
        slideInView();
        setupNav(false);
        setTitleText();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
    }

    private void bindViews(View v) {
        title = v.findViewById(ViewIds.titleText);
        arrow = v.findViewById(ViewIds.titleArrow);
        // Must run after title and arrow are looked up, since it uses both.
        updateArrowDirection();
    }

    public final void updateArrowDirection() {
        // A right-to-left language gets the mirrored bubble and an arrow flipped horizontally
        // through scaleX -1.
        boolean right = AppUtils.isRtlLanguage(getActivity(), AppUtils.getLanguageId(getActivity()));
        title.setBackground(ContextCompat.getDrawable(getActivity(), right ? ResourceIds.titleBubbleMirrored : ResourceIds.titleBubble));
        arrow.setScaleX(right ? -1 : 1);
    }

    private void setupNav(boolean animate) {
        if (getActivity() != null) AppUtils.applyActivityBarColors(getActivity(), ColorRes.onboardingBar, ColorRes.onboardingBar);

        if (toolbarController == null) return;

        toolbarController.setTitleVisibility(BottomBar.Visibility.VISIBLE);
        toolbarController.setIconVisibility(BottomBar.Visibility.VISIBLE);
        toolbarController.setIcon(ResourceIds.onboardingIcon);
        toolbarController.setProgressVisibility(BottomBar.Visibility.GONE);
        toolbarController.setProgressTextVisibility(BottomBar.Visibility.GONE);

        toolbarController.setButtonVisibility(BottomBar.Visibility.VISIBLE);
        toolbarController.setButtonTextVisibility(BottomBar.Visibility.VISIBLE);
        toolbarController.setButtonEnabled(true);
        toolbarController.setButtonText(getString(ResourceIds2.continueButton));

        toolbarController.setCallback(new BottomBarCallback() {
            @Override
            public void onNext() {
                // While test data is downloading, a language that has a descriptor, an id other
                // than 10 and 11, and level 1 opens step 16; any other combination opens the next
                // step. When nothing is downloading, step 15 opens.
                if (AppPreferences.isOnboardingTestDataDownloading(
                        getActivity(), AppUtils.getStoredLanguageId(getActivity()))) {
                    int langId = AppUtils.getStoredLanguageId(getContext());
                    if (AppUtils.hasLanguageDescriptor (getContext(), langId) && langId
                            != 10 && langId != 11
                            &&
                            AppPreferences.getOnboardingLanguageLevel(getActivity())
                                    == 1) {
                        toolbarController.openStep(16);
                    } else toolbarController.openNextStep();
                } else {
                    toolbarController.openStep(15);
                }
            }

            @Override
            public void onBack() {
                toolbarController.goBack();
            }
        });
        toolbarController.show(animate);
    }

    public final void setTitleText() {
        if (title != null && getActivity() != null) {
            // Formats the title with the end-game level value and the literal "2", then parses it
            // into styled text.
            String textTitle =
                    getActivity().getString(ResourceIds2.titleFormat, AppUtils.isEndGameLevel(getActivity()), "2");
            title.setText(AppUtils.toSpanned(textTitle));
        }
    }

    public final void updateTitleHint() {
        String rawTitle =
                getString(ResourceIds2.titleFormat, AppUtils.isEndGameLevel(getActivity()), "2");
        Spanned span = AppUtils.toSpanned(rawTitle);
        // The toolbar gets the plain text of the span, without its styling.
        if (toolbarController != null) toolbarController.updateTitle(span.toString(), true);
        if (title != null) {
            // Empty text makes the hint the displayed content, so the view lays out the split
            // two-line text while the transparent hint colour keeps it invisible.
            title.setText("");
            title.setHint(AppUtils.splitTextInTwoLines(span.toString()));
            title.setHintTextColor(Color.TRANSPARENT);

            // Alpha animates to 1 over a duration read from an integer resource; the styled text
            // fades in only when that animation ends.
            title.animate().alpha(1f).setDuration(getResources().getInteger(LayoutResourceIds.sixthLayoutId)).withEndAction(() -> setTitleSpanned(span));
        }
    }

    public final void setTitleSpanned(Spanned span) {
        // A new animator is created on each call and fades the span into title.
        TextFadeAnimator animator = new TextFadeAnimator();
        animator.fadeInSplitText(title, span);
    }

    private void notifyActivityShown() {
        if (getActivity() instanceof BaseAuthActivity) {
            ((BaseAuthActivity) getActivity()).logOnboardingNewUser();
        }
    }
}
