/*
 * Builds the cards of a dashboard list in a RecyclerView. Each item's id picks a layout and view
 * holder, and a bind method per type fills that holder. The bind methods read stored course data
 * through helpers and start loaders, background threads or trackers whose callbacks fill the card
 * later. They also attach touch listeners that open support articles, dialogs or fragments, or
 * post EventBus events. State shared across cards lives in fields: the badge card's lists and
 * selected tab, the cached overlay height, the single pending countdown refresh, and one page
 * callback per pager. Several paths cast the context to MainActivity, FragmentActivity or
 * Activity, so it must be a MainActivity.
 */
package app.dashboard2;

import achievements.AlphaTouchListener;
import achievements.RemoteConfigReader;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import app.data.Badge;
import app.data.ContentBundle;
import app.dailygoal.DailyGoalGraphFragment;
import app.dailygoal.WeekGoalCard;
import app.dialog.TypedDialog;
import app.games.model.RangeInfo;
import app.holders.BasicViewHolder;
import app.holders.CardViewHolder;
import app.holders.ExpandedViewHolder;
import app.holders.ProgressViewHolder;
import app.holders.TitleViewHolder;
import app.model.DayItem;
import app.model.IndexedItem;
import app.model.ItemList;
import app.progress.ProgressBarCalculator;
import app.progress.ProgressSyncTask;
import app.progress.StudyTimeTracker;
import app.progress.SubscriptionManager;
import app.resources.AnimRes;
import app.resources.ColorRes;
import app.resources.DimenRes;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;
import app.tabs.SegmentControl;
import challenge.ChallengeManager;
import challenge.ShareImageDialog;
import com.norvotix.activities.MainActivity;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.SpeedyLinearLayoutManager;
import com.norvotix.utils.ZendeskSupportHelper;
import com.norvotix.widgets.circleProgress.CircleProgressView;
import com.norvotix.widgets.textview.TextViewCustom;
import review.ReviewLoader;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * Uses the raw Adapter type, so each bind method casts its holder to the concrete class that
 * onCreateViewHolder created for the same view type. The two switches must agree, or the cast
 * throws ClassCastException.
 */
public class DashboardAdapter extends RecyclerView.Adapter {

    /**
     * Held weakly, so the adapter does not keep the Activity reachable. get() returns null once
     * the Activity is collected, which is why most methods and callbacks check it before use.
     */
    public WeakReference contextRef;
    /**
     * Course id read once at construction from stored settings. Every loader, tracker and module
     * check uses it, so a course change needs a new adapter.
     */
    public final int courseId;
    /**
     * Accent color that replaces the #000000 placeholder in HTML string resources before they are
     * shown.
     */
    public final String colorHex;
    public LayoutInflater inflater;
    /**
     * Backing list: position i maps to items.get(i), and that item's id is also its view type.
     */
    public ArrayList<IndexedItem> items;
    /**
     * Support helper used by the info buttons to open articles.
     */
    public ZendeskSupportHelper analytics;
    /**
     * Handler and runnable of the single pending countdown refresh. bindCountdown and the
     * challenge card's detach listener clear both together, so at most one refresh is queued per
     * adapter.
     */
    public Handler handler;
    public Runnable refreshRunnable;
    /**
     * Badge lists of the loading card. They are replaced when the loader returns and then padded
     * to four slots. Tab 2 shows primaryItems and tab 3 shows secondaryItems.
     */
    public ArrayList<Badge> primaryItems = new ArrayList<>();
    public ArrayList<Badge> secondaryItems = new ArrayList<>();
    /**
     * Full overlay height, captured on the first animateSectionHeight call that measures a
     * positive value and reused for later openings.
     */
    public int maxHeight = 0;
    /**
     * Current badge tab, 2 or 3. It is shared by the tab listeners, the loader result and the
     * extra panel's touch handler.
     */
    public int selectedTab = 2;
    /**
     * One page callback per pager, so rebinding a holder replaces its callback instead of stacking
     * another one.
     */
    private final HashMap<ViewPager2, ViewPager2.OnPageChangeCallback> pageCallbacks = new HashMap<>();

    /**
     * Reads the course id and accent color once. The inflater and support helper are created from
     * the same context.
     */
    public DashboardAdapter(Context context, ArrayList<IndexedItem> items) {
        this.contextRef = new WeakReference<>(context);
        this.items = items;
        this.inflater = LayoutInflater.from(context);
        analytics = new ZendeskSupportHelper(context);
        this.courseId = AppUtils.getStoredLanguageId(context);
        this.colorHex = AppUtils.getAccentColorHex(context);
    }

