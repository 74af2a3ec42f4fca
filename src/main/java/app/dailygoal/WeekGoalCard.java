/*
 * Binds a weekly study-time card: a seven-bar graph of minutes per day against the daily goal, the
 * goal and daily-average texts, a comparison with the previous week, and navigation between past
 * weeks. init loads the color and the saved goal, binds the current week, and then wires touch
 * handlers. These handlers call bindWeek with a step, open the stats menu, or show a help article.
 * bindWeek turns weekOffset into a day range, gets per-day durations from buildDayRange, builds
 * the graph items and fills the texts, then calls bindComparison and animateGraphHeight. The
 * context, goal, color and weekOffset fields are shared state that each bind reads.
 */
package app.dailygoal;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentTransaction;

import app.progress.StudyTimeTracker;
import app.resources.AnimRes;
import app.resources.DimenRes;
import app.resources.DrawableIds;
import app.resources.ResourceIds2;
import app.resources.ViewIds;
import com.norvotix.activities.MainActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.ZendeskSupportHelper;
import com.norvotix.widgets.graphGoal.GoalGraphView;
import com.norvotix.widgets.textview.TextViewCustom;
import expandlist.ExpandItem;
import org.greenrobot.eventbus.EventBus;
import menu.MenuFragment;
import app.games.model.GameSettings2;
import app.games.model.RangeInfo;
import achievements.AlphaTouchListener;
import achievements.RemoteConfigReader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class WeekGoalCard {

    private Context context;
    private GameSettings2 goal;

    /**
     * Number of weeks back from the current one; 0 is the current week, and bindWeek never lets it
     * go above 0.
     */
    private int weekOffset = 0;

    /**
     * Used to replace the #000000 placeholder color inside the HTML strings.
     */
    private String colorHex;

    /**
     * Does nothing when context is null. The color and goal must be loaded before the first
     * bindWeek, because it reads both.
     */
    public void init(Context context, View view) {
        this.context = context;
        if (context != null) {
            colorHex = AppUtils.getColorHex(context);
            goal = AppPreferences.loadSettings(context, AppUtils.getStoredLanguageId(context));

            // This layout is shown only to users without a subscription.
            LinearLayout llWeekRange = view.findViewById(ViewIds.free_user_layout);
            if (llWeekRange != null) {
                llWeekRange.setVisibility(AppUtils.isSubscribed(context) ? View.GONE : View.VISIBLE);
            }

            bindWeek(view, 0);

            // Reset returns to the current week, left steps one week back, and right steps one
            // week forward but never past the current week.
            TextView tvReset = view.findViewById(ViewIds.tv_reset);
            AlphaTouchListener alphaTouchListener3 = new AlphaTouchListener(tvReset, true);
            alphaTouchListener3.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View v) {
                    bindWeek(view, 0);
                    return false;
                }
            });

            LinearLayout llLeftNav = view.findViewById(ViewIds.ll_left_nav);
            AlphaTouchListener alphaTouchListener1 = new AlphaTouchListener(llLeftNav, true);
            alphaTouchListener1.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View v) {
                    bindWeek(view, -1);
                    return false;
                }
            });

            LinearLayout llRightNav = view.findViewById(ViewIds.ll_right_nav);
            AlphaTouchListener alphaTouchListener2 = new AlphaTouchListener(llRightNav, true);
            alphaTouchListener2.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View v) {
                    bindWeek(view, 1);
                    return false;
                }
            });

            View vStats = view.findViewById(ViewIds.v_stats);
            AlphaTouchListener alphaTouchListener4 = new AlphaTouchListener(vStats, true);
            alphaTouchListener4.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View v) {
                    launchStatsPage(view);
                    return false;
                }
            });

            // Opens a fixed help article through the support helper, only while a context is set.
            ImageView ivHelp = view.findViewById(ViewIds.iv_help);
            AlphaTouchListener alphaTouchListener5 = new AlphaTouchListener(ivHelp, true);
            alphaTouchListener5.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View v) {
                    if (context != null) {
                        ZendeskSupportHelper helpHelper = new ZendeskSupportHelper(context);
                        helpHelper.showArticle(context, 5913662980753L);
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Sums the duration slot of each entry, converts it to whole minutes and divides by 7 whatever
     * the list size. Example: entries totalling 12,600,000 ms give 210 minutes and an average of
     * 30.
     */
    private int averageDailyMinutes(ArrayList<long[]> data) {
        long totalMs = 0;
        for (long[] dayData : data) totalMs += dayData[1];
        return (int) (totalMs / 1000 / 60) / 7;
    }

    /**
     * Returns one {dayStartMillis, durationMs} pair per day. Subscribed users get tracked
     * durations for start..end; otherwise the range arguments are ignored and seven zero-duration
     * days are returned, so every average is 0 and the comparison row stays hidden.
     */
    private ArrayList<long[]> buildDayRange(long start, long end) {
        if (AppUtils.isSubscribed(context)) {
            StudyTimeTracker tracker = new StudyTimeTracker();
            return tracker.getWeekDurations(context, start, end);
        } else {
            // Without a subscription every day of the current week is shown with no study time
            ArrayList<long[]> result = new ArrayList<>();
            RemoteConfigReader rc = new RemoteConfigReader();
            int startWeek = rc.getStartWeek(context);
            Calendar cal = Calendar.getInstance(AppUtils.getLocale(context));
            cal.setTimeInMillis(AppUtils.getTrueTimeMillis());
            // The first day of the week is set before DAY_OF_WEEK so the calendar moves to the
            // configured start day of the week that contains now.
            cal.setFirstDayOfWeek(startWeek);
            cal.set(Calendar.DAY_OF_WEEK, startWeek);
            for (int i = 0; i < 7; i++) {
                result.add(new long[]{cal.getTimeInMillis(), 0});
                cal.add(Calendar.DAY_OF_MONTH, 1);
            }
            return result;
        }
    }

    /**
     * Longest single-day duration in ms, or 0 for an empty list.
     */
    private long maxDayMillis(ArrayList<long[]> data) {
        long max = 0;
        for (long[] day : data) if (max < day[1]) max = day[1];
        return max;
    }

    /**
     * Requires context to be a MainActivity, since it is cast to reach the fragment manager. Adds
     * the menu fragment over the container, with enter and exit animations mirrored for
     * right-to-left layouts.
     */
    private void launchStatsPage(View view) {
        MenuFragment menuFragment = new MenuFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("session", AppUtils.getTrueTimeMillis());
        bundle.putInt("openFrom", 3);
        bundle.putInt("MenuID", 9);
        bundle.putInt("action", -1);

        menuFragment.setArguments(bundle);
        FragmentTransaction ft = ((MainActivity) context).getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(AppUtils.isRtl(context) ? AnimRes.enter_rtl : AnimRes.enter_ltr,
                AppUtils.isRtl(context) ? AnimRes.exit_rtl : AnimRes.exit_ltr);
        ft.add(ViewIds.fragment_container, menuFragment)
                .commit();

        // When the menu closes, waits 500 ms and then rebinds with -2, so the same week stays
        // shown.
        menuFragment.setCallback(new MenuFragment.MenuCallback() {
            @Override
            public void onMenuClosed() {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The goal may have been changed on the closed page
                        goal = AppPreferences.loadSettings(context, AppUtils.getStoredLanguageId(context));
                        bindWeek(view, -2);
                    }
                }, 500);
            }
        });

        // Posts RangeInfo(6) 200 ms after the transaction is committed.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new RangeInfo(6));
            }
        }, 200);
    }

    /**
     * Only the current week with a positive average gets a comparison; every other case hides the
     * row and returns.
     */
    private void bindComparison(View view, int weekMin, int currentWeekOffset) {
        LinearLayout llTimeText = view.findViewById(ViewIds.ll_time_text);

        if (currentWeekOffset != 0 || weekMin <= 0) {
            llTimeText.setVisibility(View.GONE);
            llTimeText.animate().alpha(0f).setDuration(200).start();
            return;
        }

        Locale locale = AppUtils.getLocale(context);
        RemoteConfigReader rc = new RemoteConfigReader();
        int startWeek = rc.getStartWeek(context);

        Calendar cal = Calendar.getInstance(locale);
        cal.setTimeInMillis(AppUtils.getTrueTimeMillis());
        cal.setFirstDayOfWeek(startWeek);
        cal.set(Calendar.DAY_OF_WEEK, startWeek);

        // The previous range is taken from the current week start, stepping back 7 days and then
        // forward 6.
        int offset = 7;
        cal.add(Calendar.DAY_OF_MONTH, -offset);
        long previousStart = cal.getTimeInMillis();
        cal.add(Calendar.DAY_OF_MONTH, 6);
        long previousEnd = cal.getTimeInMillis();

        ArrayList<long[]> previousData = buildDayRange(previousStart, previousEnd);
        int previousWeekMin = averageDailyMinutes(previousData);

        // A previous week with no minutes has nothing to compare against, so the row is hidden.
        if (previousWeekMin <= 0) {
            llTimeText.setVisibility(View.GONE);
            llTimeText.animate().alpha(0f).setDuration(200).start();
            return;
        }

        llTimeText.setVisibility(View.VISIBLE);
        llTimeText.animate().alpha(1f).setDuration(200).start();

        ImageView ivTimeTxt = view.findViewById(ViewIds.iv_time_txt);
        TextViewCustom tvTimeTxt = view.findViewById(ViewIds.tv_time_txt);
        TextView tvYouAre = view.findViewById(ViewIds.tv_you_are);

        // Difference in percent relative to the larger of both averages
        float largerWeekMin = Math.max(weekMin, previousWeekMin);
        // Example: this week 30 and last week 40 give (40 - 30) / 40 * 100 = 25, shown as 25%
        // less; the int cast drops any fraction.
        int weekDiff = (int) (((largerWeekMin - Math.min(weekMin, previousWeekMin)) / Math.max(weekMin, previousWeekMin)) * 100);

        // Equal averages use the same-as-last-week text, which has no percentage.
        if (previousWeekMin == weekMin)
            tvTimeTxt.setTextHtml(context.getResources().getString(ResourceIds2.goal_same_as_last_week).replace("#000000", colorHex));
        else
            tvTimeTxt.setTextHtml(context.getResources().getString(weekMin > previousWeekMin ? ResourceIds2.goal_more_than_last_week : ResourceIds2.goal_less_than_last_week, weekDiff + "%").replace("#000000", colorHex));

        // Green for a rise, red for a drop and the plain arrow when equal; the extra label is
        // shown only when the averages differ.
        int icon = DrawableIds.ic_arrow;
        if (previousWeekMin < weekMin) {
            icon = DrawableIds.back_goal_green_bold;
            tvYouAre.setVisibility(View.VISIBLE);
        } else if (previousWeekMin > weekMin){
            icon = DrawableIds.back_goal_red_bold;
            tvYouAre.setVisibility(View.VISIBLE);
        } else {
            tvYouAre.setVisibility(View.GONE);
        }
        ivTimeTxt.setImageResource(icon);
    }

    /**
     * Animates the goal line's height to a share of the graph height set by goal minutes over the
     * graph's top value, goalWeekMin. bindWeek never passes a top below the goal, so the ratio
     * stays at most 1 and the line lands between 15% and 95% of the graph. Example: graph 200 px,
     * goal 20 and top 40 give 30 + 160 * 0.5 = 110 px.
     */
    private void animateGraphHeight(View view, int goalWeekMin) {
        if (context != null) {
            // Despite its name, minHeight holds the goal in minutes, not pixels.
            int minHeight = goal.getGameModeLabel(context);
            float maxHeight = context.getResources().getDimensionPixelSize(DimenRes.goal_graph_height);

            RelativeLayout rlAxisGoal = view.findViewById(ViewIds.rl_axis_goal);

            ImageView ivTrophy = view.findViewById(ViewIds.iv_trophy);

            // Starting from the measured height makes each rebind animate from wherever the line
            // currently is.
            int previousMeasuredHeight = rlAxisGoal.getMeasuredHeight();

            ValueAnimator animator = ValueAnimator.ofInt(
               previousMeasuredHeight,
               (int) ((maxHeight * 0.15f) + (maxHeight * 0.8f) * ((float) minHeight / (float) goalWeekMin))
            );
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    int value = (int) valueAnimator.getAnimatedValue();

                    ConstraintLayout.LayoutParams clLayoutParamsBar = (ConstraintLayout.LayoutParams)rlAxisGoal.getLayoutParams();
                    clLayoutParamsBar.height = value;
                    rlAxisGoal.setLayoutParams(clLayoutParamsBar);

                    // Keep the trophy beside the top of the bar, within the graph bounds
                    ConstraintLayout.LayoutParams clLayoutParamsTrophy = (ConstraintLayout.LayoutParams)ivTrophy.getLayoutParams();
                    // The trophy is centered on the bar top but kept between 0.7 of its own height
                    // and the graph top. Example: bar 110, trophy 40, graph 200: min(110 - 20,
                    // 160) = 90, above the 28 floor, so the margin is 90.
                    int maxMargin = (int) maxHeight - ivTrophy.getMeasuredHeight();
                    clLayoutParamsTrophy.bottomMargin = Math.max((int) (ivTrophy.getMeasuredHeight() * 0.7f), Math.min(value - ivTrophy.getMeasuredHeight() / 2, maxMargin));
                    ivTrophy.setLayoutParams(clLayoutParamsTrophy);
                }
            });
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.setDuration(300);
            animator.start();
        }
    }

    /**
     * mod is added to the offset, except for the 0 and -2 cases, and the min keeps it from passing
     * the current week. Example: offset 0 with mod 1 stays 0, and offset -2 with mod 1 becomes -1.
     */
    private void bindWeek(View view, int mod) {

        // 0 resets to the current week, -2 only refreshes the shown week
        if (mod == 0) {
            weekOffset = 0;
        } else if (mod != -2) {
            weekOffset = Math.min(weekOffset + mod, 0);
        }

        Locale locale = AppUtils.getLocale(context);
        RemoteConfigReader rc = new RemoteConfigReader();
        int startWeek = rc.getStartWeek(context);

        Calendar cal = Calendar.getInstance(locale);
        cal.setTimeInMillis(AppUtils.getTrueTimeMillis());
        cal.setFirstDayOfWeek(startWeek);
        cal.set(Calendar.DAY_OF_WEEK, startWeek);

        // Moves to the start of the chosen past week.
        if (weekOffset < 0)
            cal.add(Calendar.DAY_OF_MONTH, weekOffset * 7);

        long startTime = cal.getTimeInMillis();

        cal.add(Calendar.DAY_OF_MONTH, 6);

        long endTime = cal.getTimeInMillis();
        // Rewinds to the first day, so the loop below can step one day per entry.
        cal.add(Calendar.DAY_OF_MONTH, -6);

        // Converts the goal minutes to ms.
        long goalTimeMs = goal.getGameModeLabel(context) * 60000L;
        ArrayList<ExpandItem> items = new ArrayList<>();

        ArrayList<long[]> data = buildDayRange(startTime, endTime);
        // The graph top is at least the goal, so the goal line always fits. Example: a 30-minute
        // goal and a 45-minute longest day give a 45-minute top, and a 15-minute day gets height
        // 0.33.
        long maxDayTime = Math.max(goalTimeMs, maxDayMillis(data));
        int maxDayTimeInMin = (int) maxDayTime / 1000 / 60;

        int weekMin = averageDailyMinutes(data);
        Calendar calNow = Calendar.getInstance(locale);
        calNow.setTimeInMillis(AppUtils.getTrueTimeMillis());

        int todayTimeInMin = 0;
        // Relies on one entry per day, in order, matching the calendar that advances at the end of
        // each pass.
        for (long[] dayData : data) {

            // Today is found by matching year, month and day; for a past week no entry matches and
            // today's minutes stay 0.
            boolean currentDay = calNow.get(Calendar.YEAR) == cal.get(Calendar.YEAR) &&
                    calNow.get(Calendar.MONTH) == cal.get(Calendar.MONTH) &&
                    calNow.get(Calendar.DAY_OF_MONTH) == cal.get(Calendar.DAY_OF_MONTH);

            if (currentDay) {
                todayTimeInMin = (int) (dayData[1] / 1000 / 60);
            }

            String dayKey = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, locale);
            float height = dayData[1] / (float) maxDayTime;
            // A day counts as enough when it reaches the goal exactly or goes beyond it.
            boolean enough = dayData[1] >= goalTimeMs;
            items.add(new ExpandItem(height, dayKey, (int) (dayData[1] / 1000 / 60), enough, currentDay));

            cal.add(Calendar.DAY_OF_MONTH, 1);
        }

        GoalGraphView goalGraphView = view.findViewById(ViewIds.goal_graph_view);
        goalGraphView.setItems(items);

        TextView tvGoalMax = view.findViewById(ViewIds.tv_goal_max);
        TextView tvGoalMin = view.findViewById(ViewIds.tv_goal_min);

        // In this method the local refers to the right navigation arrow, not the free-user layout
        // used in init.
        LinearLayout llWeekRange = view.findViewById(ViewIds.ll_right_nav);
        TextViewCustom tvWeekRange = view.findViewById(ViewIds.tv_week_range);
        TextView tvReset = view.findViewById(ViewIds.tv_reset);
        TextViewCustom tvGoal = view.findViewById(ViewIds.tv_goal);
        TextView tvGoalAverage = view.findViewById(ViewIds.tv_goal_average);

        // The axis labels run from 0 up to the graph top, in minutes.
        tvGoalMax.setText(context.getResources().getString(ResourceIds2.goal_minutes_format, String.valueOf(maxDayTimeInMin)));
        tvGoalMin.setText(context.getResources().getString(ResourceIds2.goal_minutes_format, "0"));

        tvGoal.setTextHtml(context.getResources().getString(ResourceIds2.goal_daily_minutes, String.valueOf(goalTimeMs / 1000 / 60)).replace("#000000", colorHex));
        tvGoalAverage.setText(context.getResources().getString(ResourceIds2.goal_average_minutes, String.valueOf(weekMin)).replace("#000000", colorHex));

        tvReset.animate().alpha(1f).setDuration(200).start();

        bindComparison(view, weekMin, weekOffset);

        // The current week shows today's minutes and hides reset and the forward arrow; INVISIBLE
        // keeps the arrow's layout space. Past weeks show the date range taken from the first and
        // last entries.
        if (weekOffset == 0) {
            tvWeekRange.setTextHtml(context.getResources().getString(ResourceIds2.goal_today_minutes, String.valueOf(todayTimeInMin)).replace("#000000", colorHex));

            tvReset.setVisibility(View.GONE);
            tvReset.animate().alpha(0f).setDuration(200).start();

            llWeekRange.setVisibility(View.INVISIBLE);
            llWeekRange.animate().alpha(0f).setDuration(200).start();
        } else {
            tvWeekRange.setText(new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(new Date(data.get(0)[0]))
                    + " - " + new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(new Date(data.get(data.size() - 1)[0])).replace("#000000", colorHex));

            tvReset.setVisibility(View.VISIBLE);
            tvReset.animate().alpha(1f).setDuration(200).start();

            llWeekRange.setVisibility(View.VISIBLE);
            llWeekRange.animate().alpha(1f).setDuration(200).start();
        }

        // Runs last, once the graph items and texts are set.
        animateGraphHeight(view, maxDayTimeInMin);
    }
}
