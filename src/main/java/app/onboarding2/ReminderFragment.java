/*
 * Runs the onboarding step where the user picks a reminder goal from four choices and sees a
 * personalised hint fade in. onViewCreated builds the list and chat bubble, and the first onStart
 * configures the bottom bar and posts the tap hint. Each checked choice stores its value, enables
 * Next and replaces the hint with one naming the day count. On a configuration change the layout
 * is inflated again while the fields keep the choice.
 */
package app.onboarding2;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.language.CheckableItem;
import app.language.ChoiceAdapter;
import app.ui.TextFadeAnimator;

import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.utils.AppUtils;

import resources.R;

import bottombar.BottomBar;
import bottombar.BottomBarCallback;

import java.util.ArrayList;

public class ReminderFragment extends BaseFragment {
    public TextView hintText, daysText;
    public LinearLayout hintContainer;
    /**
     * Built once in setupViews and kept across rebuilds, so the same item objects are reused after
     * rotation.
     */
    public ArrayList dayOptions;
    /**
     * Holds the value passed by the adapter listener; updateSelection maps 5, 7 and 9 to 14, 30
     * and 50 days and anything else to 7.
     */
    public int selectedDays;
    /**
     * daySelected decides whether a rebuild restores the chosen text or replays the tap hint;
     * started limits onStart's setup to the first start.
     */
    public boolean daySelected = false, started = false;

    private void setupViews(View root) {
        hintText = root.findViewById(R.id.infoTV);
        boolean rtl = AppUtils.isRtlLanguage(getActivity(), AppUtils.getLanguageId(getActivity()));
        // Picks the bubble background by direction: the left-side bubble for right-to-left
        // languages, the right-side one otherwise.
        hintText.setBackground(ContextCompat.getDrawable(getActivity(), rtl ? R.drawable.bg_chat_left : R.drawable.bg_chat_right));

        hintContainer = root.findViewById(R.id.infoLayout);
        daysText = root.findViewById(R.id.reminderValueTV);
        RecyclerView dayList = root.findViewById(R.id.daysCountRV);

        // Counts as a tablet only when this integer resource equals 1; tablets in landscape get a
        // two-column grid, everything else a single column.
        boolean isTablet = getResources().getInteger(R.integer.tenthLayoutId) == 1;
        int orientation = AppUtils.getOrientation(getActivity());
        if (isTablet && orientation == Configuration.ORIENTATION_LANDSCAPE) {
            dayList.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        } else {
            dayList.setLayoutManager(new LinearLayoutManager(getActivity()));
        }
        // Only a missing or empty list is filled, so a rebuild keeps the existing items.
        if (dayOptions == null || dayOptions.isEmpty()) {
            dayOptions = new ArrayList();
            // Each item pairs a value (2, 5, 7, 9) with a label built from the matching day count
            // (7, 14, 30, 50) and a caption string.
            dayOptions.add(new CheckableItem(2, getString(R.string.onboarding_reminder_days, "7"), getString(R.string.onboarding_reminder_days_short)));
            dayOptions.add(new CheckableItem(5, getString(R.string.onboarding_reminder_days, "14"), getString(R.string.onboarding_reminder_days_big)));
            dayOptions.add(new CheckableItem(7, getString(R.string.onboarding_reminder_days, "30"), getString(R.string.onboarding_reminder_days_huge)));
            dayOptions.add(new CheckableItem(9, getString(R.string.onboarding_reminder_days, "50"), getString(R.string.onboarding_reminder_days_chad)));
        }

        ChoiceAdapter dayAdapter = new ChoiceAdapter(getActivity(), dayOptions);
        // Forwards every check event to onDaySelected, which ignores unchecks.
        dayAdapter.setListener((checked, position) -> ReminderFragment.this.onDaySelected(checked, position));
        dayList.setAdapter(dayAdapter);
        // After a rebuild with a choice already made, restores the day text and hint at once
        // without the fade.
        if (daySelected) {
            updateSelection(false);
        }
    }

    private void typeHintText(String text) {
        new TextFadeAnimator().fadeInText(hintText, text);
    }

    /**
     * Shows only Next with its start label, passes 20 to navigateTo on Next and calls goBack on
     * Back; applyChanges animates only when asked.
     */
    private void configureToolbar(boolean animated) {
        if (getActivity() != null) {
            AppUtils.applyActivityBarColors(getActivity(), R.color.onboarding_bg_dark, R.color.onboarding_bg_dark);
        }

        if (toolbarController != null) {
            toolbarController.setBackButtonVisibility(BottomBar.Visibility.GONE);
            toolbarController.setTitleVisibility(BottomBar.Visibility.GONE);
            toolbarController.setProgressVisibility(BottomBar.Visibility.GONE);
            toolbarController.setSkipButtonVisibility(BottomBar.Visibility.GONE);
            toolbarController.setNextButtonVisibility(BottomBar.Visibility.VISIBLE);
            toolbarController.setNextTextVisibility(BottomBar.Visibility.VISIBLE);
            toolbarController.setNextButtonText(getString(R.string.onboarding_start));
            toolbarController.setCallback(new BottomBarCallback() {
                @Override
                public void onNextClicked() {
                    ReminderFragment.this.toolbarController.navigateTo(20);
                }

                @Override
                public void onBackClicked() {
                    toolbarController.goBack();
                }
            });
            toolbarController.applyChanges(animated);
        }
    }

