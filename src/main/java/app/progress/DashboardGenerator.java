/*
 * Builds a scrolling dashboard of topic cards from local SQL databases, for alphabet (appType 1),
 * words (2) or phrases courses. Each card has progress bars and an expandable list of subtopic
 * cards. startGeneration checks whether the cached state still fits the current course, resolves
 * the ordered topic ids and starts a GenerateThread that turns each pending id into TopicData off
 * the UI thread. On the UI thread the results are placed one per step: loadItemOnUiThread skips
 * unchanged items, updateOrAddItemView inflates or rebinds a card, and its StepCallback leads to
 * loadNextOrFinish, which commits the saved course state at the end. Expansion and scrolling share
 * the scrollTarget and scrollAnchor fields.
 */
package app.progress;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.asynclayoutinflater.view.AsyncLayoutInflater;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import achievements.AlphaTouchListener;

import app.dialog.ConfirmDialog;
import app.dialog.ResultDialog;

import app.database.AlphabetDatabase;
import app.database.LearningDatabase;
import app.database.PhrasesDatabase;
import app.database.WordsDbHelper;

import app.games.model.GameSettings2;
import app.games.model.RangeInfo;

import app.model.dashboard.ProgressData;
import app.model.dashboard.SubtopicData;
import app.model.dashboard.TopicData;

import app.resources.ColorRes;
import app.resources.DimenRes;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import app.tutorial.HintInfo;
import app.tutorial.TutorialOverlay;

import challenge.ChallengeManager;

import com.norvotix.activities.MainActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.textview.TextViewCustom;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import org.greenrobot.eventbus.EventBus;

import logging.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import app.expand.ExpandableView;

public class DashboardGenerator
{
    /**
     * TopicData built by the last GenerateThread pass, in the same order as pendingIds after
     * failed topics are dropped. loadNextOrFinish reads both lists with one index, so the two must
     * stay aligned.
     */
    private final ArrayList<TopicData> loadedItems = new ArrayList<>();
    /**
     * Held weakly. Most calls dereference contextRef.get() directly, and GenerateThread casts it
     * to Activity to reach runOnUiThread, so the context is expected to be an Activity that is
     * still alive while a pass runs.
     */
    private final WeakReference<Context> contextRef;
    private final int appType;
    /**
     * Text from AppUtils.getDescriptorText that is pasted inside "LevelID in (...)" in several
     * queries, so it has to be a comma-separated list of level ids for those queries to run.
     */
    private String levelIds;
    /**
     * The saved* fields hold the course, language and level values committed when the last pass
     * finished in loadNextOrFinish. startGeneration, hasItemChanged and isCurrentCourse compare
     * the live values against them to detect a switch.
     */
    private String savedLevelIds;
    private GenerateThread generateThread;
    private DashboardGenerator.CallbackHolder callbackHolder;
    private WeakReference<NestedScrollView> scrollViewRef;
    private WeakReference<LinearLayout> containerRef;
    /**
     * The item list from the previous render, handed in by the caller. hasItemChanged indexes it
     * by position, and findItemByTopicId searches it by id to carry over the expanded state,
     * subtopics and previous progress.
     */
    private ArrayList cachedItems;
    /**
     * Topic ids to load in the current pass. startGeneration treats null as a full load: it sets
     * initialLoad and replaces null with a copy of topicIds. GenerateThread removes ids whose
     * topic fails to load.
     */
    private ArrayList<Integer> pendingIds;
    /**
     * Full ordered topic id list for the course. An id's index here is the child index of its card
     * in the container, and it also decides first/middle/last in computePositionType. It is filled
     * lazily by loadTopicIds and cleared when startGeneration resets.
     */
    private ArrayList<Integer> topicIds;
    /**
     * Only the second constructor creates this. updateOrAddItemView returns early when it is null,
     * so an instance built with the first constructor never places topic cards.
     */
    private AsyncLayoutInflater asyncInflater;

    private int languageId;
    private int courseId;
    private int savedLanguageId;
    private int savedCourseId;

    /**
     * Set false by startGeneration and true once the first changed item of a pass is handed to
     * updateOrAddItemView. notifyItemLoaded advances only while it is true, so an inflation
     * callback that arrives after a reset stops instead of continuing the old chain.
     */
    private boolean ready;
    /**
     * When getChapter() returns 1, topic and subtopic queries add an "Adult != 1" filter.
     * startGeneration stores the chapter and display mode in lastVersion and lastRevision to
     * notice changes between passes.
     */
    private GameSettings2 progress;
    /**
     * Subscription state for the course. When true, isLocked never reports a lock, and the
     * more-levels card shows the moreUnlocked text.
     */
    private boolean unlocked;

    /**
     * Both lastVersion and lastRevision stay -1 until the first startGeneration. Because
     * lastRevision is compared without a -1 guard, the first call takes the reset branch unless
     * getDisplayMode() itself returns -1.
     */
    private int lastVersion = -1;
    private int lastRevision = -1;
    /**
     * Set to the size of topicIds during an initial load and reported through onPositionChanged
     * when the pass ends.
     */
    private int lastPosition = 0;
    /**
     * Pixel offset the scroll view should move to. It is kept current by onScrollChanged and set
     * to a card's top plus 7dp when a card is laid out or expanded.
     */
    private int scrollTarget;
    /**
     * Index of the topic whose layout last set scrollTarget. -1 means no automatic scroll is
     * pending, and autoScroll resets it to -1 after it fires.
     */
    private int scrollAnchor = -1;
    private boolean initialLoad = false;
    /**
     * Supplies the word, media and subtopic counts shown on cards. It is rebuilt for the current
     * courseId on every startGeneration.
     */
    private ProgressSyncTask levelStats;
    /**
     * The card of the first subtopic under the first words topic, captured in bindItemViewContent.
     * showTutorial anchors its hint on it and does nothing while it is null.
     */
    private View firstCardView;

    /// Orchestrates the dashboard generation: loads topics and subtopics,
    /// computes progress, and dynamically injects item views into a scrollable container.
    public DashboardGenerator(Context context, int anInt)
    {
        // No scroll view, container or inflater is set here, so only the data-side state is
        // prepared.
        contextRef = new WeakReference<>(context);
        appType = anInt;
        courseId = AppUtils.getStoredLanguageId(context);
        levelIds = AppUtils.getDescriptorText(context, anInt);
        // The saved* copies start equal to the live values, so isCurrentCourse and hasItemChanged
        // treat this state as committed until a pass finishes.
        savedLevelIds = levelIds;
        savedCourseId = courseId;
        languageId = AppUtils.getLanguageId(context);
        savedLanguageId = languageId;
        // The ProgressSyncTask is constructed and then initialized with the same course.
        // startGeneration repeats this same pair for each pass.
        levelStats = new ProgressSyncTask(context, courseId);
        levelStats.initialize(context, courseId);
        // Captured so that the first startGeneration can compare the subscription state against
        // this value.
        progress = AppPreferences.getSettingsForCurrentCourse(context);
        unlocked = SubscriptionManager.getInstance(context).isActiveForCourse(courseId);
    }