    /**
     * Dispatches on the holder's view type. Type 1 passes the item's own ItemList to the progress
     * bind, type 2 builds a new WeekGoalCard on every bind, and unknown types are left as
     * inflated.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = holder.getItemViewType();
        switch (viewType) {
            case 9:
                bindAchievementsHeader(holder);
                break;
            case 1:
                bindProgressHolder(holder, items.get(position).getItems());
                break;
            case 2:
                WeekGoalCard weekGoalCard = new WeekGoalCard();
                weekGoalCard.init((Context) contextRef.get(), holder.itemView);
                break;
            case 4:
                bindStatsHolder(holder);
                break;
            case 3:
                bindCalendarHolder(holder);
                break;
            case 5:
                bindLoadingHolder(holder);
                break;
            default:
                break;
        }
    }

    /**
     * Wires the two buttons of the achievements header; nothing is read from the item itself.
     */
    public final void bindAchievementsHeader(RecyclerView.ViewHolder holder) {
        final View trophyButton = holder.itemView.findViewById(ViewIds.VIEW_ACHIEVEMENTS_TROPHY);
        final View copyButton = holder.itemView.findViewById(ViewIds.VIEW_ACHIEVEMENTS_COPY);
        AlphaTouchListener trophyAlpha = new AlphaTouchListener(trophyButton, true);
        trophyAlpha.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {
                // Creates its own support helper from the current context instead of using the
                // analytics field.
                new ZendeskSupportHelper((Context) contextRef.get()).showArticle(((Context) contextRef.get()), 26153115118993L);
                return false;
            }
        });
        AlphaTouchListener copyAlpha = new AlphaTouchListener(copyButton, true);
        copyAlpha.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {
                try {
                    DailyGoalGraphFragment studyGraphFragment;
                    // Requires the context to be a MainActivity. Exceptions thrown while building
                    // or committing the transaction are caught below and ignored, leaving the
                    // screen unchanged.
                    FragmentTransaction androidxFragmentTransaction = ((MainActivity) contextRef.get()).getSupportFragmentManager().beginTransaction();
                    // Enter and exit animations are picked by layout direction, so the fragment
                    // slides in from the side that matches RTL or LTR.
                    androidxFragmentTransaction.setCustomAnimations(AppUtils.isRtlLayout((Context) contextRef.get()) ? AnimRes.ENTER_RTL : AnimRes.ENTER_LTR, AppUtils.isRtlLayout((Context) contextRef.get()) ? AnimRes.EXIT_RTL : AnimRes.EXIT_LTR);
                    studyGraphFragment = new DailyGoalGraphFragment();
                    // Adds rather than replaces, so the dashboard stays beneath the graph fragment
                    // in the main container, under the given tag.
                    androidxFragmentTransaction.add(ViewIds.VIEW_MAIN_CONTAINER, studyGraphFragment, "AchievementsInfoFragment").commit();
                } catch (IllegalArgumentException e) {
                } catch (Exception e) {
                }
                return false;
            }
        });
    }

    /**
     * Sets up the badge card. It shows a loading animation and starts a ReviewLoader for the
     * course. On the result it fills two four-slot badge lists and a two-column grid. The two tab
     * headers switch the grid between the lists.
     */
    public final void bindLoadingHolder(RecyclerView.ViewHolder holder) {
        final CardViewHolder card = (CardViewHolder) holder;

        // Skips all setup when the context is gone or the MainActivity is finishing, so the card
        // stays as inflated.
        if (contextRef != null && contextRef.get() != null && !((MainActivity) contextRef.get()).isFinishing()) {
            // The animation asset follows the dark or light theme, then fades in over 350 ms.
            card.getAnimationView().setAnimation(AppUtils.isDarkTheme(((Context) contextRef.get())) ? "loading_data_general_dark.json" : "loading_data_general.json");
            card.getAnimationView().playAnimation();
            card.getAnimationView().setVisibility(View.VISIBLE);
            card.getAnimationView().animate().alpha(1.0f).setDuration(350L).start();
            // The extra panel starts dimmed at 0.6 alpha until a result shows some badges.
            card.getExtraPanel().setAlpha(0.6f);
            card.getTitleText().setTypeface(Typeface.DEFAULT_BOLD);
            card.getSubtitleText().setTypeface(Typeface.DEFAULT);
            // Top panel weight 0 matches the first tab being selected; the tab listeners animate
            // it to 0 or 1.
            LinearLayout.LayoutParams topParams = ((LinearLayout.LayoutParams) card.getTopPanel().getLayoutParams());
            topParams.weight = 0;
            card.getTopPanel().setLayoutParams(topParams);

            // The loader is told whether the subscription for this course is active.
            ReviewLoader reviewLoader = new ReviewLoader((Context) contextRef.get(), SubscriptionManager.getInstance((Context) contextRef.get()).isActiveForCourse(courseId));
            reviewLoader.setResultListener(new ReviewLoader.ResultListener() {
                @Override
                public void onResult(ContentBundle bundle) {
                    // A null bundle or null phrases leaves the loading animation running and the
                    // grid unfilled.
                    if (bundle != null && bundle.getPhrases() != null) {
                        card.getAnimationView().cancelAnimation();
                        card.getAnimationView().setVisibility(View.GONE);
                        card.getAnimationView().animate().alpha(0).setDuration(350L).start();

                        // The fields take the bundle's own lists, which fillBadgeSlots then
                        // rewrites in place.
                        primaryItems = bundle.getPhrases();
                        secondaryItems = bundle.getTests();

                        // Selects tab 2 when phrases exist, otherwise tab 3. If both lists are
                        // empty, selectedTab keeps its previous value and the panel stays dimmed.
                        if (!primaryItems.isEmpty() || !secondaryItems.isEmpty()) {
                            card.getExtraPanel().setAlpha(1.0f);
                            selectedTab = !primaryItems.isEmpty() ? 2 : 3;
                        }

                        // Padding runs after the emptiness check because afterwards both lists
                        // always hold four badges, so isEmpty could never be true.
                        fillBadgeSlots(primaryItems);
                        fillBadgeSlots(secondaryItems);

                        // The grid gets the list that matches the chosen tab.
                        bindBadgeGrid(selectedTab, card.getItemList(), selectedTab == 2 ? primaryItems : secondaryItems);
                    }
                }
            });
            reviewLoader.execute(courseId, 0, 10);

            AlphaTouchListener firstTabAlpha = new AlphaTouchListener(card.getTitleTab(), true);
            firstTabAlpha.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View view) {
                    // First tab: bold title, top panel weight animated from its current value to
                    // 0, and the panel dimmed unless some primary badge has entries.
                    selectedTab = 2;
                    card.getTitleText().setTypeface(Typeface.DEFAULT_BOLD);
                    card.getSubtitleText().setTypeface(Typeface.DEFAULT);
                    animateLayoutWeight(card.getTopPanel(), ((LinearLayout.LayoutParams) card.getTopPanel().getLayoutParams()).weight, 0);
                    card.getExtraPanel().setAlpha(hasBadgeEntries(primaryItems) ? 1.0f : 0.6f);
                    bindBadgeGrid(selectedTab, card.getItemList(), primaryItems);
                    return false;
                }
            });

            AlphaTouchListener secondTabAlpha = new AlphaTouchListener(card.getSubtitleTab(), true);
            secondTabAlpha.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View view) {
                    // Mirror of the first tab for secondaryItems, animating the top panel weight
                    // to 1.
                    selectedTab = 3;
                    card.getTitleText().setTypeface(Typeface.DEFAULT);
                    card.getSubtitleText().setTypeface(Typeface.DEFAULT_BOLD);
                    animateLayoutWeight(card.getTopPanel(), ((LinearLayout.LayoutParams) card.getTopPanel().getLayoutParams()).weight, 1.0f);
                    card.getExtraPanel().setAlpha(!hasBadgeEntries(secondaryItems) ? 0.6f : 1.0f);
                    bindBadgeGrid(selectedTab, card.getItemList(), secondaryItems);
                    return false;
                }
            });

            AlphaTouchListener extraAlpha = new AlphaTouchListener(card.getExtraPanel(), true);
            extraAlpha.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View view) {
                    // Posts an event only when a list has entries. Tab 2 with primary entries
                    // posts the first range and returns. Every other case falls through to the
                    // secondary check, which posts the second range if any secondary badge has
                    // entries.
                    if (selectedTab == 2 && hasBadgeEntries(primaryItems)) {
                        org.greenrobot.eventbus.EventBus.getDefault().post(new RangeInfo(13, 11));
                        return false;
                    }
                    if (hasBadgeEntries(secondaryItems)) {
                        org.greenrobot.eventbus.EventBus.getDefault().post(new RangeInfo(13, 12));
                    }
                    return false;
                }
            });

            // The info button is optional in this layout.
            if (card.getInfoButton() != null) {
                AlphaTouchListener infoAlpha = new AlphaTouchListener(card.getInfoButton(), true);
                infoAlpha.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                    @Override
                    public boolean onTouched(View view) {
                        if (contextRef != null && contextRef.get() != null) {
                            analytics.showArticle(((Context) contextRef.get()), 360037709934L);
                        }
                        return false;
                    }
                });
            }
        }
    }

    /**
     * Fills the circular progress card. Without full access, the left panel is shown and the items
     * are displayed as stored. With full access, items that already have progress are shown
     * directly. If none has progress, a background thread computes each slot's fraction and
     * counts, writes them into the items and posts them to the view.
     */
    public final void bindProgressHolder(RecyclerView.ViewHolder holder, final ItemList itemList) {
        if (contextRef == null || contextRef.get() == null)
            return;

        final ProgressViewHolder progressViewHolder = (ProgressViewHolder) holder;
        final boolean hasAccess = AppUtils.hasFullAccess((Context) contextRef.get());

        // The left panel is shown only to users without full access.
        progressViewHolder.getLeftPanel().setVisibility(hasAccess ? View.GONE : View.VISIBLE);

        if (hasAccess) {
            // If any item already has a primary or secondary value above zero, the stored values
            // are reused and nothing is recomputed.
            if (hasAnyProgress(itemList.getItems())) {
                ((Activity) contextRef.get()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The view receives a new ArrayList, so later changes to which items the
                        // list holds don't reach it.
                        progressViewHolder.getProgressView().setItems(new ArrayList<>(itemList.getItems()));
                    }
                });
            } else {
                // A plain Thread, created per bind, does the counting away from the UI thread.
                Thread progressThread = new Thread() {
                    @Override
                    public void run() {
                        // Rechecked inside the thread because the Activity can be collected before
                        // the thread runs.
                        if (contextRef == null || contextRef.get() == null)
                            return;

                        // Any exception anywhere in this block is caught and ignored; then no view
                        // update is posted and the view keeps its previous items.
                        try {
                            // Slot order depends on which optional modules exist: words at 0 if
                            // present, collocations next, then verbs and word groups.
                            boolean hasWordsModule = AppUtils.hasWordsModule((Context) contextRef.get(), courseId);
                            boolean hasCollocations = AppUtils.hasCollocationsModule((Context) contextRef.get(), courseId);
                            ProgressBarCalculator progressBarCalculator = new ProgressBarCalculator();

                            if (hasWordsModule) {
                                // The words slot takes its fraction from calculateModuleProgress
                                // and its number from element 1 of the count array.
                                int[] wordsProgressData = new ProgressSyncTask((Context) contextRef.get(), courseId).countMediaProgress(1);
                                ((CircleProgressView.CircleItem) itemList.getItems().get(0)).setFraction(progressBarCalculator.calculateModuleProgress((Context) contextRef.get(), courseId, 1));
                                ((CircleProgressView.CircleItem) itemList.getItems().get(0)).setPrimaryValue(wordsProgressData[1]);
                            }

                            // The collocation slot is index 1 after words, or 0 without them, and
                            // it is filled only when the list is long enough to have it.
                            if (itemList.getItems().size() > (hasWordsModule ? 1 : 0) && hasCollocations) {
                                int[] collocationData = new ProgressSyncTask((Context) contextRef.get(), courseId).countMediaProgress(2);
                                ((CircleProgressView.CircleItem) itemList.getItems().get(hasWordsModule ? 1 : 0)).setFraction(progressBarCalculator.calculateModuleProgress((Context) contextRef.get(), courseId, 2));
                                ((CircleProgressView.CircleItem) itemList.getItems().get(hasWordsModule ? 1 : 0)).setPrimaryValue(collocationData[1]);
                            }

                            // Example: words present and collocations absent gives verbs index 1
                            // and word groups index 2. Both present gives 2 and 3, and neither
                            // gives 0 and 1.
                            int verbsItemIndex = (hasWordsModule && hasCollocations ? 2 : (hasWordsModule || hasCollocations ? 1 : 0));
                            if (itemList.getItems().size() > verbsItemIndex) {
                                // The verbs slot takes element 0 of calculateGroupProgress as its
                                // fraction and count elements 1 and 2 as its primary and secondary
                                // values.
                                int[] verbsProgressData = new ProgressSyncTask((Context) contextRef.get(), courseId).countDailyLearning(2);
                                ((CircleProgressView.CircleItem) itemList.getItems().get(verbsItemIndex)).setFraction(progressBarCalculator.calculateGroupProgress((Context) contextRef.get(), courseId, 2)[0]);
                                ((CircleProgressView.CircleItem) itemList.getItems().get(verbsItemIndex)).setPrimaryValue(verbsProgressData[1]);
                                ((CircleProgressView.CircleItem) itemList.getItems().get(verbsItemIndex)).setSecondaryValue(verbsProgressData[2]);
                            }

                            // The word-group slot is always one past the verbs slot; the size
                            // check skips it when the list is shorter.
                            int wordGroupItemIndex = (hasWordsModule && hasCollocations ? 3 : (hasWordsModule || hasCollocations ? 2 : 1));
                            if (itemList.getItems().size() > wordGroupItemIndex) {
                                int[] wordGroupsData = new ProgressSyncTask((Context) contextRef.get(), courseId).countDailyLearning(3);
                                ((CircleProgressView.CircleItem) itemList.getItems().get(wordGroupItemIndex)).setFraction(progressBarCalculator.calculateGroupProgress((Context) contextRef.get(), courseId, 3)[0]);
                                ((CircleProgressView.CircleItem) itemList.getItems().get(wordGroupItemIndex)).setPrimaryValue(wordGroupsData[1]);
                                ((CircleProgressView.CircleItem) itemList.getItems().get(wordGroupItemIndex)).setSecondaryValue(wordGroupsData[2]);
                            }

                            ((Activity) contextRef.get()).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Items are written on the worker thread, but the view is
                                    // updated on the UI thread through runOnUiThread.
                                    progressViewHolder.getProgressView().setItems(new ArrayList<>(itemList.getItems()));
                                }
                            });
                        } catch (Exception ignored) {

                        }
                    }
                };
                progressThread.start();
            }
        } else {
            ((Activity) contextRef.get()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressViewHolder.getProgressView().setItems(new ArrayList<>(itemList.getItems()));
                }
            });
        }

        // Pager and tab headers are set up on every bind, whichever progress path ran above.
        bindPagerHolder(progressViewHolder);

        // The image view is optional; when present, tapping it opens a support article.
        if (progressViewHolder.getImageView() != null) {
            AlphaTouchListener alphaTouchListener = new AlphaTouchListener(progressViewHolder.getImageView(), true);
            alphaTouchListener.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View view) {
                    if (contextRef != null && contextRef.get() != null) {
                        analytics.showArticle(((Context) contextRef.get()), 360037836934L);
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Fills the streak card with a week row. Without full access, it shows a placeholder week and
     * a zero streak. With full access, it shows a loading animation, loads the week from
     * StudyTimeTracker, and fills the row, streak text and icon from the result.
     */
    public final void bindCalendarHolder(RecyclerView.ViewHolder holder) {
        final ExpandedViewHolder calendarViewHolder = (ExpandedViewHolder) holder;

        // A missing list or footer panel in the inflated layout makes this bind a no-op.
        if (contextRef == null || contextRef.get() == null || calendarViewHolder.itemList == null || calendarViewHolder.footerPanel == null)
            return;

        AlphaTouchListener badgeAlpha = new AlphaTouchListener(calendarViewHolder.badgeView, true);
        badgeAlpha.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {
                if (contextRef != null) {
                    analytics.showArticle((Context) contextRef.get(), 5913882952081L);
                }
                return false;
            }
        });

        // The footer is shown only without full access.
        calendarViewHolder.footerPanel.setVisibility(AppUtils.hasFullAccess((Context) contextRef.get()) ? View.GONE : View.VISIBLE);

        // Horizontal list of day cells.
        calendarViewHolder.itemList.setLayoutManager(new SpeedyLinearLayoutManager((Context) contextRef.get(), RecyclerView.HORIZONTAL, false));
        // The first weekday comes from remote config and is used as a Calendar DAY_OF_WEEK value,
        // since it goes to setFirstDayOfWeek.
        int startWeekFromRemoteConfig = new RemoteConfigReader().getStartWeek((Context) contextRef.get());
        Locale locale = AppUtils.getAppLocale((Context) contextRef.get());
        Calendar calendar = Calendar.getInstance(locale);
        calendar.setTimeInMillis(AppUtils.getCurrentTimeMillis());
        // Today's weekday is read before the calendar is moved, so it keeps today's value.
        int currentDay = calendar.get(Calendar.DAY_OF_WEEK);
        calendar.setFirstDayOfWeek(startWeekFromRemoteConfig);
        // Moves to the configured weekday within the current week. Example: start 2 (Monday) and
        // today Wednesday (4) puts the calendar on this week's Monday; the loop then yields Monday
        // to Sunday with the third cell highlighted.
        calendar.set(Calendar.DAY_OF_WEEK, startWeekFromRemoteConfig);

        if (!AppUtils.hasFullAccess((Context) contextRef.get())) {
            final ArrayList days = new ArrayList<>();

            // Seven cells, advancing one day each. The third DayItem flag marks the cell whose
            // weekday equals today.
            for (int day = 0; day < 7; day++) {
                String textToShow = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, locale);

                days.add(new DayItem(ResourceIds.DAY_ICON, textToShow, calendar.get(Calendar.DAY_OF_WEEK) == currentDay ? true : false, false));
                calendar.add(Calendar.DATE, 1);
            }

            // Waits for layout so the list's measured width is known before cells are sized; the
            // listener removes itself so it runs once.
            calendarViewHolder.itemList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    calendarViewHolder.itemList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    calendarViewHolder.animationView.setVisibility(View.GONE);

                    // Cell size is a seventh of the width, for example 700 px gives 100 px each.
                    // Integer division drops any remainder.
                    int heightOfElement = calendarViewHolder.itemList.getMeasuredWidth() / 7;
                    TextItemAdapter adapter = new TextItemAdapter((Context) contextRef.get(), days, heightOfElement, true, true);
                    calendarViewHolder.itemList.setAdapter(adapter);
                    // suppressLayout keeps the filled row from laying out or scrolling again.
                    calendarViewHolder.itemList.suppressLayout(true);
                }
            });

            // Placeholder values: the detail text and big number show 0 and the icon uses its off
            // variant.
            calendarViewHolder.detailText.setTextHtml(((Context) contextRef.get()).getResources().getString(ResourceIds2.STREAK_TEXT_OTHER, String.valueOf(0)).replace("#000000", colorHex));
            calendarViewHolder.titleText.setText(String.valueOf(0));
            calendarViewHolder.subtitleText.setText(((Context) contextRef.get()).getResources().getString(ResourceIds2.COUNT_LABEL_ONE));
            calendarViewHolder.iconView.setBackground(ContextCompat.getDrawable((Context) contextRef.get(), ResourceIds.STREAK_ICON_OFF));
            calendarViewHolder.detailText.setVisibility(View.VISIBLE);
        } else {
            // The header stays hidden until the loaded row is laid out, then becomes visible in
            // the layout callback below.
            calendarViewHolder.headerView.setVisibility(View.INVISIBLE);
            calendarViewHolder.animationView.setAnimation(AppUtils.isDarkTheme((Context) contextRef.get()) ? "loading_data_general_dark.json" : "loading_data_general.json");
            calendarViewHolder.animationView.playAnimation();
            calendarViewHolder.animationView.setVisibility(View.VISIBLE);
            calendarViewHolder.animationView.animate().alpha(1.0f).setDuration(350L).start();
            final StudyTimeTracker studyTimeTracker = new StudyTimeTracker();
            studyTimeTracker.setListener(new StudyTimeTracker.DurationListener() {
                // Receives the week's DayItems and registers a second one-shot layout listener
                // that swaps the animation for the row.
                @Override
                public void onDurationsLoaded(final ArrayList list) {
                    if (contextRef == null || contextRef.get() == null)
                        return;

                    calendarViewHolder.itemList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            calendarViewHolder.itemList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            calendarViewHolder.animationView.cancelAnimation();
                            calendarViewHolder.animationView.setVisibility(View.GONE);
                            calendarViewHolder.animationView.animate().alpha(0).setDuration(350L).start();

                            // Context and list are rechecked at layout time. A null list leaves
                            // the row without an adapter, but the header is still shown.
                            if (contextRef != null && contextRef.get() != null && list != null) {
                                int heightOfElement = calendarViewHolder.itemList.getMeasuredWidth() / 7;
                                TextItemAdapter adapter = new TextItemAdapter((Context) contextRef.get(), list, heightOfElement, true, true);
                                calendarViewHolder.itemList.setAdapter(adapter);
                                calendarViewHolder.itemList.suppressLayout(true);
                            }
                            calendarViewHolder.headerView.setVisibility(View.VISIBLE);
                        }
                    });

                    // The icon turns on when any day is both highlighted and marked; the loop
                    // stops at the first such day.
                    boolean hasFreeze = false;
                    for (Object item : list) {
                        DayItem day = (DayItem) item;
                        if (day.isHighlighted() && day.isMarked()) {
                            hasFreeze = true;
                            break;
                        }
                    }

                    // streakData[0] fills the detail text and streakData[1] the big number; each
                    // picks the singular string when its value is 1.
                    int[] streakData = studyTimeTracker.getStreak((Context) contextRef.get(), courseId);
                    calendarViewHolder.detailText.setTextHtml(((Context) contextRef.get()).getResources().getString(streakData[0] == 1 ? ResourceIds2.STREAK_TEXT_ONE : ResourceIds2.STREAK_TEXT_OTHER, String.valueOf(streakData[0])).replace("#000000", colorHex));
                    calendarViewHolder.titleText.setText(String.valueOf(streakData[1]));
                    calendarViewHolder.iconView.setBackground(ContextCompat.getDrawable((Context) contextRef.get(), hasFreeze ? ResourceIds.STREAK_ICON_ON : ResourceIds.STREAK_ICON_OFF));
                    calendarViewHolder.subtitleText.setText(((Context) contextRef.get()).getString(streakData[1] == 1 ? ResourceIds2.COUNT_LABEL_ONE : ResourceIds2.COUNT_LABEL_OTHER));
                }
            });
            studyTimeTracker.loadWeek((Context) contextRef.get());
        }
    }

    /**
     * Builds the progress pager with one page per uiType: 0 and 1 for the optional modules, and
     * always 2 and 3, so it has two to four pages. A segment control in the right panel maps tab
     * indices to pages, and the default page is type 2.
     */
    public final void bindPagerHolder(final ProgressViewHolder holder) {
        if (contextRef == null || contextRef.get() == null || holder.getPager() == null)
            return;

        final ArrayList<Integer> uiTypes = new ArrayList<>();
        final boolean hasWordsModule = AppUtils.hasWordsModule((Context) contextRef.get(), courseId);
        final boolean hasCollocations = AppUtils.hasCollocationsModule((Context) contextRef.get(), courseId);

        if (hasWordsModule) {
            uiTypes.add(0);
        }

        if (hasCollocations) {
            uiTypes.add(1);
        }

        uiTypes.add(2);
        uiTypes.add(3);

        AppPagerAdapter adapter = new AppPagerAdapter((FragmentActivity) contextRef.get(), uiTypes);
        // Swiping is off; pages change only through the segment control, the tab headers or
        // setCurrentItem.
        holder.getPager().setUserInputEnabled(false);
        holder.getPager().setAdapter(adapter);

        // With neither module, uiTypes is [2, 3] and the control gets two labels. Otherwise it
        // gets three labels and starts at index 1.
        if (!hasWordsModule && !hasCollocations) {
            SegmentControl segmentControl = new SegmentControl((Context) contextRef.get(), holder.getRightPanel(), 0, ((Context) contextRef.get()).getResources().getString(ResourceIds2.TAB_VERBS), ((Context) contextRef.get()).getResources().getString(ResourceIds2.TAB_WORD_GROUPS));
            segmentControl.setListener(new SegmentControl.TabSelectListener() {
                @Override
                public void onSelected(int index) {
                    if (holder.getPager() != null) {
                        // The index reported by the control is looked up as a uiType value; an
                        // index not in uiTypes leaves the page unchanged.
                        int page = uiTypes.indexOf(index);
                        if (page >= 0)
                            holder.getPager().setCurrentItem(page);
                    }
                }
            });
        } else {
            SegmentControl segmentControl = new SegmentControl((Context) contextRef.get(), holder.getRightPanel(), 1, ((Context) contextRef.get()).getResources().getString(ResourceIds2.TAB_MODULES), ((Context) contextRef.get()).getResources().getString(ResourceIds2.TAB_VERBS), ((Context) contextRef.get()).getResources().getString(ResourceIds2.TAB_WORD_GROUPS));
            segmentControl.setListener(new SegmentControl.TabSelectListener() {
                @Override
                public void onSelected(int index) {
                    if (holder.getPager() != null) {
                        int page = uiTypes.indexOf(index);
                        if (page >= 0)
                            holder.getPager().setCurrentItem(page);

                        // In the three-label layout, the tab headers are rewired after each
                        // selection.
                        bindTabHeaders(holder);
                    }
                }
            });
        }

        // Opens on the type 2 page: position 2 when both modules exist, 1 with one of them, 0 with
        // neither.
        int selectedIndex = uiTypes.indexOf(2);
        if (selectedIndex >= 0) {
            holder.getPager().setCurrentItem(selectedIndex);
        }

        // Unregisters the callback from an earlier bind of this pager before registering a new
        // one.
        ViewPager2.OnPageChangeCallback previousCallback = pageCallbacks.remove(holder.getPager());
        if (previousCallback != null) {
            holder.getPager().unregisterOnPageChangeCallback(previousCallback);
        }
        ViewPager2.OnPageChangeCallback pageCallback = new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Tells the progress view which uiType is now on screen.
                holder.getProgressView().setCurrentSelected(uiTypes.get(position));
                // The overlay height animation runs only when both modules exist. It opens for
                // types 0 and 1 and closes for the others.
                if (hasWordsModule && hasCollocations) {
                    animateSectionHeight(holder, uiTypes.get(position) == 0 || uiTypes.get(position) == 1);
                }
            }
        };
        holder.getPager().registerOnPageChangeCallback(pageCallback);
        pageCallbacks.put(holder.getPager(), pageCallback);
        bindTabHeaders(holder);

        // The overlay starts hidden on every bind.
        holder.getOverlayView().setVisibility(View.GONE);
        final View childView = holder.getPager().getChildAt(0);
        // If the pager hasn't been measured yet, its height is set after the first page's layout,
        // to that page's height plus an extra dimension.
        if (childView != null && holder.getPager().getMeasuredHeight() == 0) {
            childView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    childView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (contextRef != null) {
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.getPager().getLayoutParams();
                        layoutParams.height = childView.getMeasuredHeight() + ((Context) contextRef.get()).getResources().getDimensionPixelSize(DimenRes.PAGER_EXTRA_HEIGHT);
                        holder.getPager().setLayoutParams(layoutParams);
                    }
                }
            });
        }
    }

    /**
     * Resets the two-label header in the progress card: left label bold, tab weight 0. Tapping the
     * words or verbs container bolds its label, animates the tab weight to 0 or 1, and pages to
     * position 0 or 1.
     */
    public final void bindTabHeaders(final ProgressViewHolder holder) {
        final LinearLayout tabLayout = holder.itemView.findViewById(ViewIds.VIEW_PROGRESS_TAB);
        final View wordProgressContainer = holder.itemView.findViewById(ViewIds.VIEW_PROGRESS_WORDS_CONTAINER);
        final View verbsProgressContainer = holder.itemView.findViewById(ViewIds.VIEW_PROGRESS_VERBS_CONTAINER);
        final TextView leftLabel = holder.itemView.findViewById(ViewIds.VIEW_PROGRESS_WORDS_TITLE);
        final TextView rightLabel = holder.itemView.findViewById(ViewIds.VIEW_PROGRESS_VERBS_TITLE);
        leftLabel.setTypeface(Typeface.DEFAULT_BOLD);
        rightLabel.setTypeface(Typeface.DEFAULT);

        LinearLayout.LayoutParams tabParams = (LinearLayout.LayoutParams) tabLayout.getLayoutParams();
        tabParams.weight = 0;
        tabLayout.setLayoutParams(tabParams);

        AlphaTouchListener wordTabListener = new AlphaTouchListener(wordProgressContainer, true);
        wordTabListener.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {
                leftLabel.setTypeface(Typeface.DEFAULT_BOLD);
                rightLabel.setTypeface(Typeface.DEFAULT);
                animateLayoutWeight(tabLayout, ((LinearLayout.LayoutParams) tabLayout.getLayoutParams()).weight, 0);
                // Targets pager position 0, whose uiType depends on which modules exist.
                holder.getPager().setCurrentItem(0);
                return false;
            }
        });

        AlphaTouchListener verbTabListener = new AlphaTouchListener(verbsProgressContainer, true);
        verbTabListener.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {
                leftLabel.setTypeface(Typeface.DEFAULT);
                rightLabel.setTypeface(Typeface.DEFAULT_BOLD);
                animateLayoutWeight(tabLayout, ((LinearLayout.LayoutParams) tabLayout.getLayoutParams()).weight, 1.0f);
                holder.getPager().setCurrentItem(1);
                return false;
            }
        });
    }

    /**
     * Replaces the grid's adapter on each call. Each cell is half the list's current measured
     * width, for example 640 px gives 320; a list not yet laid out measures 0. Tapping a badge
     * opens a TypedDialog for its id.
     */
    public final void bindBadgeGrid(int currentTab, RecyclerView recyclerView, ArrayList uiTypes) {
        int width = recyclerView.getMeasuredWidth();
        CategoryAdapter adapter = new CategoryAdapter((Context) contextRef.get(), currentTab, uiTypes, width / 2);
        recyclerView.setAdapter(adapter);
        // Two columns, matching the half-width cells.
        recyclerView.setLayoutManager(new GridLayoutManager((Context) contextRef.get(), 2));
        adapter.setOnItemClickListener(new CategoryAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Badge badge) {
                new TypedDialog().show((Context) contextRef.get(), badge.getId());
            }
        });
    }

    /**
     * Animates the overlay's height and alpha over 500 ms, between 0 and the cached full height.
     * It runs when opening, or when closing an overlay that is visible; closing a hidden overlay
     * does nothing.
     */
    public final void animateSectionHeight(final ProgressViewHolder holder, final boolean isOpened) {
        if (isOpened || (holder != null && holder.getOverlayView() != null && holder.getOverlayView().getVisibility() == View.VISIBLE)) {
            final View overlay = holder.getOverlayView();
            // Made visible before measuring, so an opening overlay is drawn while it grows.
            overlay.setVisibility(View.VISIBLE);

            // The first positive measurement becomes the cached full height; later calls reuse it
            // even if the content changes size.
            if (maxHeight <= 0) {
                maxHeight = Math.max(0, holder.getOverlayView().getMeasuredHeight());
            }
            final int currentHeight = holder.getOverlayView().getMeasuredHeight();
            final int endHeight = isOpened ? maxHeight : 0;
            // No animation when the overlay is already at the target height, for example opening
            // when it already measures maxHeight.
            if (currentHeight != endHeight) {
                float endAlpha;

                endAlpha = isOpened ? 1.0f : 0f;
                holder.getOverlayView().animate().alpha(endAlpha).setDuration(500L).start();
                ValueAnimator heightAnimator = ValueAnimator.ofInt(currentHeight, endHeight);
                heightAnimator.setDuration(500L);
                heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        ViewGroup.LayoutParams layoutParams = holder.getOverlayView().getLayoutParams();
                        layoutParams.height = (int) valueAnimator.getAnimatedValue();
                        holder.getOverlayView().setLayoutParams(layoutParams);
                    }
                });

                heightAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // Visibility is settled only at the end, so a closing overlay stays
                        // visible while it shrinks and becomes GONE at 0.
                        holder.getOverlayView().setVisibility(isOpened ? View.VISIBLE : View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                });

                heightAnimator.start();
            }
        }
    }

    /**
     * Fills the challenge card: info button, countdown, today's three stats, and one bar row per
     * try, each bar's width being that try's share of the total.
     */
    public final void bindStatsHolder(RecyclerView.ViewHolder holder) {
        if (contextRef == null || contextRef.get() == null)
            return;

        final ChallengeManager challengeManager = new ChallengeManager();

        final TextViewCustom correctText = holder.itemView.findViewById(ViewIds.VIEW_TEXT_CORRECT);
        final TextViewCustom incorrectText = holder.itemView.findViewById(ViewIds.VIEW_TEXT_INCORRECT);
        final TextViewCustom effectText = holder.itemView.findViewById(ViewIds.VIEW_TEXT_EFFECT);
        final View shareButton = holder.itemView.findViewById(ViewIds.VIEW_DASHBOARD_CHALLENGE_SHARE_BUTTON);
        final LinearLayout tableFooter = holder.itemView.findViewById(ViewIds.VIEW_FOOTER_PANEL);

        final ImageView imageView = holder.itemView.findViewById(ViewIds.VIEW_CHALLENGE_INFO);

        // The article listener is attached inside a runnable posted to the view's queue, not
        // during the bind itself.
        imageView.post(new Runnable() {
            @Override
            public void run() {
                AlphaTouchListener imageListener = new AlphaTouchListener(imageView, true);
                imageListener.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                    @Override
                    public boolean onTouched(View view) {
                        if (contextRef != null) {
                            analytics.showArticle((Context) contextRef.get(), 5925535031697L);
                        }
                        return false;
                    }
                });
            }
        });

        // The countdown is refreshed on every bind as well as when the card is attached.
        bindCountdown(holder.itemView);

        // Elements 0, 1 and 2 fill the correct, incorrect and effect texts. The tries list gives
        // one integer per footer row.
        final int[] challengeData = challengeManager.getTodayStats((Context) contextRef.get());
        final ArrayList holderData = challengeManager.getTries((Context) contextRef.get());

        correctText.setTextHtml(((Context) contextRef.get()).getResources().getString(ResourceIds2.CHALLENGE_CORRECT, String.valueOf(challengeData[0])).replace("#000000", colorHex));
        incorrectText.setTextHtml(((Context) contextRef.get()).getResources().getString(ResourceIds2.CHALLENGE_INCORRECT, String.valueOf(challengeData[1])).replace("#000000", colorHex));
        effectText.setTextHtml(((Context) contextRef.get()).getResources().getString(ResourceIds2.CHALLENGE_EFFECT, String.valueOf(challengeData[2])).replace("#000000", colorHex));

        // Clearing first keeps a rebind from appending new rows to old ones.
        tableFooter.removeAllViewsInLayout();

        int totalValue = 0;

        for (int i = 0; i < holderData.size(); i++) {
            // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height, and each try's value is
            // added to the total used for bar widths.
            tableFooter.addView(inflater.inflate(ResourceIdsMain.LAYOUT_SCORE_ROW, null), -1, -2);
            totalValue += (int) holderData.get(i);
        }

        final int finalTotalValue = totalValue;
        // Bar widths need measured rows, so sizing waits for one layout pass.
        tableFooter.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                tableFooter.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                boolean isRtl = AppUtils.isRtlLayout((Context) contextRef.get());

                for (int i = 0; i < tableFooter.getChildCount(); i++) {
                    // Row i shows try i, and its index label counts from 1.
                    final int value = (int) holderData.get(i);
                    View v = tableFooter.getChildAt(i);
                    if (v != null) {
                        final View scoreImage = v.findViewById(ViewIds.VIEW_SCORE_IMAGE);
                        final View scoreContainer = v.findViewById(ViewIds.VIEW_SCORE_CONTAINER);
                        final TextView indexText = v.findViewById(ViewIds.VIEW_SCORE_POINTS_INDEX);
                        final TextView pointTextShort = v.findViewById(ViewIds.VIEW_SCORE_POINTS_SHORT);
                        final TextView pointText = v.findViewById(ViewIds.VIEW_SCORE_POINTS);

                        indexText.setText(String.valueOf(i + 1));
                        pointText.setText(String.valueOf(value));
                        pointTextShort.setText(String.valueOf(value));

                        // Rows alternate even and odd backgrounds, each with an RTL variant.
                        scoreContainer.setBackground(ContextCompat.getDrawable(((Context) contextRef.get()), i % 2 == 0 ? ((isRtl) ? ResourceIds.SCORE_BAR_EVEN_RTL : ResourceIds.SCORE_BAR_EVEN) : ((isRtl) ? ResourceIds.SCORE_BAR_ODD_RTL : ResourceIds.SCORE_BAR_ODD)));
                        int width = scoreImage.getMeasuredWidth();
                        // Bar width is the row image's width scaled by the try's share of the
                        // total. Example: a 300 px width and tries 2, 3 and 5 give a total of 10
                        // and bars of 60, 90 and 150 px.
                        int newWidth = (int) (width * ((float) value / finalTotalValue));

                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) scoreContainer.getLayoutParams();
                        layoutParams.width = newWidth;
                        scoreContainer.setLayoutParams(layoutParams);

                        // show the value inside the bar only when the bar is wide enough for it
                        if (newWidth > String.valueOf(pointText.getText()).length() * pointText.getMeasuredWidth()) {
                            pointTextShort.setVisibility(View.VISIBLE);
                            pointText.setVisibility(View.GONE);
                        } else {
                            pointTextShort.setVisibility(View.GONE);
                            pointText.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });

        final AlphaTouchListener infoAlpha = new AlphaTouchListener(imageView, true);
        infoAlpha.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {
                return false;
            }
        });

        AlphaTouchListener shareAlpha = new AlphaTouchListener(shareButton, true);
        shareAlpha.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {
                if (contextRef != null && contextRef.get() != null) {
                    // At zero time until reset the button posts a start event; otherwise it opens
                    // the share dialog, which needs a MainActivity context.
                    if (challengeManager.getMillisUntilReset((Context) contextRef.get()) == 0) {
                        org.greenrobot.eventbus.EventBus.getDefault().post(new RangeInfo(34));
                    } else {
                        new ShareImageDialog().show(((MainActivity) contextRef.get()).getSupportFragmentManager());
                    }
                }
                return false;
            }
        });
    }

    /**
     * Shows the challenge button in its start or time-left state and, while time is left,
     * schedules itself to run again. Any earlier refresh is cancelled first, so repeated calls
     * keep one pending runnable.
     */
    public final void bindCountdown(final View v) {
        if (handler != null && refreshRunnable != null) {
            handler.removeCallbacks(refreshRunnable);
            handler = null;
            refreshRunnable = null;
        }

        if (contextRef == null || contextRef.get() == null || v == null)
            return;

        final TextViewCustom challengeButton = v.findViewById(ViewIds.VIEW_BUTTON);
        final TextView titleView = v.findViewById(ViewIds.VIEW_DASHBOARD_CHALLENGE_SHARE_BUTTON);

        // Both views must exist in the given view; otherwise nothing is shown and nothing is
        // scheduled.
        if (challengeButton == null || titleView == null)
            return;

        final ChallengeManager challengeManager = new ChallengeManager();

        long millis = challengeManager.getMillisUntilReset((Context) contextRef.get());

        // Zero milliseconds until reset means the start state, with bold text.
        if (millis == 0) {
            challengeButton.setTypeface(Typeface.DEFAULT_BOLD);
            challengeButton.setTextColor(ContextCompat.getColor((Context) contextRef.get(), ColorRes.DASHBOARD_TEXT));
            challengeButton.setText(((Context) contextRef.get()).getResources().getString(ResourceIds2.CHALLENGE_START_TITLE));
            titleView.setText(((Context) contextRef.get()).getResources().getString(ResourceIds2.CHALLENGE_START_BUTTON));
        } else {
            challengeButton.setTypeface(Typeface.DEFAULT);
            challengeButton.setTextColor(ContextCompat.getColor((Context) contextRef.get(), ColorRes.DASHBOARD_TEXT));
            String[] time = challengeManager.getTimeUntilNext();
            // The time-left text has two lines: a heading, then the two values from
            // getTimeUntilNext inserted into the time string.
            String timeLeftText = ((Context) contextRef.get()).getResources().getString(ResourceIds2.CHALLENGE_ENDS_IN) + "\r\n" + ((Context) contextRef.get()).getResources().getString(ResourceIds2.CHALLENGE_TIME_LEFT, time[0], time[1]).replace("#000000", colorHex);
            challengeButton.setTextHtml(timeLeftText);
            titleView.setText(((Context) contextRef.get()).getResources().getString(ResourceIds2.CHALLENGE_SHARE));
        }

        if (millis != 0) {

            // The time left until the next day start is split up to decide when to refresh.
            Calendar currCal = AppUtils.newCalendar();
            currCal.setTimeInMillis(AppUtils.getCurrentTimeMillis());

            Calendar nextCal = AppUtils.newDayCalendar();
            // The next day starts 86,400,000 ms, one day, after today's start.
            nextCal.setTimeInMillis(AppUtils.getDayStartMillis() + 86400000L);

            long diffMil = nextCal.getTimeInMillis() - currCal.getTimeInMillis();
            long hours = diffMil / 3600000L;
            long minutes = diffMil / 60000L - hours * 60;
            // Holds the leftover milliseconds below a whole minute. Example: 3,725,500 ms left
            // gives 1 hour, 2 minutes and 5,500 ms, so the next refresh comes in 5,600 ms.
            long seconds = diffMil - hours * 3600000L - minutes * 60000L;

            // refresh again when the current minute of the countdown runs out
            handler = new Handler();
            refreshRunnable = new Runnable() {
                @Override
                public void run() {
                    bindCountdown(v);
                }
            };
            // The 100 ms margin lands the refresh just past the minute boundary, and the 60,000
            // cap keeps any wait to a minute at most.
            handler.postDelayed(refreshRunnable, Math.min(seconds + 100, 60000L));
        }
    }

    @Override
    public int getItemCount() {
        // One card per backing item.
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is the item's id; ids outside the handled types get the default layout.
        return items.get(position).getId();
    }

    /**
     * Creates holders by type; each bind method casts to the class chosen here, for example type 5
     * to CardViewHolder and type 3 to ExpandedViewHolder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;

        View layout;
        switch (viewType) {
            case 5:
                layout = inflater.inflate(ResourceIdsMain.LAYOUT_BADGES_CARD, parent, false);
                viewHolder = new CardViewHolder(layout);
                break;

            case 4:
                layout = inflater.inflate(ResourceIdsMain.LAYOUT_CHALLENGE_CARD, parent, false);
                // The challenge card restarts its countdown when attached and drops the pending
                // refresh when detached, so no refresh is queued for a detached card.
                layout.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View view) {
                        bindCountdown(view);
                    }

                    @Override
                    public void onViewDetachedFromWindow(View view) {
                        if (handler != null && refreshRunnable != null) {
                            handler.removeCallbacks(refreshRunnable);
                            handler = null;
                            refreshRunnable = null;
                        }
                    }
                });
                viewHolder = new CardViewHolder(layout);
                break;
            case 1:
                layout = inflater.inflate(ResourceIdsMain.LAYOUT_PROGRESS_CARD, parent, false);
                viewHolder = new ProgressViewHolder(layout);
                break;
            case 3:
                layout = inflater.inflate(ResourceIdsMain.LAYOUT_STREAK_CARD, parent, false);
                viewHolder = new ExpandedViewHolder(layout);
                break;
            case 2:
                layout = inflater.inflate(ResourceIdsMain.LAYOUT_GOALS_CARD, parent, false);
                viewHolder = new BasicViewHolder(layout);
                break;
            case 9:
                layout = inflater.inflate(ResourceIdsMain.LAYOUT_ACHIEVEMENTS_HEADER, parent, false);
                // The header uses ProgressViewHolder, but its bind only looks up views through
                // itemView.
                viewHolder = new ProgressViewHolder(layout);
                break;
            default:
                layout = inflater.inflate(ResourceIdsMain.LAYOUT_DASHBOARD_DEFAULT, parent, false);
                viewHolder = new TitleViewHolder(layout);
                break;
        }

        return viewHolder;
    }

    /**
     * Animates a LinearLayout child's weight over 300 ms, writing the params back on each frame so
     * the parent lays out again.
     */
    public final void animateLayoutWeight(final LinearLayout layout, float from, float to) {
        ValueAnimator animator = ValueAnimator.ofFloat(from, to);
        animator.setDuration(300L);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout.getLayoutParams();
                params.weight = (float) animation.getAnimatedValue();
                layout.setLayoutParams(params);
            }
        });
        animator.start();
    }

    /**
     * True if any item has a primary or secondary value above zero; null or empty input gives
     * false. Every element must be a CircleItem.
     */
    public final boolean hasAnyProgress(ArrayList items) {
        if (items == null || items.isEmpty())
            return false;

        for (CircleProgressView.CircleItem item : (ArrayList<CircleProgressView.CircleItem>) items) {
            if (item.getPrimaryValue() > 0 || item.getSecondaryValue() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first badge with that id, or a new empty, unflagged Badge with that id, so
     * callers never get null.
     */
    public final Badge findBadgeById(ArrayList list, int id) {
        for (Badge badge : (ArrayList<Badge>) list) {
            if (badge.getId() == id) {
                return badge;
            }
        }
        return new Badge(id, "", new ArrayList<>(), false);
    }

    /**
     * True if any badge has at least one entry; an empty list gives false.
     */
    public final boolean hasBadgeEntries(ArrayList list) {
        for (Badge badge : (ArrayList<Badge>) list) {
            if (!badge.getEntries().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rewrites the list in place as exactly four badges with ids 1 to 4, in that order. Example:
     * [4, 1, 7] becomes [1, empty 2, empty 3, 4]. Id 7 is dropped, and for duplicate ids only the
     * first is kept.
     */
    public final void fillBadgeSlots(ArrayList list) {
        // The copy is taken first because the list is cleared before the lookups.
        ArrayList ordered = new ArrayList<>(list);
        list.clear();
        list.add(findBadgeById(ordered, 1));
        list.add(findBadgeById(ordered, 2));
        list.add(findBadgeById(ordered, 3));
        list.add(findBadgeById(ordered, 4));
    }
}