    private void notifyActivityReady() {
        // Logs only when the host is a BaseAuthActivity; other hosts are skipped.
        if (getActivity() instanceof BaseAuthActivity) {
            ((BaseAuthActivity) getActivity()).logStreakGoal();
        }
    }

    private void postHintAnimation() {
        if (hintContainer != null && hintText != null) {
            // Posting delays showHint until the container has been laid out, because it reads the
            // container's measured width.
            hintContainer.post(() -> showHint());
        }
    }

    @Override
    public void showContent() {
        slideInView();
        configureToolbar(false);
    }

    /**
     * For example, 30 yields the info string filled with the user's name and "30".
     */
    public final void animateHint(int days) {
        Spanned fullText = AppUtils.toSpanned(getString(R.string.onboarding_reminder_reminde_info, AppUtils.getUserName(getActivity()), String.valueOf(days)));
        if (hintText != null) {
            hintText.setAlpha(0f);
            hintText.setText("");
            // The transparent hint holds the final text split over two lines, so the bubble takes
            // its full size while the visible text is still empty.
            hintText.setHint(AppUtils.splitTextInTwoLines(fullText.toString()));
            hintText.setHintTextColor(Color.TRANSPARENT);
            // Fades the empty bubble in after a start delay; only when that ends does
            // showSpannedHint fade in the real text.
            hintText.animate().alpha(1f).setStartDelay(getResources().getInteger(R.integer.seventhLayoutId))
                    .setDuration(getResources().getInteger(R.integer.sixthLayoutId))
                    .withEndAction(() -> ReminderFragment.this.showSpannedHint(fullText));
        }
    }

    public final void updateSelection(boolean animated) {
        // Example: a value of 7 sets "30"; a value of 2, or 0 before any choice, falls to the
        // default and sets "7".
        switch (selectedDays) {
            case 5:
                daysText.setText("14");
                break;
            case 7:
                daysText.setText("30");
                break;
            case 9:
                daysText.setText("50");
                break;
            default:
                daysText.setText("7");
                break;
        }
        if (toolbarController != null) {
            // Any selection unlocks Next and switches its label from the start text to the
            // reminder button text.
            toolbarController.setNextButtonEnabled(true);
            toolbarController.setNextButtonText(getString(R.string.onboarding_reminder_button));
        }
        if (animated) {
            // Parses the text just set, so the number shown and the number inside the hint match.
            animateHint(Integer.parseInt(daysText.getText().toString()));
        } else if (hintText != null) {
            // Passes the mapped day count shown in daysText into the text. Both uses go through
            // the same string.
            hintText.setText(AppUtils.toSpanned(getString(R.string.onboarding_reminder_reminde_info, AppUtils.getUserName(getActivity()), daysText.getText().toString())));
        }
    }

    public final void showSpannedHint(Spanned text) {
        new TextFadeAnimator().fadeInSplitText(hintText, text);
    }

    public final void onDaySelected(boolean checked, int days) {
        if (checked) {
            daySelected = true;
            selectedDays = days;
            updateSelection(true);
        }
    }

    public final void showHint() {
        hintText.setAlpha(0f);
        hintText.setText("");
        // Wraps the tap hint to the container width less 50 dp, a width known only after layout.
        String wrapped = AppUtils.wrapTextToFit(hintText, hintContainer.getMeasuredWidth() - AppUtils.dpToPixels(50), getString(R.string.onboarding_reminder_tap_info));
        hintText.setHint(wrapped);
        hintText.setHintTextColor(Color.TRANSPARENT);
        // Once the empty bubble has faded in, typeHintText fades in the wrapped text through
        // TextFadeAnimator.
        hintText.animate().alpha(1f).setDuration(getResources().getInteger(R.integer.sixthLayoutId)).withEndAction(() -> ReminderFragment.this.typeHintText(wrapped));
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        try {
            ViewGroup root = (ViewGroup) getView();
            if (root == null || getActivity() == null) return;
            // Clears the old children without a layout pass, then inflates the layout again into
            // the same root so it picks up resources for the new configuration.
            root.removeAllViewsInLayout();
            View updated = onCreateView(getActivity().getLayoutInflater(), root, null);
            if (updated != null) {
                setupViews(updated);
                root.addView(updated);
                // With no choice yet the tap hint is replayed; otherwise setupViews has already
                // restored the chosen text.
                if (!daySelected) {
                    postHintAnimation();
                }
            }
        } catch (NullPointerException ignored) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_onboarding_reminder, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs only on the first start, so coming back from the background neither replays the
        // hint nor logs again.
        if (!started) {
            started = true;
            configureToolbar(true);
            postHintAnimation();
            notifyActivityReady();
            // Next stays disabled until a day has been chosen.
            if (toolbarController != null) toolbarController.setNextButtonEnabled(daySelected);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViews(view);
    }
}