    /// Creates a generator bound to the scroll view and to the container that receives the topic views.
    public DashboardGenerator(Context context, int newCourseId, int appType, NestedScrollView scrollView, LinearLayout container)
    {
        // Unlike the first constructor, this one leaves progress, unlocked and levelStats unset.
        // startGeneration fills them, so it must run before topics load or expand: querySubtopics
        // and loadTopicIds read progress.getChapter().
        contextRef = new WeakReference<>(context);
        courseId = newCourseId;
        levelIds = AppUtils.getDescriptorText(context, appType);
        savedLevelIds = levelIds;
        savedCourseId = courseId;
        languageId = AppUtils.getLanguageId(context);
        savedLanguageId = languageId;
        this.appType = appType;
        scrollViewRef = new WeakReference<>(scrollView);
        containerRef = new WeakReference<>(container);
        asyncInflater = new AsyncLayoutInflater(context);
        // Every scroll change is routed to onScrollChanged, which keeps scrollTarget tracking the
        // user's position.
        scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) ->
                onScrollChanged(v, scrollX, scrollY, oldScrollX, oldScrollY));
    }

    // Keeps the scroll target in line with the current offset;
    // a jump to 0 from an offset above 300 leaves the previous target.
    private void onScrollChanged(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY)
    {
        // Example: a jump from 450 to 0 keeps the old scrollTarget, while a move from 200 to 0
        // sets it to 0.
        scrollTarget = (scrollY == 0 && oldScrollY > 300) ? scrollTarget : scrollY;
    }

    /// Called once a tutorial card is inflated: tags it, inserts it into the container and binds it.
    private void insertTutorialItem(int position, TopicData topicData, int loadType, StepCallback callback, View view, int resid, ViewGroup parent)
    {
        // The tag differs from the "letters"/"rules" + courseId tags that updateOrAddItemView
        // expects for alphabet topics. A tutorial card found in a slot is therefore removed and
        // inflated again, never rebound in place.
        view.setTag("tutorial" + courseId);
        new StringBuilder().append(position).append(" ").append(topicData.getTitle()).append(" insertItem");
        // updateItemView ends with callback.onStepDone, which moves the placement chain to the
        // next pending item.
        addViewAt(view, position);
        updateItemView(view, loadType, position, topicData, callback);
    }

    private void bindItemView(String tag, boolean isTutorial, SubtopicData subtopicData, LinearLayout linearLayout, int childIndex, View view, TopicData topicData, ArrayList subtopics, int topicId, boolean isExpandable, View itemView, int resid, ViewGroup parent)
    {
        // The tag is the same kind string refreshItemViews compares, case-insensitively, before it
        // reuses an existing child instead of inflating a new one.
        itemView.setTag(tag);
        // Height by kind: 65dp for the tutorial entry, 132dp for the -146 more-levels entry that
        // loadSubtopicItems appends, and 92dp for ordinary subtopic cards.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                AppUtils.dpToPixels(isTutorial ? 65.0f : subtopicData.getSubtopicId() == -146 ? 132.0f : 92.0f)
        );
        // A child already at this index is one whose tag did not match the expected kind, so it is
        // removed and the new card takes its slot in the subtopic order.
        if (linearLayout.getChildAt(childIndex) != null)
            linearLayout.removeViewAt(childIndex);

        linearLayout.addView(itemView, childIndex, params);
        bindItemViewContent(view, itemView, topicData, subtopicData, subtopics, topicId, childIndex, isExpandable);
    }


    /// Called once a letters or rules card is inflated: tags it, inserts it into the container and binds it.
    private void insertLetterOrRuleItem(TopicData topic, int position, int loadType, StepCallback callback, View view, int resid, ViewGroup parent)
    {
        // isCompleted() selects the rules tag over the letters tag, the same choice bindTopicCard
        // makes for the status text. updateOrAddItemView checks this tag later to decide whether
        // the card can be rebound.
        view.setTag((topic.isCompleted() ? "rules" : "letters")+ courseId);
        addViewAt(view, position);
        updateItemView(view, loadType, position, topic, callback);
    }

    /// Called once a words or phrases card is inflated: tags it, inserts it into the container and binds it.
    private void insertWpItem(int position, TopicData topic, int loadType, StepCallback callback, View view, int resid, ViewGroup parent)
    {
        // Words and phrases cards get a fixed tag. updateOrAddItemView checks tags only for
        // alphabet topics, so an existing child at the index is always rebound in place.
        view.setTag("wp");
        new StringBuilder().append(position).append(" ").append(topic.getTitle()).append(" insertItem");
        addViewAt(view, position);
        updateItemView(view, loadType, position, topic, callback);
    }

    private void onScrollAnimated(ValueAnimator animator)
    {
        // Applies each animated value as the vertical scroll position. Frames are skipped once the
        // scroll view has been collected.
        int animatedY = (int) animator.getAnimatedValue();
        if (scrollViewRef.get() != null)
        {
            scrollViewRef.get().scrollTo(0, animatedY);
        }
    }

    /**
     * When isExpandable is true and the list is open, this collapses it. In every other case it
     * reloads the subtopics from the database, makes sure an ExpandableView with a vertical
     * container sits under the card, and binds one card per subtopic: a child with a matching tag
     * is reused, otherwise one is inflated asynchronously. bindItemViewContent then opens the list
     * when it reaches the last subtopic.
     */
    private void refreshItemViews(View view, TopicData topicData, int position, boolean isExpandable)
    {
        LinearLayout subTextView = view.findViewById(ViewIds.subtopicsHolder);
        ExpandableView expandableRelative = view.findViewById(ViewIds.expandableView);
        LinearLayout subContainer = view.findViewById(ViewIds.subtopicsContainer);
        if (isExpandable && expandableRelative != null && expandableRelative.isExpanded())
        {
            expandableRelative.animateCollapse();
            topicData.setExpanded(false);
        }
        else
        {
            topicData.setExpanded(true);
            // For alphabet topics, topicData.isCompleted() is passed as the isLetter flag. The
            // cached copy of the topic supplies previous subtopic progress, so the bars animate
            // from the old value to the new one.
            ArrayList<SubtopicData> subtopics = appType == 1 ? loadAlphabetSubtopics(contextRef.get(), findItemByTopicId(topicData.getTopicId()), topicData.getTopicId(), topicData.isCompleted()) : loadSubtopicItems(contextRef.get(), findItemByTopicId(topicData.getTopicId()), topicData.getTopicId(), appType, levelIds, false);
            topicData.setSubtopics(subtopics);
            new StringBuilder().append(position).append(" ").append(topicData.getTitle()).append(" ").append(subContainer != null ? subContainer.getChildCount() : 0).append(" ").append(topicData.getSubtopicCount());
            // The whole holder is rebuilt when no ExpandableView or container exists, or when the
            // child count differs from the new list. Example: 5 existing cards and 6 loaded
            // subtopics clears the holder and creates fresh views.
            if (expandableRelative == null || subContainer == null || subContainer.getChildCount() != subtopics.size())
            {
                subTextView.removeAllViews();
                new StringBuilder().append(position).append(" ").append(topicData.getTitle()).append(" addView");
                expandableRelative = new ExpandableView(contextRef.get());
                expandableRelative.setId(ViewIds.expandableView);
                // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the expandable area spans the
                // card width and wraps its content height.
                subTextView.addView(expandableRelative, -1, -2);
                // resetHeight runs only when there was no container before, that is, on the first
                // build under this card.
                if (subContainer == null)
                    expandableRelative.resetHeight();
                subContainer = new LinearLayout(contextRef.get());
                subContainer.setId(ViewIds.subtopicsContainer);
                subContainer.setOrientation(LinearLayout.VERTICAL);
                expandableRelative.addView(subContainer, -1, -2);
            }

            for (int i = 0; i < subtopics.size(); i++)
            {
                SubtopicData subTopicData = subtopics.get(i);
                boolean isTutorial = subTopicData.getSubtopicId() == -145;
                String tag = appType == 1 ? (isTutorial ? "tutorial_view" : topicData.isCompleted() ? "rule_view" : "abc_view") : subTopicData.getSubtopicId() == -146 ? "more_view" : "wp_view";
                // A child is reused only when its tag equals the expected kind. Otherwise a new
                // card is inflated and bindItemView replaces the child at the same index.
                if (subContainer.getChildAt(i) != null && (String.valueOf(subContainer.getChildAt(i).getTag())).equalsIgnoreCase(tag))
                    bindItemViewContent(view, subContainer.getChildAt(i), topicData, subTopicData, subtopics, position, i, isExpandable);
                else
                {
                    int resId = appType == 1 ? (isTutorial ? ResourceIdsMain.tutorialSubtopic : topicData.isCompleted() ? ResourceIdsMain.ruleSubtopic : ResourceIdsMain.letterSubtopic) : subTopicData.getSubtopicId() == -146 ? ResourceIdsMain.moreSubtopic : ResourceIdsMain.wpSubtopic;
                    // The container and index are copied into finals because the inflation
                    // callback runs later and captures them.
                    final LinearLayout finalSubContainer = subContainer;
                    final int index = i;
                    asyncInflater.inflate(
                            resId,
                            null,
                            (v, resid, p) -> bindItemView(
                                    tag,
                                    isTutorial,
                                    subTopicData,
                                    finalSubContainer,
                                    index,
                                    view,
                                    topicData,
                                    subtopics,
                                    position,
                                    isExpandable,
                                    v,
                                    resid,
                                    p
                            ));
                }
            }
        }
    }


    /// Records the scroll target for the topic once it is laid out.
    private void scrollOnLayout(View view, int position)
    {
        // The listener removes itself first, so it fires once per registration after the card has
        // a real position. That is when view.getTop() becomes meaningful for scrollTarget.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                scrollTarget = view.getTop() + AppUtils.dpToPixels(7);
                scrollAnchor = position;
                // When the card is the last one in topicIds, no later step would call autoScroll,
                // so it is triggered here with the last index. Example: 8 topics and position 7
                // calls autoScroll(7).
                if (topicIds != null && !topicIds.isEmpty()&& scrollAnchor >=0 && scrollAnchor==topicIds.size()-1)
                    autoScroll(topicIds.size()-1);
            }
        });
    }

    private void animateScrollTo(int targetY)
    {
        // The scroll is skipped only when both hasChallengeAlphabet and a daily challenge are
        // available. With duration 0 the animator lands on targetY at once through
        // onScrollAnimated.
        if (!AppUtils.hasChallengeAlphabet(contextRef.get()) || !new ChallengeManager().isDailyAvailable(contextRef.get()))
        {
            ValueAnimator animator = ValueAnimator.ofInt(scrollViewRef.get().getScrollY(), targetY);
            animator.setDuration(0);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.addUpdateListener(animation -> onScrollAnimated(animation));
            animator.start();
        }
    }

    /**
     * Binds a topic card. The card color, text color, accent and progress drawable all cycle
     * through six variants by position.
     */
    private void bindTopicCard(View itemView, TopicData topic, int position)
    {
        if (topic == null || itemView == null)
            return;
        View idTopic= itemView.findViewById(ViewIds.topicItem);
        // The first card is marked with a tag only when appType equals
        // AppUtils.getStoredLanguageIndex.
        if(position==0&&appType==AppUtils.getStoredLanguageIndex(contextRef.get())&&idTopic!=null)
            idTopic.setTag("topicFirstDashboard");
        CardView cardView = itemView.findViewById(ViewIds.cardView);
        ImageView topImage = itemView.findViewById(ViewIds.topicImage);
        TextViewCustom title = itemView.findViewById(ViewIds.topicTitle);
        TextViewCustom status = itemView.findViewById(ViewIds.statusText);
        ImageView check = itemView.findViewById(ViewIds.checkImage);

        cardView.setCardBackgroundColor(ContextCompat.getColor(contextRef.get(), getCardColor(position)));
        topImage.setImageResource(topic.getImageId());
        title.setText(topic.getTitle());

        // The alphabet tutorial topic (-145) gets only its color, image and title. Other alphabet
        // topics also get a progress bar, a count and a letters or rules status.
        if (appType == 1)
        {
            if (topic.getTopicId() != -145)
            {
                TextViewCustom count = itemView.findViewById(ViewIds.countText);
                animateProgress(itemView.findViewById(ViewIds.progressBar), topic.getProgress().getLastProgressIn(), topic.getProgress().getProgressIn());
                count.setTextColor(ContextCompat.getColor(contextRef.get(), getTextColor(position)));
                count.setText(String.valueOf(topic.getScores()[0]));
                status.setText(contextRef.get().getResources().getString(topic.isCompleted() ? ResourceIds2.rulesStatus : ResourceIds2.lettersStatus));
                // The check mark is tinted with the card's accent and shown only when progress
                // reaches 1.0 or more. Below that it stays INVISIBLE so the layout does not shift.
                if(topic.getProgress().getProgressIn()>=1f)
                    AppUtils.tintDrawable(check.getDrawable(),ContextCompat.getColor(contextRef.get(), getCardStrokeColor(position)));
                check.setVisibility(topic.getProgress().getProgressIn()>=1f?View.VISIBLE:View.INVISIBLE);
            }
        }
        else
        {

            TextViewCustom passed = itemView.findViewById(ViewIds.passedText);
            TextViewCustom range = itemView.findViewById(ViewIds.rangeText);

            ProgressBar progressIn = itemView.findViewById(ViewIds.progressIn);
            ProgressBar progressAc = itemView.findViewById(ViewIds.progressAc);
            ProgressBar progressKn = itemView.findViewById(ViewIds.progressKn);
            View barContainer = itemView.findViewById(ViewIds.progressContainer);

            // The three bars are drawn stacked: knowledge on its own, while the in and ac bars add
            // knowledge to their own value. Example: knowledge 0.2 and in 0.3 fill the in bar to
            // 0.5, so it shows beyond the knowledge part.
            float knowledge = topic.getProgress().getLastProgressKn();
            float inProg = knowledge + topic.getProgress().getLastProgressIn();
            float acProg = knowledge + topic.getProgress().getLastProgressAc();
            float knowledgeFinal = topic.getProgress().getProgressKn();
            float inFinal = knowledgeFinal + topic.getProgress().getProgressIn();
            float acFinal = knowledgeFinal + topic.getProgress().getProgressAc();
            passed.setTextColor(ContextCompat.getColor(contextRef.get(), getTextColor(position)));
            passed.setText(String.valueOf(topic.getScores()[0]));
            range.setTextColor(ContextCompat.getColor(contextRef.get(), getTextColor(position)));
            range.setText("/" + topic.getScores()[1]);
            status.setText(contextRef.get().getResources().getString(appType == 2 ? ResourceIds2.wordsStatus : ResourceIds2.phrasesStatus));
            animateProgress(progressIn, inProg, inFinal);//animation on change
            animateProgress(progressAc, acProg, acFinal);//animation on change
            animateProgress(progressKn, knowledge, knowledgeFinal);//animation on change
            progressKn.setProgressDrawable(ContextCompat.getDrawable(contextRef.get(), getProgressDrawable(position)));

            // Completion is judged on the stacked in value. Example: knowledge 0.6 and in 0.4 give
            // 1.0, so the check is shown.
            if(inFinal>=1f)
                AppUtils.tintDrawable(check.getDrawable(),ContextCompat.getColor(contextRef.get(), getCardStrokeColor(position)));
            check.setVisibility(inFinal>=1f?View.VISIBLE:View.INVISIBLE);

            // Tapping the bar area opens a ResultDialog with the same 1 to 6 color index used for
            // the card and the final stacked values.
            new AlphaTouchListener(barContainer, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback()
            {
                @Override
                public boolean onTouched(View view)
                {
                    new ResultDialog().show(contextRef.get(), (position % 6) + 1, appType, topic.getTopicId(),-1, inFinal, acFinal, knowledgeFinal, topic.getScores()[1]);
                    return false;
                }
            });
        }
    }

    /**
     * The holder is created lazily, so callbacks set before or after generation starts are both
     * picked up.
     */
    public void setCallback(DashboardGenerator.DashboardCallback callback)
    {
        DashboardGenerator.CallbackHolder.setCallback(ensureCallbackHolder(), callback);
    }

    public void showTutorial(TutorialOverlay tutorial)
    {
        // Nothing is scheduled until a words subtopic card has set firstCardView, or when the
        // context is not a MainActivity.
        if (tutorial != null && contextRef != null && firstCardView != null && contextRef.get() instanceof MainActivity)
            tutorial.scheduleStageFlow((Activity) contextRef.get(), new HintInfo(appType, -1, firstCardView, null, true, null, -1, -1), 50);
    }

    /// Starts the generation of the dashboard. If a generation thread is already running,
    /// it is safely stopped before starting a new one.
    public void startGeneration(ArrayList<TopicData> cachedItems, ArrayList<Integer> pendingIds)
    {
        // cancel only sets a flag. The old thread may finish its current query, but it checks the
        // flag between topics and before posting results, and its UI block also returns once
        // generateThread points to a newer thread.
        if (generateThread != null)
        {
            generateThread.cancel();
        }
        // Current settings are read fresh so they can be compared with the values captured at
        // construction or at the end of the last pass.
        int newCourseId = AppUtils.getStoredLanguageId(contextRef.get());
        int tempLanguageId = AppUtils.getLanguageId(contextRef.get());
        String tempLevelIds = AppUtils.getDescriptorText(contextRef.get(), appType);
        boolean tempUnlocked = SubscriptionManager.getInstance(contextRef.get()).isActiveForCourse(newCourseId);
        progress = AppPreferences.getSettingsForCurrentCourse(contextRef.get());
        // A change in subscription, course, language, level list, chapter (after the first pass)
        // or display mode discards all cached data. Example: switching from course 5 to 7 makes
        // newCourseId differ from savedCourseId.
        if (tempUnlocked!= unlocked || newCourseId != savedCourseId || tempLanguageId != savedLanguageId || ((lastVersion != -1 && lastVersion != progress.getChapter()) || lastRevision != progress.getDisplayMode())||
                !savedLevelIds.equalsIgnoreCase(tempLevelIds))//Reset of all data and building.
        {
            // cachedItems and pendingIds here are the parameters, so nulling them makes the field
            // assignments below store null. That forces a full reload with initialLoad set.
            cachedItems = null;
            topicIds = null;
            courseId = newCourseId;
            languageId = tempLanguageId;
            levelIds = tempLevelIds;
            pendingIds=null;
        }
        // The chapter and display mode are recorded after the comparison, so the next call
        // compares against this pass.
        lastVersion = progress.getChapter();
        lastRevision = progress.getDisplayMode();
        unlocked = tempUnlocked;
        this.cachedItems = cachedItems;
        this.initialLoad = pendingIds==null;
        // For a full load, loadTopicIds fills topicIds if needed and returns a copy of it. A given
        // list is returned unchanged.
        this.pendingIds = loadTopicIds(pendingIds);
        levelStats = new ProgressSyncTask(contextRef.get(), courseId);
        levelStats.initialize(contextRef.get(), courseId);
        Logger.getInstance().log("jrenioregtrekv", "start generate dashboard course: " + courseId + ", app:"+appType);
        // Clearing ready and loadedItems before the thread starts keeps UI steps from an older
        // pass from advancing on the new data.
        ready = false;
        loadedItems.clear();
        generateThread = new GenerateThread();
        generateThread.start();
    }

    /**
     * Runs the full subtopic query and checks only whether it returned rows. GenerateThread drops
     * words and phrases topics that have none in the current levels.
     */
    private boolean hasSubtopics(int topicId, String levelIds)
    {
        return querySubtopics(contextRef.get(), topicId, appType, levelIds).size() != 0;
    }

    /**
     * Index 1 of countSubtopics counts subtopics that exist in all of the course's levels but not
     * in levelIds.
     */
    private boolean hasExtraSubtopics(int loadType, int topicId)
    {
        return countSubtopics(contextRef.get(), loadType, topicId)[1] > 0;
    }

    private void animateProgress(ProgressBar view, float start, float end)
    {
        // Progress fractions are scaled by 1000 into integers, so 0.35 becomes 350. The bar
        // animates from the old value to the new one over 360 ms.
        ValueAnimator va = ValueAnimator.ofInt((int) (start * 1000), (int) (end * 1000));
        int duration = 360;
        va.setDuration(duration);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                view.setProgress((Integer) animation.getAnimatedValue());
            }
        });
        va.start();
    }

    private boolean isCurrentCourse(int savedCourseId)
    {
        // True only while the stored course id and the level list both still match the values
        // committed by the last finished pass. Callers pass the savedCourseId field.
        return AppUtils.getStoredLanguageId(contextRef.get()) == savedCourseId && levelIds.equalsIgnoreCase(savedLevelIds);
    }

    private void autoScroll(int position)
    {
        if (topicIds == null || topicIds.isEmpty())
            return;
        // The scroll fires when the placement step reaches four topics past the anchor, or the
        // last topic if that comes first. Example: 10 topics and anchor 2 fire at position 6, and
        // anchor 8 fires at 9.
        if (scrollTarget >= 0 && scrollAnchor >= 0&&position>=Math.min(topicIds.size()-1,scrollAnchor+4))
        {
            // Clearing the anchor makes each registered scroll target fire once. The alphabet list
            // uses a slower 500 ms animation than the 200 ms used elsewhere.
            scrollAnchor = -1;
            ObjectAnimator animator = ObjectAnimator.ofInt(scrollViewRef.get(), "scrollY", scrollTarget);
            animator.setInterpolator(new FastOutSlowInInterpolator());
            animator.setDuration(appType==1?500:200);
            animator.start();
        }
    }

    public void stopGeneration()
    {
        if (generateThread != null)
        {
            Logger.getInstance().log("jrenioregtrekv", "destroy generate dashboard " + courseId + " " + appType);
            generateThread.cancel();
        }
    }

    /**
     * Handles a tap on a topic card. When the course has changed since the last pass, it asks the
     * host to refresh through onRefresh2 instead of touching the views.
     */
    public void expandTopic(View view, TopicData topicData, int position)
    {
        new StringBuilder().append("expandTopic: ").append(topicData.getTitle()).append(" ").append(position);
        if (isCurrentCourse(savedCourseId))
        {
            if (callbackHolder != null && DashboardGenerator.CallbackHolder.getCallback(callbackHolder) != null)
                DashboardGenerator.CallbackHolder.getCallback(callbackHolder).onTopicClick(courseId, appType, topicData, position);
            // The tutorial topic only notifies the host. Other topics are remembered as last
            // opened, and updateItemView uses that to reopen them on the next build.
            if (topicData.getTopicId() != -145)
            {
                AppPreferences.setLastOpenedTopic(contextRef.get(), courseId, appType, topicData.getTopicId());
                ExpandableView expandableRelative = view.findViewById(ViewIds.expandableView);
                if (expandableRelative != null)
                {
                    // When the list is about to open, the card is scrolled to its top plus 7dp
                    // after a short delay (200 ms for the alphabet), so the scroll starts once the
                    // layout has begun to change.
                    if (!expandableRelative.isExpanded())
                    {
                        new Handler().postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                scrollTarget = view.getTop() + AppUtils.dpToPixels(7);
                                ObjectAnimator animator = ObjectAnimator.ofInt(scrollViewRef.get(), "scrollY", scrollTarget);
                                animator.setInterpolator(new FastOutSlowInInterpolator());
                                animator.setDuration(400);
                                animator.start();
                            }
                        }, appType==1 ? 200 : 0);

                    }

                }
                // isExpandable true makes refreshItemViews collapse an open list and open a closed
                // one with animation.
                refreshItemViews(view, topicData, position, true);
            }
        }
        else
        {
            if (callbackHolder != null && DashboardGenerator.CallbackHolder.getCallback(callbackHolder) != null)
                DashboardGenerator.CallbackHolder.getCallback(callbackHolder).onRefresh2();
        }
    }

    public void toggleTopic(View view, TopicData topicData, int position)
    {
        // A collapsed topic is expanded. An already expanded topic is only scrolled into view, not
        // collapsed.
        if (!topicData.isExpanded())
        {
            topicData.setExpanded(false);
            expandTopic(view, topicData, position);
        }
        else
        {
            scrollTarget = view.getTop() + AppUtils.dpToPixels(7);
            ObjectAnimator animator = ObjectAnimator.ofInt(scrollViewRef.get(), "scrollY", scrollTarget);
            animator.setDuration(400);
            animator.setInterpolator(new FastOutSlowInInterpolator());
            animator.start();
        }
    }

    /**
     * Binds or rebinds one topic card, sets its click handling and its expanded state, and always
     * ends the step with callback.onStepDone, even when view is null, so the placement chain keeps
     * moving.
     */
    private void updateItemView(View view, int loadType, int position, TopicData topicData, StepCallback callback)
    {
        if (view != null)
        {
            bindTopicCard(view, topicData, position);
            // The last card (position type 3) and the single alphabet card of type 5 get a bottom
            // margin. The margin is changed on the existing LayoutParams object.
            if (loadType == 3 || loadType == 5)
            {
                View cardView = view;
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) cardView.getLayoutParams();
                params.setMargins(0, 0, 0, contextRef.get().getResources().getDimensionPixelSize(DimenRes.itemBottomMargin));
            }
            // The first alphabet card in the type 5 case starts expanded, and scrollOnLayout
            // records its scroll target. This branch sets no tap listener on it.
            if (position == 0 && appType==1 && loadType == 5)
            {
                topicData.setExpanded(true);
                scrollOnLayout(view, position);
            }
            else
            {
                CardView card = view.findViewById(ViewIds.cardView);
                AlphaTouchListener alphaTouchListener = new AlphaTouchListener(card, true);
                alphaTouchListener.setTouchListener(createClickListener(view, topicData, position));
            }
            // The topic last opened for this course and appType is reopened on a fresh build,
            // meaning when the card has no ExpandableView yet.
            if (view.findViewById(ViewIds.expandableView) == null && AppPreferences.getLastOpenedTopic(contextRef.get(), courseId, appType)== topicData.getTopicId())
            {
                topicData.setExpanded(true);
                scrollOnLayout(view, position);
            }
            autoScroll(position);
            new StringBuilder().append(topicData.getTitle()).append(" ").append(topicData.isExpanded());
            ExpandableView expandableRelative = view.findViewById(ViewIds.expandableView);
            // A collapsed topic stays closed, except that on the first dashboard start per appType
            // the first words or phrases topic is opened once and the flag is stored. Expanded
            // topics rebuild their list with isExpandable false, which shows it without animation.
            if (!topicData.isExpanded()&&(expandableRelative==null||!expandableRelative.isExpanded()))
            {
                if ((appType == 2 || appType == 3)&&position==0&&!AppPreferences.isDashFirstStart(contextRef.get(),appType))
                {
                        AppPreferences.setDashFirstStart(contextRef.get(),appType,true);
                        refreshItemViews(view, topicData, position, false);
                }
            }
            else
            {
                AppPreferences.setDashFirstStart(contextRef.get(),appType,true);
                refreshItemViews(view, topicData, position, false);
            }
        }
        callback.onStepDone();
    }

    private AlphaTouchListener.AlphaTouchCallback createClickListener(View view, TopicData topicData, int position)
    {
        // Returning false from the callback leaves the touch handling inside AlphaTouchListener
        // unchanged.
        return clickedView -> onTopicClick(view, topicData, position, clickedView);
    }

    /**
     * With isLetter true, a tutorial entry (-145) comes first, the rows are TypeID 7 media joined
     * to another Media row for the title parts, and counts come from countChildMediaItems. With
     * false, TypeID 9 rows are read, and each gets fixed counts of {1, 1}.
     */
    public ArrayList loadAlphabetSubtopics(Context context, TopicData topicData, int topicId, boolean isLetter)
    {
        ArrayList subtopicData = new ArrayList<>();
        try
        {
            LearningDatabase sqLiteDatabase = AlphabetDatabase.getInstance(context);
            if (isLetter)
            {
                subtopicData.add(new SubtopicData(-145, context.getResources().getString(ResourceIds2.tutorialTitle), null,null, null, false));
            }
            int subtab= isLetter?7:9;
            String query ="";
            if(isLetter)
            {
                query ="Select t.MediaID, l.InfoS1, l.InfoS2 from (Select * from Media where LanguageID = "+courseId+" and TypeID = "+subtab+" and ParentMediaID = "+topicId+" order by OrderID ASC) as t Join Media as l on l.MediaId = t.InfoN2";
            }
            else
                query ="Select MediaID, InfoS1, InfoS2 from Media where LanguageID = "+courseId+" and TypeID = "+subtab+" and ParentMediaID = "+topicId+" order by OrderID ASC";
            Logger.getInstance().log("gfegrdsfsdeger", "Alphabet Subtopic query: " + query);
            ArrayList<String[]> list = new ArrayList<>();
            Cursor cursor = sqLiteDatabase.query(query);
            // Rows are read only when the database reports ready and the cursor has rows.
            // Otherwise only the tutorial entry, if any, is returned.
            if (cursor != null)
            {
                if (sqLiteDatabase.isReady() && cursor.getCount() > 0)
                {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast())
                    {
                        list.add(new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2)});
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
            if (!list.isEmpty())
            {
                ProgressReader  reader=new ProgressReader ();
                for (int i = 0; i < list.size(); i++)
                {
                    int subTopicId = Integer.parseInt(list.get(i)[0]);
                    String title = list.get(i)[1];
                    // The second title column is appended only when it is not null, so a row with
                    // null InfoS2 keeps InfoS1 alone.
                    if (list.get(i)[2] != null)
                        title += list.get(i)[2];
                    float progressValue = isLetter ? reader.getTopicProgress(context, courseId, subTopicId) : reader.getSubtopicProgress(context, courseId, topicId, subTopicId);
                    SubtopicData subTopicData = findSubItem(topicData, subTopicId);
                    // The previous value comes from the cached subtopic with the same id, or 0
                    // when there is none, so a new subtopic's bar animates up from empty.
                    float progressLast=subTopicData!=null?subTopicData.getProgress().getProgressIn():0f;
                    ProgressData progressData = new ProgressData(progressLast, progressValue);
                    // The flag passed to isLocked is !isLetter, so rows read with isLetter false
                    // lock from index 10 and letter rows from index 4. Example: 6 letter rows
                    // without a subscription lock rows 4 and 5.
                    boolean needUnlock = isLocked(!isLetter, i);
                    int[] statsWpSub = new int[2];
                    if(isLetter)
                    {
                        statsWpSub =levelStats.countChildMediaItems(subTopicId);
                    } else
                    {
                        statsWpSub[0]=1;
                        statsWpSub[1]=1;
                    }
                    subtopicData.add(new SubtopicData(subTopicId, title, null, progressData, statsWpSub,needUnlock));
                }
            }
        }
        catch (Exception e)
        {
        }
        // Any exception ends the reading early, and the entries built so far are returned.
        return subtopicData;
    }
    private int getTopIconRes(int iconTab, boolean isRules)
    {
        if (isRules)
            return ResourceIds.rulesTopIcon;
        // Course 3 uses course-specific icon names and has no fallback icon.
        if (courseId == 3)
            return AppUtils.getDrawableId(contextRef.get(), "d_abc_top_" + courseId + "_" + iconTab);
        // Other courses look up a drawable named by iconTab and fall back to the default icon when
        // the lookup returns 0.
        int res = AppUtils.getDrawableId(contextRef.get(), "d_abc_top_" + iconTab);
        return  res!=0?res : ResourceIds.defaultAbcTopIcon;
    }

    public ProgressData computeProgress(ProgressData interProgress, int topicId, boolean isCompleted)
    {
        // Rules topics use the course-wide average and letters topics use the topic's own
        // progress.
        float progressAc =isCompleted ? new ProgressReader ().getCourseAverage(contextRef.get(), courseId) : new ProgressReader().getTopicProgress(contextRef.get(), courseId, topicId);
        // The cached current value goes in the first slot and the fresh reading in the second, the
        // same order loadAlphabetSubtopics uses for previous and new progress. With no cached
        // progress both slots get the fresh value, so nothing animates.
        float progressIn = interProgress!= null ? interProgress.getProgressIn() : progressAc;
        return new ProgressData(progressIn, progressAc);
    }

    private void loadItemOnUiThread(int positionType, int topicIndex, int positionChild, TopicData topicData)
    {
        ((Activity) contextRef.get()).runOnUiThread(new Runnable()
        {
            // Reports the placed item to the host and, while ready is still true, moves on to the
            // next pending index.
            public final void notifyItemLoaded(int type, int topicIndex, TopicData topicData, int positionChild)
            {
                if (callbackHolder != null && DashboardGenerator.CallbackHolder.getCallback(callbackHolder) != null)
                    DashboardGenerator.CallbackHolder.getCallback(callbackHolder).onItemLoaded(type, topicIndex, topicData);
                if (ready)
                    loadNextOrFinish(positionChild + 1);
            }

            @Override
            public void run()
            {
                boolean changed = hasItemChanged(topicIndex, topicData);
                Logger.getInstance().log("fliherveuiklvrev" + appType, changed + " " + topicData.getTopicId());
                // An item equal to the cached one leaves its view untouched and moves straight to
                // the next index. A pass where nothing changed still reaches loadNextOrFinish's
                // end branch.
                if (!changed)
                {
                    loadNextOrFinish(positionChild + 1);
                    return;
                }
                ready = true;
                updateOrAddItemView(positionType, topicIndex, topicData, () -> notifyItemLoaded(positionType, topicIndex, topicData, positionChild));
                // After the first topic is placed, the view jumps back to the recorded scroll
                // target so a rebuild keeps the user's position.
                if (positionType == 1&&scrollTarget>0)
                    animateScrollTo(scrollTarget);
            }
        });
    }

    /**
     * Returns {subtopics in levelIds, additional subtopics found only in the course's other
     * levels}. Example: 8 subtopics across all levels with 5 in levelIds gives {5, 3}. Tab 2 reads
     * the words database and any other value reads phrases. Failures leave zeros.
     */
    private int[] countSubtopics(Context context, int tab, int topicId)
    {
        int[] ints = new int[2];
        try
        {

            String query = "Select SubtopicID from Groups where TopicID = " + topicId + " and LevelID in(" + levelIds + ") group by SubtopicID";
            String queryFull = "Select SubtopicID from Groups where TopicID = " + topicId + " and LevelID in (Select LevelID from Category where LanguageID = " + courseId + ") group by SubtopicID";
            LearningDatabase db = tab == 2 ? WordsDbHelper.getWordsInstance(context) : PhrasesDatabase.getInstance(context);
            Cursor cursor = db.query(query);
            if (cursor != null)
            {
                ints[0] = cursor.getCount();
                cursor.close();
            }
            cursor = db.query(queryFull);
            if (cursor != null)
            {
                ints[1] = cursor.getCount() - ints[0];
                cursor.close();
            }
        }
        catch (Exception ex)
        {
        }
        return ints;
    }

    /**
     * Inflates a new card when the slot is empty. It also does so when this is the last topic but
     * more children follow it, or when an alphabet slot's tag no longer matches letters/rules for
     * this course. Otherwise the existing card is rebound. The early return skips the callback, so
     * the chain stops there.
     */
    private void updateOrAddItemView(int positionType, int topicIndex, TopicData topicData, StepCallback callback)
    {
        if (containerRef == null || topicData == null||asyncInflater==null)
            return;
        final LinearLayout insertLinearLayout = containerRef.get();
        if (insertLinearLayout.getChildAt(topicIndex) == null || ((positionType == 3) && insertLinearLayout.getChildCount() > (topicIndex + 1)) || ((appType == 1 && (insertLinearLayout.getChildAt(topicIndex).getTag()) != null && !String.valueOf(insertLinearLayout.getChildAt(topicIndex).getTag()).equalsIgnoreCase((topicData.isCompleted() ? "rules" : "letters")+ courseId))))
        {
            // The old child is removed before the asynchronous inflation, and addViewAt later
            // inserts the new card at the same index.
            if (insertLinearLayout.getChildAt(topicIndex) != null)
                insertLinearLayout.removeViewAt(topicIndex);
            if (appType == 1)
                if (topicData.getTopicId() == -145)
                    asyncInflater.inflate(ResourceIdsMain.alphabetTopic, null, (v, resid, p) -> insertTutorialItem(topicIndex, topicData, positionType, callback, v, resid, p));
                else
                {
                    asyncInflater.inflate(ResourceIdsMain.alphabetTopic, null, (v, resid, p) -> insertLetterOrRuleItem(topicData, topicIndex, positionType, callback, v, resid, p));
                }
            else
                asyncInflater.inflate(ResourceIdsMain.wpTopic, null, (v, resid, p) -> insertWpItem(topicIndex, topicData, positionType, callback, v, resid, p));
        }
        else
        {
            new StringBuilder().append(topicIndex).append(" ").append(topicData.getTitle()).append(" update");
            updateItemView(insertLinearLayout.getChildAt(topicIndex), positionType, topicIndex, topicData, callback);
        }
    }

    private int getCardColor(int position)
    {
        // Colors repeat every six positions. Example: position 7 gives index 2 and card2.
        // getProgressDrawable, getCardStrokeColor and getTextColor use the same cycle.
        int cardIndex = (position % 6) + 1;
        switch (cardIndex)
        {
            case 1:
                return ColorRes.card1;
            case 2:
                return ColorRes.card2;
            case 3:
                return ColorRes.card3;
            case 4:
                return ColorRes.card4;
            case 5:
                return ColorRes.card5;
            case 6:
                return ColorRes.card6;
            default:
                return ColorRes.card1;
        }
    }

    /**
     * Builds the subtopic list for a words (tab 2) or phrases topic. When more levels exist, a
     * -146 more-levels entry is appended after the last row. A null context or any exception
     * returns what was built so far.
     */
    public ArrayList loadSubtopicItems(Context context, TopicData topicData, int topicId, int tab, String levelIds, boolean isOpened)
    {
        ArrayList subtopicData = new ArrayList<>();
        if (context == null)
            return subtopicData;
        try
        {
            ArrayList<String[]> list = querySubtopics(context, topicId, tab, levelIds);
            if (!list.isEmpty())
            {
                Resources res = context.getResources();
                boolean hasMoreLevels = hasExtraSubtopics(tab, topicId);
                for (int i = 0; i < list.size(); i++)
                {
                    boolean isLast = i == list.size() - 1;
                    int subTopicId = Integer.parseInt(list.get(i)[0]);
                    int[] statsWpSub = levelStats.countSubtopicWords(tab, topicId, subTopicId,levelIds);
                    String title = list.get(i)[1];
                    // With isOpened true the fresh progress is all zeros and no progress read
                    // happens. Otherwise the three values are in, ac and knowledge from the
                    // progress reader.
                    float[] values = isOpened ? new float[3] : new ProgressReader().loadDashboardProgress(context, courseId, tab, topicId, subTopicId);
                    float interProg = values[0];
                    float acProg = values[1];
                    float knowledge = values[2];
                    SubtopicData subTopicData = findSubItem(topicData, subTopicId);
                    new StringBuilder().append(title).append(" ").append(statsWpSub[0]).append("/").append(statsWpSub[1]);
                    Logger.getInstance().log("ifjruiortbtr" + appType, title);
                    // A cached subtopic supplies the previous values for all three bars, so each
                    // bar animates from where it was to the fresh reading placed beside it.
                    if (subTopicData != null)
                    {
                        interProg = subTopicData.getProgress().getProgressIn();
                        acProg = subTopicData.getProgress().getProgressAc();
                        knowledge = subTopicData.getProgress().getProgressKn();
                    }
                    ProgressData progressData = new ProgressData(interProg, values[0], acProg, values[1], knowledge, values[2]);

                    subtopicData.add(new SubtopicData(subTopicId, title, "", progressData, statsWpSub));
                    // The more-levels entry's text shows the number of extra subtopics from
                    // countSubtopics. It carries zero progress and reuses the last row's counts.
                    if (isLast && hasMoreLevels)
                    {
                        int[] statsWp=countSubtopics(context,appType, topicId);
                        subtopicData.add(new SubtopicData(-146, res.getString(tab==2 ? ResourceIds2.moreWordLevels : ResourceIds2.morePhraseLevels, String.valueOf(statsWp[1])), null, new ProgressData(0f, 0f, 0f, 0f, 0f, 0f), statsWpSub));
                    }
                }
            }
            else
                Logger.getInstance().log("fdsfmsdfsd", "cursor == null");
        }
        catch (Exception ex)
        {

        }
        return subtopicData;
    }

    private int getProgressDrawable(int position)
    {
        int cardIndex = (position % 6) + 1;
        switch (cardIndex)
        {
            case 1:
                return ResourceIds.progressDrawable1;
            case 2:
                return ResourceIds.progressDrawable2;
            case 3:
                return ResourceIds.progressDrawable3;
            case 4:
                return ResourceIds.progressDrawable4;
            case 5:
                return ResourceIds.progressDrawable5;
            case 6:
                return ResourceIds.progressDrawable6;
            default:
                return ResourceIds.progressDrawable1;
        }
    }

    /**
     * Returns [SubtopicID, translated title] rows for a topic within levelIds, in
     * Subtopics.OrderID order and with the adult filter for chapter 1. Rows are read only when the
     * database reports ready, and failures return an empty list.
     */
    private ArrayList<String[]> querySubtopics(Context context, int topicId, int tab, String levelIds)
    {
        ArrayList<String[]> list = new ArrayList<>();
        try
        {
            LearningDatabase db = tab == 2 ? WordsDbHelper.getWordsInstance(context) : PhrasesDatabase.getInstance(context);
            int languageIDFull = AppUtils.getLanguageId(context);
            int courseIDFull = courseId;
            String levelActive = progress.getChapter() == 1 ? "and c.Adult != 1" : " ";
            boolean separateTranslations = new LevelStateStore(context).usesSeparateTranslations(tab, courseIDFull);
            String query = "";
            // When translations are stored separately, the per-language and per-course translation
            // databases are attached. A condition is added that some word or phrase id from the
            // topic's groups in levelIds appears in both attached translation tables.
            if(separateTranslations)
            {
                String primary = tab == 2 ?  "Words_":"Phrases_";
                String id=tab == 2 ? "WordID":"PhraseID";
                String dot=tab == 2 ? ".WordTranslations":".PhraseTranslations";
                String reserve = tab == 2 ?  "Words_":"Phrases_";
                primary+=languageIDFull;
                reserve+=courseIDFull;
                db.attachDatabase(context, primary);
                db.attachDatabase(context, reserve);
                query = "Select sub.SubtopicID, tr.LanguageTranslation from "
                        +"(Select SubtopicID from Groups where TopicID = " + topicId + " and LevelID in (" + levelIds + ") "
                        +"and (Select "+id+" from Presentations where PresentationID in "
                        +"(Select PresentationID from GroupRelations where GroupID in "
                        +"(Select GroupID from Groups where LevelID in ("+levelIds+") "
                        +"and TopicID = "+topicId+")) and "+id+" in (Select "+id+" from "+primary+dot+") and "+id+" in "
                        +"(Select "+id+" from "+reserve+dot+")) != 0 group by SubtopicID) as sub "
                        +"Join SubtopicTranslations as tr on LanguageID = " + languageIDFull + " and sub.SubtopicID = tr.SubtopicID "
                        +"Join Subtopics as c on c.SubtopicID = sub.SubtopicID " + levelActive + " order by c.OrderID";
            }
            else
                query = "Select sub.SubtopicID, tr.LanguageTranslation from (Select SubtopicID from Groups where TopicID = " + topicId + " and LevelID in (" + levelIds + ") group by SubtopicID) as sub " +
                        "Join SubtopicTranslations as tr on LanguageID = " + languageIDFull + " and sub.SubtopicID = tr.SubtopicID " +
                        "Join Subtopics as c on c.SubtopicID = sub.SubtopicID " + levelActive + " order by c.OrderID";
            Logger.getInstance().log("oeirhioeefdgddfr" + appType, query);
            Cursor cursor = db.query(query);
            if (cursor != null)
            {
                if (db.isReady())
                {
                    if(cursor.getCount() > 0)
                    {
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast())
                        {
                            list.add(new String[]{cursor.getString(0), cursor.getString(1)});
                            cursor.moveToNext();
                        }
                    }
                }
                cursor.close();
            }
        }
        catch (Exception ex)
        {
        }
        return list;
    }

    /**
     * Queries topic ids only when topicIds is empty. For a full load (pendingIds null) it returns
     * a copy, so removals from pendingIds never touch topicIds through the same list. If the query
     * yields nothing, null comes back and the thread loads no topics.
     */
    private ArrayList loadTopicIds(ArrayList pendingIds)
    {
        try
        {
            if(topicIds==null||topicIds.isEmpty())
            {
                String levelActive = progress.getChapter() == 1 ? "where Adult != 1" : " ";
                LearningDatabase db = appType == 2 ? WordsDbHelper.getWordsInstance(contextRef.get()) : appType == 1 ? AlphabetDatabase.getInstance(contextRef.get()) : PhrasesDatabase.getInstance(contextRef.get());
                // Alphabet ids are the children of TypeID 5 records with infoN1 = 1, united with
                // the TypeID 5 records whose infoN1 is 2. Words and phrases ids come from Topics
                // in OrderID order.
                String query = appType == 1 ?
                        "Select MediaID, OrderID from Media where ParentMediaID in (Select MediaID from Media where LanguageID = "+courseId+" and TypeID = 5 and infoN1 = 1 order by orderID) Union "
                        +"Select MediaID, OrderID from Media where LanguageID = "+courseId+" and TypeID = 5 and infoN1 = 2 order by orderID":
                        "Select TopicID from Topics " + levelActive + " order by OrderID";
                Cursor cursor = db.query(query);
                if (cursor != null)
                {
                    if (db.isReady() && cursor.getCount() > 0)
                    {
                        topicIds = new ArrayList<>();
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast())
                        {
                            topicIds.add(cursor.getInt(0));
                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                }
            }
            if (pendingIds == null && topicIds != null)
                return new ArrayList(topicIds);
        }
        catch (Exception ex)
        {
        }
        return pendingIds;
    }

    private CallbackHolder ensureCallbackHolder()
    {
        if (callbackHolder != null)
            return callbackHolder;

        callbackHolder = new CallbackHolder();

        return callbackHolder;
    }

    /**
     * Linear search of the previous render's items by topic id. Null when there is no cache or no
     * match, and callers then use fresh defaults.
     */
    private TopicData findItemByTopicId(int topicId)
    {
        if (cachedItems == null || cachedItems.isEmpty())
            return null;
        for (TopicData t : (ArrayList<TopicData>) cachedItems)
            if (t.getTopicId() == topicId)
                return t;
        return null;
    }

    private int getCardStrokeColor(int position)
    {
        int cardIndex = (position % 6) + 1;
        switch (cardIndex)
        {
            case 1:
                return ColorRes.accent1;
            case 2:
                return ColorRes.accent2;
            case 3:
                return ColorRes.accent3;
            case 4:
                return ColorRes.accent4;
            case 5:
                return ColorRes.accent5;
            case 6:
                return ColorRes.accent6;
            default:
                return ColorRes.accent1;
        }
    }

    /**
     * Finds the previous subtopic with the same id under the cached topic, so its progress can
     * serve as the animation start.
     */
    private SubtopicData findSubItem(TopicData parent, int subId)
    {
        if (parent == null || parent.getSubtopics() == null)
            return null;
        for (SubtopicData s : (ArrayList<SubtopicData>) parent.getSubtopics())
            if (s.getSubtopicId() == subId)
                return s;
        return null;
    }

    /**
     * Words and phrases icons are named by topic id and resolved with a default fallback. The
     * alphabet uses one fixed icon.
     */
    private int getStatsTopIcon(int tab, int topicId)
    {
        switch (tab)
        {
            case 1:
                return ResourceIds.alphabetTopIcon;
            case 2:
                return  AppUtils.getDrawableIdOrDefault(contextRef.get(), "d_words_top_" + topicId);
            case 3:
                return  AppUtils.getDrawableIdOrDefault(contextRef.get(), "d_ph_top_" + topicId);
            default:
                return ResourceIds.defaultTopIcon;
        }
    }


    // Position of the topic id in topicIds, or 0 when it is not found.
    private int indexOfTopicId(int topicId)
    {
        // Example: topicIds [12, 4, 9] gives 1 for id 4 and 0 for id 7, so an unknown id maps to
        // the first slot.
        if (topicIds != null)
        {
            for (int i = 0; i < topicIds.size(); i++)
            {
                if (topicIds.get(i) == topicId)
                    return i;
            }
        }
        return 0;
    }

    public ProgressData computeItemProgress(ProgressData interProgress, int topicId)
    {
        // The fresh average is always loaded. Cached current values, when present, fill the
        // previous slots so the topic bars animate from them.
        float[] values = new ProgressReader().loadAverageProgress(contextRef.get(), courseId, appType, topicId);
        float interProgressIn = values[0];
        float acProgressAc = values[1];
        float knowledgeProgressKn = values[2];
        if (interProgress != null)
        {
            interProgressIn = interProgress.getProgressIn();
            acProgressAc = interProgress.getProgressAc();
            knowledgeProgressKn = interProgress.getProgressKn();
        }
        return new ProgressData(interProgressIn, values[0], acProgressAc, values[1], knowledgeProgressKn, values[2]);
    }

    private int computePositionType(int topicId)
    {
        // The alphabet's initial load with a single pending id gets type 5, which updateItemView
        // opens automatically. Otherwise index 0 gives 1, the last index gives 3 and any other
        // gives 2, so a one-topic list gets 1. Example: with 4 topics, index 3 gives 3.
        if (appType == 1&&initialLoad&&pendingIds.size()==1)
            return 5;
        for (int i = 0; i < topicIds.size(); i++)
        {
            if (topicIds.get(i) == topicId)
            {
                return i == 0 ? 1 : i == (topicIds.size() - 1) ? 3 : 2;
            }
        }
        return 1;
    }

    private int getTextColor(int position)
    {
        int cardIndex = (position % 6) + 1;
        switch (cardIndex)
        {
            case 1:
                return ColorRes.accent1;
            case 2:
                return ColorRes.accent2;
            case 3:
                return ColorRes.accent3;
            case 4:
                return ColorRes.accent4;
            case 5:
                return ColorRes.accent5;
            case 6:
                return ColorRes.accent6;
            default:
                return ColorRes.accent1;
        }
    }

    private boolean hasItemChanged(int position, TopicData topicData)
    {
        // Any mismatch with the committed course, language or levels makes every item count as
        // changed. This is always true during the first pass after a switch, since the saved
        // values are committed only at its end.
        boolean isEqual = courseId == savedCourseId && languageId == savedLanguageId && (levelIds).equalsIgnoreCase(savedLevelIds);
        if (isEqual && cachedItems != null && position < cachedItems.size())
        {
            TopicData oldTopicData = (TopicData) cachedItems.get(position);
            if (oldTopicData != null && oldTopicData.getProgress() != null && topicData != null && oldTopicData.getTopicId() == topicData.getTopicId() && oldTopicData.getTitle() != null && topicData.getTitle() != null)
            {
                if (appType == 1)
                {
                    // For alphabet topics after the first position (and, for special languages,
                    // after the second), only progress is compared, or the title when the new
                    // progress is null. The leading topics also compare whether the last
                    // subtopic's locked state changed.
                    return position != 0 && (!AppUtils.isSpecialLanguage(contextRef.get()) || position != 1) ? (topicData.getProgress() == null) ? !oldTopicData.getTitle().equalsIgnoreCase(topicData.getTitle()) : oldTopicData.getProgress().getProgressIn() != topicData.getProgress().getProgressIn() : !(oldTopicData.getProgress().getProgressIn() == topicData.getProgress().getProgressIn() && (oldTopicData.getSubtopics() == null || oldTopicData.getSubtopics().isEmpty() || topicData.getSubtopics() == null || topicData.getSubtopics().isEmpty() || ((SubtopicData) oldTopicData.getSubtopics().get(oldTopicData.getSubtopics().size() - 1)).isLocked() == ((SubtopicData) topicData.getSubtopics().get(topicData.getSubtopics().size() - 1)).isLocked()));
                }
                else
                {
                    new StringBuilder().append(oldTopicData.getScores()[0]).append(" ").append(topicData.getScores()[0]).append(" | ").append(oldTopicData.getScores()[1]).append(" ").append(topicData.getScores()[1]);
                    // A words or phrases item is unchanged only when the subtopic count, both
                    // scores, title and all three progress values match. Example: a score going
                    // from 12/40 to 13/40 counts as changed.
                    if (oldTopicData.getSubtopicCount() == topicData.getSubtopicCount() && oldTopicData.getScores()[0] == topicData.getScores()[0] && oldTopicData.getScores()[1] == topicData.getScores()[1] && oldTopicData.getTitle().equalsIgnoreCase(topicData.getTitle()) && oldTopicData.getProgress().getProgressIn() == topicData.getProgress().getProgressIn() && oldTopicData.getProgress().getProgressAc() == topicData.getProgress().getProgressAc() && oldTopicData.getProgress().getProgressKn() == topicData.getProgress().getProgressKn())
                        return false;
                }
            }
        }
        return true;
    }

    /**
     * Binds one subtopic card. The topicId argument receives the topic's list position from
     * refreshItemViews, so getCardColor(topicId) matches the parent card's color.
     */
    private void bindItemViewContent(View parentView, View subView, TopicData topicData, SubtopicData subtopicData, ArrayList subtopics, int topicId, int position, boolean isExpandable)
    {
        if (subtopicData.getSubtopicId() == -145)
        {
            TextViewCustom tutorial = subView.findViewById(ViewIds.tutorialText);
            tutorial.setText(subtopicData.getSubTitle());
            AlphaTouchListener alphaTouchListener = new AlphaTouchListener(tutorial, true);
            alphaTouchListener.setTouchListener(new AlphaTouchListener.AlphaTouchCallback()
            {
                @Override
                public boolean onTouched(View v)
                {
                    if (callbackHolder != null && DashboardGenerator.CallbackHolder.getCallback(callbackHolder) != null)
                        DashboardGenerator.CallbackHolder.getCallback(callbackHolder).onSubItemClick(courseId, appType, topicData, subtopicData, topicId, subtopics);
                    return false;
                }
            });
        }
        else
        {
            TextViewCustom title = subView.findViewById(ViewIds.subtopicTitle);
            title.setText(subtopicData.getSubTitle());
            CardView cardView = subView.findViewById(ViewIds.cardView);
            cardView.setCardBackgroundColor(ContextCompat.getColor(contextRef.get(), getCardColor(topicId)));
            // A negative translationZ equal to the elevation brings the card's z to zero, so
            // locked cards render without a shadow.
            cardView.setTranslationZ(subtopicData.isLocked() ? -cardView.getElevation() : 0f);
            // The more-levels entry gets text based on the subscription state, and a tap posts a
            // RangeInfo event on the EventBus whose value depends on appType.
            if (subtopicData.getSubtopicId() == -146)
            {
                TextViewCustom moreTitle = subView.findViewById(ViewIds.moreTitle);
                moreTitle.setText(contextRef.get().getResources().getString(unlocked ? ResourceIds2.moreUnlocked : ResourceIds2.moreLocked));
                AlphaTouchListener alphaTouchListener = new AlphaTouchListener(moreTitle, true);
                alphaTouchListener.setTouchListener(new AlphaTouchListener.AlphaTouchCallback()
                {
                    @Override
                    public boolean onTouched(View view)
                    {
                        EventBus.getDefault().post(new RangeInfo(appType==2 ? 10 : 11));
                        return false;
                    }
                });
            }
            else
            {
                // Locked cards are dimmed to 40% opacity and show the lock icon. The status image
                // is optional in some layouts.
                subView.setAlpha(subtopicData.isLocked() ? 0.4f : 1f);
                ImageView status = subView.findViewById(ViewIds.statusImage);
                if(status!=null)
                    status.setImageResource(subtopicData.isLocked()?ResourceIds.lockIcon:ResourceIds.openIcon);
                if (appType == 1)
                {
                    animateProgress(subView.findViewById(ViewIds.progressBar), subtopicData.getProgress().getLastProgressIn(), subtopicData.getProgress().getProgressIn());
                    new StringBuilder().append(topicData.getTitle()).append(" ").append(topicData.getProgress().getProgressIn()).append(" ").append(subtopicData.getSubTitle()).append(" ").append(subtopicData.getProgress().getProgressIn());
                    // Alphabet subtopic counts are shown only under topics where isCompleted() is
                    // true.
                    if (topicData.isCompleted())
                    {
                        Resources res = contextRef.get().getResources();
                        TextViewCustom values = subView.findViewById(ViewIds.statusText);
                        values.setText(res.getString(ResourceIds2.letterCount, String.valueOf(subtopicData.getScores()[0])));
                    }
                }
                else
                {
                    TextViewCustom range = subView.findViewById(ViewIds.subtopicRange);
                    ProgressBar progressIn = subView.findViewById(ViewIds.progressIn);
                    ProgressBar progressAc = subView.findViewById(ViewIds.progressAc);
                    ProgressBar progressKn = subView.findViewById(ViewIds.progressKn);
                    View barContainer = subView.findViewById(ViewIds.progressContainer);
                    // The same stacked-bar scheme as bindTopicCard: the in and ac bars include
                    // knowledge, so the knowledge bar is drawn underneath them.
                    float knowledge = subtopicData.getProgress().getLastProgressKn();
                    float inProg = knowledge + subtopicData.getProgress().getLastProgressIn();
                    float acProg = knowledge + subtopicData.getProgress().getLastProgressAc();
                    float knowledgeFinal = subtopicData.getProgress().getProgressKn();
                    float inFinal = knowledgeFinal + subtopicData.getProgress().getProgressIn();
                    float acFinal = knowledgeFinal + subtopicData.getProgress().getProgressAc();
                    if(topicData.getTopicId()==3&&subtopicData.getSubtopicId()==3)
                        new StringBuilder().append("sub: ").append(subtopicData.getProgress().getProgressIn()).append(", ").append(subtopicData.getProgress().getProgressAc()).append(" ").append(subtopicData.getProgress().getProgressKn());
                    // Only the first subtopic of the first words topic is captured, for
                    // showTutorial.
                    if (appType == 2&&topicId==0&&position==0)
                        firstCardView = cardView;
                    Resources res = contextRef.get().getResources();
                    range.setText(res.getString(appType == 2 ? ResourceIds2.wordCount : ResourceIds2.phraseCount, String.valueOf(subtopicData.getScores()[1])));
                    animateProgress(progressIn, inProg, inFinal);//animation on change
                    animateProgress(progressAc, acProg, acFinal);//animation on change
                    animateProgress(progressKn, knowledge, knowledgeFinal);//animation on change
                    progressKn.setProgressDrawable(ContextCompat.getDrawable(contextRef.get(), getProgressDrawable(topicId)));
                    new AlphaTouchListener(barContainer, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback()
                    {
                        @Override
                        public boolean onTouched(View view)
                        {
                            new ResultDialog().show(contextRef.get(), (topicId % 6) + 1, appType, topicData.getTopicId(), subtopicData.getSubtopicId(), inFinal, acFinal, knowledgeFinal, subtopicData.getScores()[1]);
                            return false;
                        }
                    });
                }
                // A locked card drops its touch listener and shows a confirm dialog on tap. The
                // examples text is used when the subtopic has examples, and the positive choice
                // posts RangeInfo(3).
                if (subtopicData.isLocked())
                {
                    cardView.setOnTouchListener(null);
                    cardView.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            boolean showWord=subtopicData.getExamples()==null||subtopicData.getExamples().isEmpty();
                            ConfirmDialog dialog=new ConfirmDialog(contextRef.get());
                            dialog.showSimple(contextRef.get().getResources().getString(showWord?ResourceIds2.lockedTitle:ResourceIds2.lockedExamplesTitle),contextRef.get().getResources().getString(showWord?ResourceIds2.lockedMessage:ResourceIds2.lockedExamplesMessage),contextRef.get().getResources().getString(ResourceIds2.lockedPositive),contextRef.get().getResources().getString(ResourceIds2.lockedNegative),true);
                            dialog.setChoiceListeners(new ConfirmDialog.ChoiceListener()
                            {
                                @Override
                                public boolean onPositive()
                                {
                                    EventBus.getDefault().post(new RangeInfo(3));
                                    return false;
                                }

                                @Override
                                public boolean onNegative()
                                {
                                    return false;
                                }
                            });
                        }
                    });
                }
                else
                {
                    // Clearing the click listener undoes the locked branch when a card is rebound
                    // after being unlocked.
                    cardView.setOnClickListener(null);
                    AlphaTouchListener alphaTouchListener = new AlphaTouchListener(cardView, true);
                    alphaTouchListener.setTouchListener(new AlphaTouchListener.AlphaTouchCallback()
                    {
                        @Override
                        public boolean onTouched(View view)
                        {
                            AppPreferences.setLastOpenedTopic(contextRef.get(), courseId, appType, topicData.getTopicId());
                            // A tap that arrives after the course changed asks the host to refresh
                            // instead of opening a subtopic built for the old course.
                            if (isCurrentCourse(savedCourseId))
                            {
                                if (!subtopicData.isLocked())
                                {
                                    if (callbackHolder != null && DashboardGenerator.CallbackHolder.getCallback(callbackHolder) != null)
                                        DashboardGenerator.CallbackHolder.getCallback(callbackHolder).onSubItemClick(courseId, appType, topicData, subtopicData, topicId, subtopics);
                                }
                                else
                                {
                                    boolean showWord=subtopicData.getExamples()==null||subtopicData.getExamples().isEmpty();
                                    ConfirmDialog dialog=new ConfirmDialog(contextRef.get());
                                    dialog.showSimple(contextRef.get().getResources().getString(showWord?ResourceIds2.lockedTitle:ResourceIds2.lockedExamplesTitle),contextRef.get().getResources().getString(showWord?ResourceIds2.lockedMessage:ResourceIds2.lockedExamplesMessage),contextRef.get().getResources().getString(ResourceIds2.lockedPositive),contextRef.get().getResources().getString(ResourceIds2.lockedNegative),true);
                                    dialog.setChoiceListeners(new ConfirmDialog.ChoiceListener()
                                    {
                                        @Override
                                        public boolean onPositive()
                                        {
                                            EventBus.getDefault().post(new RangeInfo(3));
                                            return false;
                                        }

                                        @Override
                                        public boolean onNegative()
                                        {
                                            return false;
                                        }
                                    });
                                }
                            }
                            else
                            {
                                if (callbackHolder != null && DashboardGenerator.CallbackHolder.getCallback(callbackHolder) != null)
                                    DashboardGenerator.CallbackHolder.getCallback(callbackHolder).onRefresh2();
                            }
                            return false;
                        }
                    });
                }
            }

        }
        // The last subtopic's binding completes the list: the container learns whether a
        // more-levels entry exists, then either opens with animation and scrolls the parent card
        // to its top, or is shown at once.
        if (position == subtopics.size() - 1)
        {
            boolean moreLevelsExist = false;
            for (int i = 0; i < subtopics.size(); i++)
            {
                if (((SubtopicData) subtopics.get(i)).getSubtopicId() == -146)
                {
                    moreLevelsExist = true;
                }
            }
            ExpandableView expandableRelative = parentView.findViewById(ViewIds.expandableView);

            expandableRelative.setMoreLevelsExist(moreLevelsExist);
            if(isExpandable)
            {
                expandableRelative.animateExpand();
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        scrollTarget = parentView.getTop() + AppUtils.dpToPixels(7);
                        ObjectAnimator animator = ObjectAnimator.ofInt(scrollViewRef.get(), "scrollY", scrollTarget);
                        animator.setDuration(400);
                        animator.setInterpolator(new FastOutSlowInInterpolator());
                        animator.start();
                    }
                }, appType==1 ? 200 : 0);

            }
            else
                expandableRelative.show();
        }
    }

    private void addViewAt(View view, int positionType)
    {
        // The index is appended when it lies at or beyond the end. Example: with 3 children, index
        // 5 is added at position 3.
        if (positionType >= containerRef.get().getChildCount())
            containerRef.get().addView(view);
        else
            containerRef.get().addView(view, positionType);
    }

    private boolean isLocked(boolean ismWpLocked, int index)
    {
        // Example: index 4 with ismWpLocked false is locked unless the course is unlocked, while
        // with ismWpLocked true locking starts at index 10.
        boolean locked = (ismWpLocked && index >= 10) || (!ismWpLocked && index >= 4);
        return locked&&!unlocked;
    }

    private boolean onTopicClick(View view, TopicData item, int index, View v)
    {
        expandTopic(view, item, index);
        return false;
    }

    public interface DashboardCallback
    {
        /**
         * expandTopic passes courseId as the first argument and the card position as the last one.
         */
        void onTopicClick(int languageId, int tab, TopicData topic, int topicId);

        /**
         * The topicId argument receives the topic's position in the list, not its database id.
         */
        void onSubItemClick(int languageId, int tab, TopicData topic, SubtopicData subtopic, int topicId, ArrayList<SubtopicData> subtopicList);

        /**
         * Called once at the end of a pass with lastPosition.
         */
        void onPositionChanged(int positionType);

        /**
         * Called after a changed item has been placed and bound. Unchanged items are skipped
         * silently.
         */
        void onItemLoaded(int loadType, int topicIndex, TopicData topicData);

        /**
         * Asked for when a tap arrives after the course or level list no longer matches the
         * committed state.
         */
        void onRefresh2();
    }

    private static class CallbackHolder
    {
        private DashboardCallback callback;

        static DashboardCallback getCallback(CallbackHolder holder)
        {
            return holder.callback;
        }

        static void setCallback(CallbackHolder holder, DashboardCallback cb)
        {
            holder.callback = cb;
        }
    }

    public interface StepCallback
    {
        /**
         * Each placed or rebound topic card calls this exactly once from updateItemView, and that
         * call drives the next step of the placement chain.
         */
        void onStepDone();
    }

    private class GenerateThread extends Thread
    {
        /**
         * Set by cancel and cleared again by start. run checks it before work, between topics and
         * inside the posted UI block.
         */
        private boolean cancelled = false;

        public void cancel()
        {
            cancelled = true;
        }

        @Override
        public void run()
        {
            try
            {
                if (cancelled)
                    return;
                ArrayList<TopicData> results = new ArrayList<>();
                if (pendingIds != null && !(contextRef.get() == null))
                {
                    // The loop iterates over a copy because failed topics are removed from
                    // pendingIds during the loop.
                    ArrayList<Integer> copy = new ArrayList(pendingIds);
                    boolean isFirstApplicationStartUpFlow = AppPreferences.isFirstApplicationStartUp(contextRef.get());
                    // The first application start is consumed by the first pass that sees it. That
                    // pass builds topics with empty ProgressData instead of reading progress.
                    if (isFirstApplicationStartUpFlow)
                    {
                        AppPreferences.disableFirstApplicationStartUp(contextRef.get());
                    }
                    LearningDatabase db = appType == 1 ?
                            AlphabetDatabase.getInstance(contextRef.get()) : appType == 2 ? WordsDbHelper.getWordsInstance(contextRef.get()) : PhrasesDatabase.getInstance(contextRef.get());

                    for (int i = 0; i < copy.size(); i++)
                    {
                        if (cancelled) break;
                        int topicId = copy.get(i);
                        int topicIndex = indexOfTopicId(topicId);
                        TopicData cachedItem = findItemByTopicId(topicId);
                        Logger.getInstance().log("klejmrvelrvev", "t: " + copy.get(i) + " " + i + " " + topicId + " " + topicIndex);
                        TopicData topicData = null;
                        if (appType == 1)
                        {
                            String query = "Select MediaID, InfoS1, InfoN1, orderID from Media where LanguageID = " + courseId + " and (TypeID = 7 or typeID = 5) and MediaID = " + topicId;
                            Logger.getInstance().log("uhreutrkbkbkgj" + appType, query);
                            Cursor cursor = db.query(query);
                            if (cursor != null)
                            {
                                if (db.isReady() && cursor.getCount() > 0)
                                {
                                    cursor.moveToFirst();
                                    // InfoN1 equal to 2 marks a rules topic, which gets the rules
                                    // title, set-wide media counts and the course-average
                                    // progress.
                                    boolean isRules = cursor.getInt(2) == 2;
                                    int id = cursor.getInt(0);
                                    String title = contextRef.get().getResources().getString(isRules ? ResourceIds2.rulesTitle : ResourceIds2.lettersTitle);
                                    // For one course id under AppUtils.isSpecialLanguage, letters
                                    // topics take a first or second title depending on whether
                                    // orderID is 1.
                                    title= !isRules&& AppUtils.isSpecialLanguage(contextRef.get())&&courseId==35 ? contextRef.get().getResources().getString(cursor.getInt(3)==1? ResourceIds2.lettersTitleFirst:ResourceIds2.lettersTitleSecond): title;
                                    int iconRes = getTopIconRes(courseId==3?id:topicId, isRules);
                                    int[] statsCat = isRules ?  levelStats.countMediaInSet() : levelStats.countMediaItems(topicId);
                                    ProgressData interProgress = isFirstApplicationStartUpFlow ? new ProgressData() : computeProgress(cachedItem != null ? cachedItem.getProgress() : null, topicId, isRules);
                                    Logger.getInstance().logInt("jehbrvuiebvueriv", topicId);
                                    boolean isExpanded = cachedItem != null ? cachedItem.isExpanded()  : false;
                                    topicData = new TopicData(id, title, iconRes, interProgress, cachedItem != null ? cachedItem.getSubtopics() : new ArrayList<>(), statsCat, isExpanded,isRules);
                                }
                                cursor.close();
                            }
                            else
                                Logger.getInstance().log("mroeinvrevr", "alphabet cursor == null");
                        }
                        else
                        {
                            // Words and phrases topics with no subtopics in the current levels
                            // stay null and are removed below.
                            if (hasSubtopics(topicId, levelIds))
                            {
                                String query = "Select top.TopicID, tr.LanguageTranslation, top.OrderID from (Select TopicID, OrderID from Topics where TopicID = " + topicId + (progress.getChapter() == 1 ? " and Adult != 1 " : " ") + ") as top " +
                                        "Join TopicTranslations as tr on tr.LanguageID = " + AppUtils.getLanguageId(contextRef.get()) + " and top.TopicID = tr.TopicID";
                                String[] titleResult = new String[2];
                                Cursor cursor = db.query(query);
                                if (cursor != null)
                                {
                                    if (cursor.getCount() > 0)
                                    {
                                        cursor.moveToFirst();
                                        titleResult[0] = cursor.getString(0);        // ID
                                        titleResult[1] = cursor.getString(1);        // Title
                                    }
                                    cursor.close();
                                }

                                // When the translation query returns no row, the title stays null.
                                String title= titleResult[1];
                                int[] stats = levelStats.countTopicWords(appType, topicId, levelIds);
                                int iconRes = getStatsTopIcon(appType, topicId);
                                boolean isExpanded = cachedItem != null && cachedItem.getTopicId() == topicId && cachedItem.isExpanded();
                                ProgressData interProgress = isFirstApplicationStartUpFlow ? new ProgressData() : computeItemProgress(cachedItem != null ? cachedItem.getProgress() : null, topicId);
                                TopicData topic = new TopicData(topicId, title, iconRes, interProgress, cachedItem != null ? cachedItem.getSubtopics() : new ArrayList<>(), stats, isExpanded);
                                topicData = topic;
                            }
                        }
                        if (topicData != null)
                        {
                            results.add(topicData);
                        }
                        else
                        {
                            // A topic that failed to load is removed from the pending and topic lists
                            if (pendingIds != null)
                            {
                                // Removing failed ids from pendingIds keeps it index-aligned with
                                // results, since loadNextOrFinish reads both by the same index.
                                // Removing them from topicIds shifts later cards up one slot.
                                int pendingPos = pendingIds.indexOf(topicId);
                                if (pendingPos != -1)
                                    pendingIds.remove(pendingPos);
                            }
                            if (topicIds != null)
                            {
                                int topicsPos = topicIds.indexOf(topicId);
                                if (topicsPos != -1)
                                    topicIds.remove(topicsPos);
                            }
                        }
                        // During an initial load, lastPosition tracks the remaining topic count
                        // for the final onPositionChanged report.
                        if (topicIds != null && !topicIds.isEmpty()&&initialLoad)
                            lastPosition=topicIds.size();
                    }
                }

                // Nothing is posted when the pass was cancelled or produced no topics, so
                // loadNextOrFinish never runs and the saved course state is not committed.
                if (cancelled || results.isEmpty())
                    return;
                ((Activity) contextRef.get()).runOnUiThread(() ->
                {
                    // A thread replaced by a newer startGeneration, or one cancelled after
                    // posting, leaves the UI untouched.
                    if (GenerateThread.this != generateThread || cancelled)
                        return;
                    loadedItems.clear();
                    loadedItems.addAll(results);
                    // The chain starts at index 0. Each later step is triggered from
                    // loadItemOnUiThread or its notifyItemLoaded.
                    int firstTopicId = pendingIds.get(0);
                    int topicIndex = indexOfTopicId(firstTopicId);
                    int positionType = computePositionType(firstTopicId);
                    loadItemOnUiThread(positionType, topicIndex, 0, loadedItems.get(0));
                });
            }
            catch (Exception ex)
            {
            }
        }

        @Override
        public synchronized void start()
        {
            // Clearing the flag lets a fresh thread run even if cancel was called on it before it
            // started.
            cancelled = false;
            super.start();
        }
    }

    private void loadNextOrFinish(int nextIndex)
    {
        // The pass ends when the next index runs past either pendingIds or loadedItems. Example: 3
        // pending ids and 3 loaded items end at index 3, after which the live values become the
        // saved ones that later comparisons use.
        if (pendingIds == null || pendingIds.isEmpty() || nextIndex < 0 || nextIndex >= pendingIds.size() || nextIndex >= loadedItems.size())
        {
            savedCourseId = courseId;
            savedLanguageId = languageId;
            savedLevelIds = levelIds;
            Logger.getInstance().log("jrenioregtrekv", "end generate dashboard course: " + courseId + ", app:"+appType);
            if (callbackHolder != null && DashboardGenerator.CallbackHolder.getCallback(callbackHolder) != null)
                DashboardGenerator.CallbackHolder.getCallback(callbackHolder).onPositionChanged(lastPosition);
            return;
        }
        TopicData nextData = loadedItems.get(nextIndex);
        // Both lists are read by the same index, so each topic is placed at the container slot
        // that indexOfTopicId gives for its id.
        int nextTopicId = pendingIds.get(nextIndex);
        int topicIndex = indexOfTopicId(nextTopicId);
        int nextPositionType = computePositionType(nextTopicId);
        Logger.getInstance().log("rnoeivneokrvev" + appType, pendingIds.size() + " " + topicIds.size() + " " + nextTopicId + " " + topicIndex + " " + nextIndex + " " + nextPositionType + " " + loadedItems.size());
        loadItemOnUiThread(nextPositionType, topicIndex, nextIndex, nextData);
    }

}
