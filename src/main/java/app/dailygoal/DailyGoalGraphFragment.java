/*
 * Shows four expandable achievement grids on one scrolling screen, each first collapsed to a
 * single row around the user's current goal. onViewCreated hides the four headers, then
 * setupGoalLayout waits for the first layout pass to measure item width and expanded height before
 * a background thread loads, marks and pads each list in turn. Each populate method then hops to
 * the UI thread, finds the current item's index in the padded list and hands it to a reveal
 * method, which fades the header in and lets configurePanel wire the expand toggle. spanCount, the
 * measured sizes and the four lists are fields shared by all these steps, so they must be set
 * before the thread starts and are reused after rotation.
 */
package app.dailygoal;

import achievements.AchievementManager;
import achievements.AlphaTouchListener;
import achievements.ScreenTracker;

import android.animation.ValueAnimator;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dashboard2.ThumbnailAdapter;
import app.dialog.PromoDialog;
import app.games.model.RangeInfo;
import app.resources.DimenRes;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import org.greenrobot.eventbus.EventBus;

import com.norvotix.utils.AppUtils;
import com.google.firebase.perf.metrics.Trace;

import tracing.PerformanceTracer;

import java.util.ArrayList;

public class DailyGoalGraphFragment extends Fragment {

    /**
     * Created in onViewCreated before setupGoalLayout; the populate methods load each list from it
     * once.
     */
    public AchievementManager goalRepository;
    public NestedScrollView scrollView;
    public View rootView;
    /**
     * Last promo dialog opened from a grid tap, kept so a rotation can call its relaunch callback.
     */
    public PromoDialog controller;

    /**
     * Width of the yearly container minus 32dp, measured on first layout; divided by spanCount to
     * size each thumbnail.
     */
    public int itemWidth = 0;
    /**
     * Height of a collapsed panel: the yearly grid's measured one-row height plus 16dp top and
     * bottom. Measured once in revealYearlyPanel and shared by all four panels.
     */
    public int collapsedHeight = 0;
    /**
     * Height a panel grows to when expanded, measured in setupGoalLayout from the root height;
     * stays 0 until that first layout pass.
     */
    public int expandedHeight = 0;
    /**
     * Orientation last applied; onConfigurationChanged compares against it so other configuration
     * changes cause no relayout.
     */
    public int orientation;
    /**
     * Read from the "openFromEndGame" argument; when true the RangeInfo events on open, reveal and
     * close are not posted.
     */
    public boolean openFromEndGame = false;

    /**
     * Grid columns: 3 in portrait, 5 otherwise. Drives padding, the collapsed window size and the
     * layout manager, so it must be set before any list is padded.
     */
    public int spanCount = 3;

    /**
     * Loaded once each on the worker thread, then padded in place with empty items, so indices
     * shift with every layout pass.
     */
    public ArrayList<AchievementManager.AchievementItem> yearlyGoals;
    public ArrayList<AchievementManager.AchievementItem> dailyGoals;
    public ArrayList<AchievementManager.AchievementItem> weeklyGoals;
    public ArrayList<AchievementManager.AchievementItem> monthlyGoals;

