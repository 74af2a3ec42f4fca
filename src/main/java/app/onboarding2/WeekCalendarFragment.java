/*
 * Shows an onboarding step with a horizontal strip of the next seven weekday names, with today
 * first and flagged. populateWeek builds the list from AppUtils.getTrueTimeMillis and posts the
 * adapter setup until the strip has a measured width. applyAdapter then splits that width into
 * seven equal cells and freezes the strip. populateWeek runs from onViewCreated and again after a
 * configuration change, when the layout is rebuilt by hand; onStart sets up the bottom bar once
 * and logs the step.
 */
package app.onboarding2;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.language.ItemAdapter;
import app.language.SimpleItem;
import app.resources.ColorRes;
import app.resources.ResourceIdsMain;
import resources.StringIds;
import app.resources.ViewIds;

import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.SpeedyLinearLayoutManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import bottombar.BottomBar;
import bottombar.BottomBarCallback;

public class WeekCalendarFragment extends BaseFragment {

    public boolean started = false;

    private void populateWeek(View root) {
        TextView headline = root.findViewById(ViewIds.weekTitle);
        headline.setText(getString(StringIds.weekTitle, ""));

        RecyclerView strip = root.findViewById(ViewIds.weekDaysList);
        strip.setLayoutManager(new SpeedyLinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false));

        ArrayList<SimpleItem> items = new ArrayList<>();
        Locale locale = AppUtils.getLocale(getActivity());
        // Both the calendar and the display names use the app's locale, so the day names follow
        // the app language.
        Calendar cursor = Calendar.getInstance(locale);
        cursor.setTimeInMillis(AppUtils.getTrueTimeMillis());

        // one entry per day of the coming week, starting with today
        for (int i = 0; i < 7; i++) {
            String name = cursor.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, locale);
            // The flag is true only for i == 0, which is today. Adding one DATE per pass rolls
            // over month and year ends.
            items.add(new SimpleItem(capitalize(name), i == 0));
            cursor.add(Calendar.DATE, 1);
        }

        strip.post(() -> applyAdapter(strip, items));
    }

    /**
     * Uppercases only the first character, using the default locale, and leaves the rest
     * unchanged, so "mon" becomes "Mon". Null and empty strings are returned as they are.
     */
    public final String capitalize(String value) {
        if (value == null || value.isEmpty()) {
            return value;
        }
        return value.substring(0, 1).toUpperCase() + value.substring(1);
    }

    public final void applyAdapter(RecyclerView strip, ArrayList<SimpleItem> items) {
        // Integer division gives each of the seven days the same width and drops any remainder; a
        // 1080px strip gives 154px per day with 2px left over. suppressLayout(true) then stops the
        // strip from laying out or scrolling further.
        int each = strip.getMeasuredWidth() / 7;
        strip.setAdapter(new ItemAdapter(getActivity(), items, each, true));
        strip.suppressLayout(true);
    }

    private void configureSheet(boolean animate) {
        if (getActivity() != null) {
            AppUtils.applyActivityBarColors(getActivity(), ColorRes.onboardingBackground, ColorRes.onboardingBackground);
        }

        if (toolbarController != null) {
            // Icon, header and back are set invisible and the title gone; only the button and
            // progress are shown.
            toolbarController.setIconVisibility(BottomBar.Visibility.INVISIBLE);
            toolbarController.setHeaderVisibility(BottomBar.Visibility.INVISIBLE);
            toolbarController.setTitleVisibility(BottomBar.Visibility.GONE);
            toolbarController.setButtonVisibility(BottomBar.Visibility.VISIBLE);
            toolbarController.setBackVisibility(BottomBar.Visibility.INVISIBLE);
            toolbarController.setProgressVisibility(BottomBar.Visibility.VISIBLE);
            toolbarController.setButtonText(getString(StringIds.weekButton));

            toolbarController.setCallback(new BottomBarCallback() {
                @Override
                public void onNext() {
                    toolbarController.goToStep(19);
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
            ((BaseAuthActivity) getActivity()).logStreakOne();
        }
    }

    @Override
    public void showContent() {
        slideInView();
        configureSheet(false);
        if (toolbarController != null) {
            toolbarController.setButtonEnabled(true);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            ViewGroup wrapper = (ViewGroup) getView();
            if (wrapper == null || getActivity() == null) {
                return;
            }
            wrapper.removeAllViewsInLayout();
            View replacement = onCreateView(getActivity().getLayoutInflater(), wrapper, null);
            if (replacement != null) {
                populateWeek(replacement);
                wrapper.addView(replacement);
            }
        } catch (NullPointerException ignored) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.weekCalendarLayout, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!started) {
            started = true;
            refreshActivity();
            configureSheet(true);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        populateWeek(view);
    }
}
