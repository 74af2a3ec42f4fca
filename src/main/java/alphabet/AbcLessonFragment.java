/*
 * On first display it adds up the percent of each ProgressRecord the activity holds. It saves
 * earnings when any flowers or bees were won and saves progress when there are results; after
 * recreation it only restores the sum from the saved state. onCreateView returns an empty centered
 * column, and onViewCreated fills it with the title, the percentage, the earnings lines and a
 * continue button.
 */
package alphabet;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import achievements.AchievementManager;
import achievements.AlphaTouchListener;
import achievements.ScreenTracker;
import app.alphabet.AbcGameFragment;
import app.progress.EarningsStore;
import app.progress.ProgressSaver;
import model.ProgressRecord;
import resources.StringIds;

import java.util.ArrayList;
import com.norvotix.utils.AppUtils;

/**
 * Closing screen of an alphabet lesson or review (game 117): stores the session's earnings and
 * progress once, shows the share of the lesson done and the flowers and bees earned, and on
 * continue shows the next achievement, if one is due, or the next screen.
 */
public class AbcLessonFragment extends AbcGameFragment {
    public float progress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout page = new LinearLayout(inflater.getContext());
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER);
        return page;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without the host activity nothing is built and the page stays an empty column.
        if (activity == null) return;
        if (savedInstanceState == null) {
            ArrayList results = activity.getGameResults() != null ? activity.getGameResults() : new ArrayList();
            // The results list is untyped, so each entry is cast to ProgressRecord here; records
            // of 0.4 and 0.3 give a progress of 0.7.
            for (Object r : results) progress += ((ProgressRecord) r).getPercent();
            // Saved once, on the first display; a recreated screen only shows the saved value.
            if (activity.getLocalFlowers() > 0 || activity.getLocalBees() > 0) {
                new EarningsStore().saveEarnings(activity, 1, activity.getLocalFlowers(), activity.getLocalBees());
                activity.logEarnVirtualCurrency(activity.getLocalFlowers());
            }
            if (!results.isEmpty()) new ProgressSaver().save(activity, results, progress);
        } else {
            progress = savedInstanceState.getFloat("lessonProgress");
        }
        LinearLayout page = (LinearLayout) view;
        AppUtils.addText(page, getString(StringIds.successfullyCompletedTitle), 26);
        // Capped at 1 for display only: a sum of 1.2 shows 100%, and 0.456 rounds to 46%.
        AppUtils.addText(page, Math.round(Math.min(progress, 1f) * 100) + "%", 40);
        if (activity.getLocalFlowers() > 0) AppUtils.addText(page, "+" + activity.getLocalFlowers() + " \u273F", 20);
        if (activity.getLocalBees() > 0) AppUtils.addText(page, "+" + activity.getLocalBees() + " \uD83D\uDC1D", 20);
        TextView next = AppUtils.addText(page, getString(StringIds.continueButton), 20);
        next.setPadding(48, 64, 48, 24);
        // clickEnabled is cleared on the first accepted tap, so repeated taps cannot open an
        // achievement or the next screen twice; the handler returns false in every case.
        new AlphaTouchListener(next, true).setTouchListener(v -> {
            if (clickEnabled) {
                clickEnabled = false;
                // When getNextAchievement returns null, goToNextGame is called with -1 and a delay
                // of 0.
                AchievementManager.AchievementItem item = new AchievementManager().getNextAchievement(getContext(), 1);
                if (item != null) activity.showAchievement(item);
                else activity.goToNextGame(-1, 0L);
            }
            return false;
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the summed progress, so a recreated screen shows the same percentage without
        // saving again.
        outState.putFloat("lessonProgress", progress);
    }

    @Override
    public void onResume() {
        super.onResume();
        new ScreenTracker().logScreenView(getActivity(), "screen_alphabet_lesson_end");
    }
}