    /**
     * Id, not index, of each list's current goal; -1 until first looked up, so a later relayout
     * keeps the first choice.
     */
    public int selectedYearlyId=-1;
    public int selectedDailyId=-1;
    public int selectedWeeklyId=-1;
    public int selectedMonthlyId=-1;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.fragmentDailyGoalGraph, container, false);
    }

    /**
     * Makes the root view focusable in touch mode and takes focus so its key listener receives the
     * back key; back is acted on at key-up only and consumed, while every other key falls through
     * with false.
     */
    @Override
    public void onResume() {
        super.onResume();
        new ScreenTracker().logScreenView(getActivity(), "screen_achievement_screen");
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();

            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        closeScreen();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The trace covers only the synchronous setup here; list loading runs later on another
        // thread and is outside it.
        Trace trace = PerformanceTracer.startTrace("DailyGoalGraphFragment");
        super.onViewCreated(view, savedInstanceState);

        rootView = view;
        scrollView = view.findViewById(ViewIds.scrollView);
        orientation = getResources().getConfiguration().orientation;
        spanCount = orientation == Configuration.ORIENTATION_PORTRAIT ? 3 : 5;

        if (getArguments() != null) {
            openFromEndGame = getArguments().getBoolean("openFromEndGame", false);
        }

        View btnClose = view.findViewById(ViewIds.closeButton);
        new AlphaTouchListener(btnClose, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View v) {
                closeScreen();
                return false;
            }
        });

        // Headers start invisible and are faded in by the reveal methods only once their list is
        // ready.
        View dailyGoalHeader = view.findViewById(ViewIds.yearlyHeader);
        View streakHeader = view.findViewById(ViewIds.dailyHeader);
        View dailyStreakHeader = view.findViewById(ViewIds.weeklyHeader);
        View monthlyHeader = view.findViewById(ViewIds.monthlyHeader);
        dailyGoalHeader.animate().alpha(0f).setDuration(0).start();
        streakHeader.animate().alpha(0f).setDuration(0).start();
        dailyStreakHeader.animate().alpha(0f).setDuration(0).start();
        monthlyHeader.animate().alpha(0f).setDuration(0).start();

        // Must exist before setupGoalLayout, whose worker thread reads it.
        goalRepository = new AchievementManager();
        setupGoalLayout(rootView);

        // Posted on open unless launched from the end-game flow; revealYearlyPanel posts the same
        // event again after its grid's first layout.
        if (!openFromEndGame) EventBus.getDefault().post(new RangeInfo(6));

        trace.stop();
    }

    /**
     * Shared by the close button and the back key; posts RangeInfo(7) under the same
     * openFromEndGame rule as the open event.
     */
    private void closeScreen() {
        AppUtils.replaceFragmentAnimated(getActivity(), this);
        if (!openFromEndGame) EventBus.getDefault().post(new RangeInfo(7));
    }

    /**
     * Defers to the first global layout of the yearly grid because measured sizes are 0 before
     * then; the listener removes itself, so each call (first view, each rotation) runs exactly one
     * loading pass.
     */
    public final void setupGoalLayout(View root) {
        RecyclerView recyclerView = root.findViewById(ViewIds.yearlyGrid);
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // For example a 1080px container at 3px per dp gives 1080 - 96 = 984, so each
                // portrait thumbnail gets 328px.
                itemWidth = root.findViewById(ViewIds.yearlyContainer).getMeasuredWidth() - AppUtils.dpToPixels(32.0f);
                // Root height minus the top bar, spanCount rows of goalRowHeight and the yearly
                // button: for example 2000 - (200 + 150*3 + 100) = 1250px.
                expandedHeight = root.getMeasuredHeight()
                        - (root.findViewById(ViewIds.topBar).getMeasuredHeight()
                        + getResources().getDimensionPixelSize(DimenRes.goalRowHeight) * spanCount
                        + root.findViewById(ViewIds.yearlyButton).getMeasuredHeight());

                // The four lists are loaded and padded off the UI thread one after another; each
                // populate posts its own UI work, so panels appear in yearly, daily, weekly,
                // monthly order.
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        populateYearlyGoals(root);
                        populateDailyGoals(root);
                        populateWeeklyGoals(root);
                        populateMonthlyGoals(root);
                    }
                };
                thread.start();
            }
        });
    }



    /**
     * Returns null when detached, which configurePanel's toggle tolerates by skipping the item
     * update. Thumbnails get itemWidth / spanCount pixels each, so itemWidth must already be
     * measured.
     */
    public final ThumbnailAdapter setupGoalGrid(RecyclerView recyclerView, ArrayList<AchievementManager.AchievementItem> items) {
        if (getContext() != null) {
            final ThumbnailAdapter thumbnailAdapter = new ThumbnailAdapter(getContext(), items, itemWidth / spanCount);
            recyclerView.setAdapter(thumbnailAdapter);
            recyclerView.setLayoutManager(new GridLayoutManager(getContext(), spanCount));

            thumbnailAdapter.setOnItemClickListener(new ThumbnailAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(AchievementManager.AchievementItem item) {
                    // Stored in controller so onConfigurationChanged can reach the open dialog.
                    controller = new PromoDialog();
                    controller.showPromo(getContext(), getChildFragmentManager(), item);
                }
            });


            return thumbnailAdapter;
        }

        return null;
    }

    /**
     * Only a real orientation change does work: spanCount is recomputed and setupGoalLayout
     * reruns, re-measuring and repadding the already-loaded lists for the new column count. A
     * promo dialog opened earlier is then handled through its relaunch callback.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (getContext() != null && newConfig.orientation != orientation) {
            orientation = newConfig.orientation;
            spanCount = orientation == Configuration.ORIENTATION_PORTRAIT ? 3 : 5;
            setupGoalLayout(rootView);

            if (controller != null) {
                controller.createRelaunchCallback().onDismiss();
            }
        }
    }

    /**
     * Moves the outer scroll view from its current offset to newY over 200ms with ease-in-out;
     * does nothing before scrollView is found.
     */
    private void animateScrollTo(int newY) {
        if (scrollView != null) {
            int scrollY = scrollView.getScrollY();
            ValueAnimator scrollAnimator = ValueAnimator.ofInt(scrollY, newY);
            scrollAnimator.setDuration(200);
            scrollAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            scrollAnimator.addUpdateListener(animation -> {
                onScrollAnimationUpdate(scrollAnimator);
            });
            scrollAnimator.start();
        }
    }

    /**
     * Called each animation frame; the value is an Integer because the animator was built with
     * ofInt.
     */
    public final void onScrollAnimationUpdate(ValueAnimator animation) {
        int value = (int) animation.getAnimatedValue();
        scrollView.scrollTo(0, value);
    }

    /**
     * For example index 7 with 3 columns is column 1, row 2.
     */
    public final int columnOf(int index) {
        return index % spanCount;
    }

    public final int rowOf(int index) {
        return index / spanCount;
    }

    /**
     * Marks every item whose id is at most the given id as claimed, then prepends empty items so
     * the current goal lands in a fixed column and configurePanel's one-row window shows it with
     * neighbours. Runs on the worker thread and mutates the shared list in place.
     */
    public final void padGoalList(ArrayList<AchievementManager.AchievementItem> items, int id) {
        // Drop placeholders from an earlier pass before padding again
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i).type == 0) {
                items.remove(i);
            }
        }

        // Index of the last item whose id equals id; stays 0 if none matches.
        int correctIndex=0;
        for (int i = 0; i < items.size(); i++) {
            items.get(i).isClaimed = items.get(i).id <= id;
            if (id == items.get(i).id ) correctIndex=i;
        }

        int column = columnOf(correctIndex);
        final boolean isCurrentAchievementLast = correctIndex == items.size() - 1;

        new StringBuilder().append(items.get(0).type).append(" ").append(correctIndex).append(" ").append(column)
                .append(" ").append(spanCount);

        // Insert empty items at the front to shift the current item's grid column
        if (spanCount == 3) {
            if (correctIndex > 1) {
                if (column == 0) {
                    items.add(0, new AchievementManager.AchievementItem());
                    if (isCurrentAchievementLast)
                        items.add(0, new AchievementManager.AchievementItem());
                }
                if (column == 1 && isCurrentAchievementLast)
                    items.add(0, new AchievementManager.AchievementItem());
                if (column == 2 && !isCurrentAchievementLast) {
                    items.add(0, new AchievementManager.AchievementItem());
                    items.add(0, new AchievementManager.AchievementItem());
                }
            }
        } else {
            // With 5 columns a non-last item moves to column 3 and the last one to column 4,
            // unless it already sits in column 3: index 6 (column 1) gets 2 fillers, becoming
            // index 8, column 3. Only indices above 3 are shifted.
            if (correctIndex > 3) {
                if (column == 0) {
                    items.add(0, new AchievementManager.AchievementItem());
                    items.add(0, new AchievementManager.AchievementItem());
                    items.add(0, new AchievementManager.AchievementItem());
                    if (isCurrentAchievementLast) {
                        items.add(0, new AchievementManager.AchievementItem());
                    }
                }

                if (column == 1) {
                    items.add(0, new AchievementManager.AchievementItem());
                    items.add(0, new AchievementManager.AchievementItem());
                    if (isCurrentAchievementLast) {
                        items.add(0, new AchievementManager.AchievementItem());
                    }
                }

                if (column == 2) {
                    items.add(0, new AchievementManager.AchievementItem());
                    if (isCurrentAchievementLast) {
                        items.add(0, new AchievementManager.AchievementItem());
                    }
                }
                if (column == 4 && !isCurrentAchievementLast) {
                    items.add(0, new AchievementManager.AchievementItem());
                    items.add(0, new AchievementManager.AchievementItem());
                    items.add(0, new AchievementManager.AchievementItem());
                    items.add(0, new AchievementManager.AchievementItem());
                }
            }
        }
    }

    /**
     * id is an index into the padded list, not an achievement id. Collapsed, the grid shows one
     * row of spanCount items from the row holding id; the toggle swaps the adapter between that
     * window and the full list.
     */
    public final void configurePanel(final View header, View btn, final View icon, final ConstraintLayout dailyGoalContainer, final RecyclerView streakGrid, final ArrayList<AchievementManager.AchievementItem> items, final int id) {
        if (getContext() != null) {
            final int row = rowOf(id);
            final boolean isCurrentLast = id == items.size() - 1;
            // Padding puts a non-last item in column 1 (portrait) or 3, so subtracting 1 or 3
            // gives its row's first index; a last item takes the final spanCount items. For
            // example portrait, 10 items, id 4: start 3, end 6.
            final int startIndex = isCurrentLast ? items.size() - spanCount : Math.max(0, id - (spanCount == 3 ? 1 : 3));
            final int endIndex = isCurrentLast ? startIndex + spanCount : Math.min(items.size(), startIndex + spanCount);

            // Clears any fixed height left by an earlier expansion so the collapsed grid sizes
            // itself.
            ViewGroup.LayoutParams layoutParams = dailyGoalContainer.getLayoutParams();
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                dailyGoalContainer.setLayoutParams(layoutParams);

            icon.animate().rotation(0f).setDuration(200).start();

            // One-element array so the click callback can reach the adapter; it holds null if
            // setupGoalGrid found no context.
            final ThumbnailAdapter[] streakAdapter = new ThumbnailAdapter[]{setupGoalGrid(streakGrid, new ArrayList<>(items.subList(startIndex, endIndex)))};
            new AlphaTouchListener(btn, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View v) {
                    // The grid counts as collapsed while it shows at most one row, so a list of
                    // spanCount items or fewer always expands.
                    final boolean isExpanding = streakGrid.getAdapter() != null && streakGrid.getAdapter().getItemCount() <= spanCount;
                    icon.animate().rotation(isExpanding ? 180f : 0f).setDuration(200).start();
                    new StringBuilder().append(row).append(" ").append(items.size()).append(" ").append(itemWidth)
                            .append(" ").append(isExpanding).append(" ").append(new ArrayList<>(items.subList(startIndex, endIndex)).size()).append(" ")
                            .append(endIndex);

                    if (streakAdapter[0] != null) {
                        streakAdapter[0].updateItems(isExpanding ? items : new ArrayList<>(items.subList(startIndex, endIndex)));
                    }

                    animateHeight(dailyGoalContainer, isExpanding);
                    // Scrolls the grid so the row before the current item sits near the top of the
                    // expanded view.
                    streakGrid.scrollToPosition(Math.max(0, id - spanCount));
                    if (isExpanding) {
                        // The 400ms delay lets most of the 450ms height animation run before the
                        // page scrolls this header to the top.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                animateScrollTo((int) header.getY());
                            }
                        }, 400);
                        // The scroll bar is shown only while the full list scrolls inside the
                        // fixed expanded height.
                        streakGrid.setVerticalScrollBarEnabled(true);
                    } else {
                        streakGrid.setVerticalScrollBarEnabled(false);
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Besides revealing its panel, this measures collapsedHeight from the yearly grid's first
     * layout after configurePanel filled it; all four panels use that height when collapsing.
     */
    public final void revealYearlyPanel(View root, int id) {
        final View dailyGoalHeader = root.findViewById(ViewIds.yearlyHeader);
        final View dailyGoalButton = root.findViewById(ViewIds.yearlyButton);
        final View dailyGoalIcon = root.findViewById(ViewIds.yearlyArrow);
        final ConstraintLayout dailyGoalContainer = root.findViewById(ViewIds.yearlyContainer);
        final RecyclerView dailyGoalGrid = root.findViewById(ViewIds.yearlyGrid);
        dailyGoalHeader.animate().alpha(1f).setDuration(250).start();
        configurePanel(dailyGoalHeader, dailyGoalButton, dailyGoalIcon, dailyGoalContainer, dailyGoalGrid, yearlyGoals, id);
        dailyGoalGrid.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                dailyGoalGrid.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                collapsedHeight = dailyGoalGrid.getMeasuredHeight() + (AppUtils.dpToPixels(16.0f) * 2);
                if (!openFromEndGame) EventBus.getDefault().post(new RangeInfo(6));
            }
        });
    }

    /**
     * Same flow as revealYearlyPanel for the daily views and list, without the height measurement.
     */
    public final void revealDailyPanel(View root, int id) {
        final View streakHeader = root.findViewById(ViewIds.dailyHeader);
        final View streakButton = root.findViewById(ViewIds.dailyButton);
        final View streakIcon = root.findViewById(ViewIds.dailyArrow);
        final ConstraintLayout streakContainer = root.findViewById(ViewIds.dailyContainer);
        final RecyclerView streakGrid = root.findViewById(ViewIds.dailyGrid);
        streakHeader.animate().alpha(1f).setDuration(250).start();
        configurePanel(streakHeader, streakButton, streakIcon, streakContainer, streakGrid, dailyGoals, id);
    }

    /**
     * Same flow for the weekly views and list.
     */
    public final void revealWeeklyPanel(View root, int id) {
        final View dailyStreakHeader = root.findViewById(ViewIds.weeklyHeader);
        final View dailyStreakButton = root.findViewById(ViewIds.weeklyButton);
        final View dailyStreakIcon = root.findViewById(ViewIds.weeklyArrow);
        final ConstraintLayout dailyStreakContainer = root.findViewById(ViewIds.weeklyContainer);
        final RecyclerView dailyStreakGrid = root.findViewById(ViewIds.weeklyGrid);
        dailyStreakHeader.animate().alpha(1f).setDuration(250).start();
        configurePanel(dailyStreakHeader, dailyStreakButton, dailyStreakIcon, dailyStreakContainer, dailyStreakGrid, weeklyGoals, id);
    }

    /**
     * Same flow for the monthly views and list.
     */
    public final void revealMonthlyPanel(View root, int id) {
        final View monthlyHeader = root.findViewById(ViewIds.monthlyHeader);
        final View monthlyButton = root.findViewById(ViewIds.monthlyButton);
        final View monthlyIcon = root.findViewById(ViewIds.monthlyArrow);
        final ConstraintLayout monthlyContainer = root.findViewById(ViewIds.monthlyContainer);
        final RecyclerView monthlyGrid = root.findViewById(ViewIds.monthlyGrid);
        monthlyHeader.animate().alpha(1f).setDuration(250).start();
        configurePanel(monthlyHeader, monthlyButton, monthlyIcon, monthlyContainer, monthlyGrid, monthlyGoals, id);
    }

    /**
     * Animates from the container's current measured height to expandedHeight or collapsedHeight
     * over 450ms, setting the layout height each frame; a target still at 0 shrinks the panel to
     * nothing.
     */
    public final void animateHeight(final ConstraintLayout container, boolean expand) {
        ValueAnimator animator = ValueAnimator.ofInt(container.getMeasuredHeight(), expand ? expandedHeight : collapsedHeight);
        animator.setDuration(450);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ViewGroup.LayoutParams params = container.getLayoutParams();
                params.height = (int) animation.getAnimatedValue();
                container.setLayoutParams(params);
            }
        });
        animator.start();
    }

    /**
     * Loads the list only on the first pass and looks up the stored language's current achievement
     * only while selectedYearlyId is -1; later passes just repad. The index is found again on the
     * UI thread because padding shifted it.
     */
    public final void populateYearlyGoals(View root) {
        if (getActivity() != null) {
            if (yearlyGoals == null) {
                yearlyGoals = goalRepository.getWordAchievements(getContext());
                if(selectedYearlyId==-1) selectedYearlyId = goalRepository.findWordAchievement(getContext(),AppUtils.getStoredLanguageId(getContext()), yearlyGoals).id;
            }
            padGoalList(yearlyGoals,selectedYearlyId);

            // The activity can detach while the list loads, so it is checked again before posting.
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int id=0;
                        for(int i=0;i<yearlyGoals.size();i++)
                           if( selectedYearlyId==yearlyGoals.get(i).id) id=i;
                        revealYearlyPanel(root,id);
                    }
                });
            }
        }
    }

    /**
     * Same steps as populateYearlyGoals for the sentence achievements; the activity is captured
     * once so the check and the post use the same instance.
     */
    public final void populateDailyGoals(View root) {
        if (getActivity() != null) {
            if (dailyGoals == null) {
                dailyGoals = goalRepository.getSentenceAchievements(getContext());
                if(selectedDailyId==-1) selectedDailyId = goalRepository.findSentenceAchievement(getContext(),AppUtils.getStoredLanguageId(getContext()), dailyGoals).id;
            }
            padGoalList(dailyGoals,selectedDailyId);

            final FragmentActivity activity = getActivity();
            if (activity != null) activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int id=0;
                    for(int i=0;i<dailyGoals.size();i++)
                        if( selectedDailyId==dailyGoals.get(i).id) id=i;
                    revealDailyPanel(root , id);
                }
            });
        }
    }

    /**
     * Same steps for the streak achievements.
     */
    public final void populateWeeklyGoals(View root) {
        if (getActivity() != null) {
            if (weeklyGoals == null) {
                weeklyGoals = goalRepository.getStreakAchievements(getContext());
                if(selectedWeeklyId==-1) selectedWeeklyId = goalRepository.findStreakAchievement(getContext(),AppUtils.getStoredLanguageId(getContext()), weeklyGoals).id;
            }

            padGoalList(weeklyGoals,selectedWeeklyId);

            final FragmentActivity activity = getActivity();
            if (activity != null) activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int id=0;
                    for(int i=0;i<weeklyGoals.size();i++)
                        if( selectedWeeklyId==weeklyGoals.get(i).id) id=i;
                    revealWeeklyPanel(root,id);
                }
            });
        }
    }

    /**
     * Same steps for the time achievements; as the last call on the worker thread, its panel is
     * revealed last.
     */
    public final void populateMonthlyGoals(View root) {
        if (getActivity() != null) {
            if (monthlyGoals == null) {
                monthlyGoals = goalRepository.getTimeAchievements(getContext());
                if(selectedMonthlyId==-1) selectedMonthlyId = goalRepository.findTimeAchievement(getContext(),AppUtils.getStoredLanguageId(getContext()), monthlyGoals).id;
            }

            padGoalList(monthlyGoals,selectedMonthlyId);

            final FragmentActivity activity = getActivity();
            if (activity != null) activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int id=0;
                    for(int i=0;i<monthlyGoals.size();i++)
                        if(selectedMonthlyId==monthlyGoals.get(i).id) id=i;
                    revealMonthlyPanel(root,id);
                }
            });
        }
    }
}
