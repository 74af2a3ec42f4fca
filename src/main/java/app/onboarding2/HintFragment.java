/*
 * Shows an onboarding hint bubble whose text fades in and is then typed, and sets up the shared
 * bottom bar with a next action that branches between two steps. The first onStart of an instance
 * configures the bar with animation, runs animateLabelIn and notifies the host. showContent later
 * re-applies the bar and refreshText. updateArrow mirrors the bubble for right-to-left languages
 * and runs both when views are bound and on every refresh.
 */
package app.onboarding2;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import achievements.LanguageGroups;

import bottombar.BottomBar;
import bottombar.BottomBarCallback;

import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.utils.AppUtils;

import androidx.core.content.ContextCompat;

import app.endgame.InAppNotifier;

import app.progress.CourseRepository;

import app.resources.ColorRes;
import app.resources.LayoutResourceIds;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import app.ui.TextFadeAnimator;

public class HintFragment extends BaseFragment {
    public TextView label;
    public View arrow;
    /**
     * Limits onStart's setup and intro animation to the first start.
     */
    public boolean started;

    public HintFragment() {
        started = false;
    }

    private void updateArrow() {
        // The language id is read again on each call, so a refresh picks up a changed language.
        boolean flipArrow = AppUtils.isRtlLanguage(getActivity(), AppUtils.getLanguageId(getActivity()));
        label.setBackground(ContextCompat.getDrawable(getActivity(),
                flipArrow ? ResourceIds.arrowFlipped : ResourceIds.arrowNormal));
        // scaleX -1 mirrors the arrow horizontally to match the flipped background.
        arrow.setScaleX(flipArrow ? -1f : 1f);
    }

    private void bindViews(View view) {
        label = view.findViewById(ViewIds.hintText);
        arrow = view.findViewById(ViewIds.hintArrow);
        // Must run after the lookups above, since it uses both label and arrow.
        updateArrow();
    }

    private void typeText(Spanned spanned) {
        TextFadeAnimator animator = new TextFadeAnimator();
        animator.fadeInSpanned(label, spanned);
    }

    /**
     * Unlike animateLabelIn, this sets the styled text directly, with no fade or typing.
     */
    private void refreshText() {
        // label is null until onViewCreated has bound it, and the refresh is skipped then.
        if (label != null) {
            updateArrow();
            Spanned spanned = AppUtils.toSpanned(getString(
                    ResourceIds2.hintWithCount,
                    AppUtils.getHintColor(getActivity()),
                    "5"
            ));
            label.setText(spanned);
        }
    }

    private void configureBottomBar(boolean animate) {
        if (getActivity() != null) {
            AppUtils.applyActivityBarColors(getActivity(), ColorRes.barColor, ColorRes.barColor);
        }

        if (toolbarController == null) {
            return;
        }

        // Unlike the other steps, this one shows the header and the toolbar icon.
        toolbarController.setHeaderVisibility(BottomBar.Visibility.VISIBLE);
        toolbarController.setIconVisibility(BottomBar.Visibility.VISIBLE);
        toolbarController.setIcon(ResourceIds.toolbarIcon);
        toolbarController.setTitleVisibility(BottomBar.Visibility.GONE);
        toolbarController.setTitleBarVisibility(BottomBar.Visibility.GONE);
        toolbarController.setActionBarVisibility(BottomBar.Visibility.VISIBLE);
        toolbarController.setActionButtonVisibility(BottomBar.Visibility.VISIBLE);
        toolbarController.setActionEnabled(true);
        toolbarController.setActionText(getString(ResourceIds2.nextLabel));
        toolbarController.setCallback(new BottomBarCallback() {
            @Override
            public void onAction() {
                // With the flag on and the language ungrouped, the default course is stored and
                // step 3 opens directly, the same sequence as ScrollableListFragment.onItemChosen;
                // otherwise step 2 opens.
                if (AppUtils.isFlagEnabled(getActivity()) && new LanguageGroups().isLanguageUngrouped(getActivity())) {
                    CourseRepository repo = new CourseRepository(getActivity());
                    repo.replaceCourses(AppUtils.getDefaultCourse(getActivity()));
                    AppUtils.refreshCourseState(getActivity());
                    new InAppNotifier().checkUnusedReminder(getActivity());
                    toolbarController.openStep(3);
                } else {
                    toolbarController.openStep(2);
                }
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
            ((BaseAuthActivity) getActivity()).logQuickQuestions();
        }
    }

    private void animateLabelIn() {
        // Both copies format the same string with the count "5"; the white one only sizes the
        // label through its hint, and the styled one is spoken and typed.
        final Spanned whiteCopy = AppUtils.toSpanned(getString(
                ResourceIds2.hintWithCount,
                "#FFFFFFFF",
                "5"
        ));
        final Spanned styledCopy = AppUtils.toSpanned(getString(
                ResourceIds2.hintWithCount,
                AppUtils.getHintColor(getActivity()),
                "5"
        ));

        if (toolbarController != null) {
            // Spoken text is the plain string form, so colour spans are dropped.
            toolbarController.setSpokenText(styledCopy.toString(), true);
        }

        // The spoken text is set even when the label is not bound yet.
        if (label == null) {
            return;
        }

        // The invisible hint reserves the final size before the text is typed in
        label.setAlpha(0f);
        label.setText("");
        label.setHint(whiteCopy);
        label.setHintTextColor(Color.TRANSPARENT);
        // The fade waits the resource start delay and runs for the resource duration, and only
        // then is the styled copy typed in.
        label.animate()
                .alpha(1f)
                .setStartDelay(getResources().getInteger(LayoutResourceIds.fadeDelay))
                .setDuration(getResources().getInteger(LayoutResourceIds.fadeDuration))
                .withEndAction(() -> typeText(styledCopy));
    }

    @Override
    public void showContent() {
        slideInView();
        configureBottomBar(false);
        // Replaces any typed text with the final styled text in one step.
        refreshText();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.hintLayout, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (started) {
            return;
        }

        started = true;
        configureBottomBar(true);
        animateLabelIn();
        showHostOverlay();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
    }

}
