/*
 * Shows topics as expandable rows in a scrolling column and opens exercises from them.
 * buildSections fills sections with two or three Topics, and populateTopics inflates one row per
 * topic off the main thread, each finished row going through bindTopicRow to addTopicRow. Tapping
 * a topic toggles its subtopic list, built lazily by showSubtopics, and scrolls to it. Tapping a
 * subtopic replaces the screen with an exercise fragment through openExercise, whose result
 * reloads that topic's counts through loadProgress. Counts come from ReviewLoader, first as saved
 * values, then as callbacks moved onto the UI thread and matched to rows by tag.
 */
package ui.review;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.airbnb.lottie.LottieAnimationView;
import com.norvotix.activities.MainActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.firebase.perf.metrics.Trace;

import achievements.AlphaTouchListener;

import app.data.ContentBundle;
import app.data.Subtopic;
import app.data.Topic;
import app.fragment.AlphabetFragment;
import app.fragment.BatteryFragment;
import app.fragment.LevelFragment;
import app.fragment.RulesFragment;
import app.fragment.TimeFragment;
import app.games.model.RangeInfo;
import app.progress.SubscriptionManager;
import app.resources.AnimRes;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import interpolator.SmoothInterpolator;

import tracing.PerformanceTracer;

import events2.NavigationEvent;

import app.expand.ExpandableView;

import review.ReviewLoader;

import androidx.asynclayoutinflater.view.AsyncLayoutInflater;

import java.util.ArrayList;

import org.greenrobot.eventbus.ThreadMode;

public class ReviewFragment extends Fragment {
    /**
     * Set in onViewCreated and cleared in onDestroy; the loaders, preferences and fragment
     * transaction all use it, so those calls expect to run between the two.
     */
    public Context context;

    public ArrayList<Topic> sections = new ArrayList<Topic>();
    /**
     * Inflates topic rows asynchronously; buildSections returns early while it is null, which is
     * before onViewCreated and after onDestroy.
     */
    public AsyncLayoutInflater adapter;
    public LinearLayout container;
    public int languageId;
    public int action;
    public NestedScrollView scrollView;

    /**
     * Last known scroll offset, kept current by the scroll listener and the topic toggle, and
     * reapplied by populateTopics after a rebuild.
     */
    public int scrollPosition;
    public NestedScrollView.OnScrollChangeListener scrollListener;
    public LayoutInflater inflater;

    /**
     * Builds one topic's subtopic rows inside its row, starts loading their counts and expands the
     * list; the expandable view and list are created only when the topicView has none, and reused
     * after that.
     */
    public final void showSubtopics(final View topicView, final Topic topic, final boolean isAnimated) {

        LinearLayout subtopicContainer = topicView.findViewById(ViewIds.subtopic_container);
        ExpandableView expandableView = topicView.findViewById(ViewIds.expandable_subtopics);
        LinearLayout subtopicList = topicView.findViewById(ViewIds.subtopic_list);

        // A missing expandable view or list means the topic was never opened, so the container is
        // emptied before they are created and nested.
        if (expandableView == null || subtopicList == null) {
            subtopicContainer.removeAllViews();

            expandableView = new ExpandableView(getContext());
            expandableView.setId(ViewIds.expandable_subtopics);

            subtopicList = new LinearLayout(getContext());
            subtopicList.setId(ViewIds.subtopic_list);
            subtopicList.setOrientation(LinearLayout.VERTICAL);

            subtopicContainer.addView(expandableView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            expandableView.addView(subtopicList, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        //clear the view when we want to refresh it
        subtopicList.removeAllViews();

        SubscriptionManager subscriptionManager = SubscriptionManager.getInstance(context);
        boolean isActiveForCourse = subscriptionManager.isActiveForCourse(languageId);

        final ReviewLoader loader = new ReviewLoader(getContext(), isActiveForCourse);

        for (int i = 0; i < topic.getSubtopics().size(); i++) {
            final Subtopic subtopic = (Subtopic) topic.getSubtopics().get(i);

            // Inflating with a null parent drops the root's layout_ attributes, which is why
            // addView supplies explicit width and a fixed 92dp height.
            final View row = inflater.inflate(ResourceIdsMain.item_review_subtopic, null, false);

            subtopicList.addView(row, i, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    AppUtils.dpToPixels(92.0F)));

            // The tag lets the loadProgress callback find this row later; it is looked up within
            // topicView, so subtopic ids repeated across topics do not clash.
            row.setTag("subtopic_" + subtopic.getId());
            final View touchView = row.findViewById(ViewIds.touch_area);
            final TextViewCustom headerTv = row.findViewById(ViewIds.subtopic_title);
            final TextViewCustom countTv = row.findViewById(ViewIds.subtopic_count);
            final LottieAnimationView progressAV = row.findViewById(ViewIds.subtopic_progress);
            headerTv.setText(subtopic.getTitle());

            int itemsCount = loader.getSavedReviewCount(context, languageId, topic.getId(), subtopic.getId());
            // built but never shown
            String message = "" + languageId + " " + subtopic.getId() + " " + itemsCount;
            // A saved count shows at once; -1 means none is saved, so the spinner plays until
            // loadProgress delivers a value for this subtopic.
            if (itemsCount > -1) {
                updateSubtopicProgress(row, topic.getId(), subtopic.getId(), itemsCount);
            } else {
                countTv.setVisibility(View.INVISIBLE);
                progressAV.setVisibility(View.VISIBLE);
                progressAV.playAnimation();
            }
            // The tap passes this topicView on, so the exercise's result callback can refresh
            // these rows.
            new AlphaTouchListener(touchView, true).setTouchListener(view -> {
                openExercise(topicView, topic.getId(), subtopic.getId());
                return false;
            });
        }

        // reset is false here because rows without a saved count already show the spinner.
        loadProgress(topicView, topic.getId(), false);

        if (isAnimated) expandableView.animateExpand();
        else expandableView.show();

        // Recording the state lets addTopicRow re-expand the topic when the rows are rebuilt.
        topic.setExpanded(true);
    }

    /**
     * Returns the tap handler for a topic header: it collapses or expands the existing list, or
     * builds and expands it on the first tap, and scrolls to the topic only when the list ends up
     * open.
     */
    public final AlphaTouchListener.AlphaTouchCallback createToggleListener(final View topicView, final Topic topic) {

        return new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {
                ExpandableView expandableView = topicView.findViewById(ViewIds.expandable_subtopics);

                // built but never shown
                String message = "isExpanded: " + topic.isExpanded();


                if (expandableView != null) {
                    // built but never shown
                    String expandedMessage = "expendableRelative.isExpanded: " + expandableView.isExpanded();

                    // Read before toggle, this is true when the tap opens the list; a collapsing
                    // tap returns without scrolling.
                    boolean isExpanded = !expandableView.isExpanded();
                    expandableView.toggle();
                    topic.setExpanded(expandableView.isExpanded());

                    if (!isExpanded) return false;
                } else {
                    showSubtopics(topicView, topic, true);
                }

                // The row's top within its parent becomes the target, and storing it in
                // scrollPosition lets populateTopics restore the same offset later.
                scrollPosition = topicView.getTop();

                // ObjectAnimator drives NestedScrollView's scrollY property over 400 ms.
                ObjectAnimator animator = ObjectAnimator.ofInt(scrollView, "scrollY", scrollPosition);
                animator.setInterpolator(new SmoothInterpolator());
                animator.setDuration(400);
                animator.start();

                return false;
            }
        };
    }

    /**
     * Fills sections and then draws them. Sections are cleared first, so every call, including
     * each matching navigation event, replaces the set of topics.
     */
    public final void buildSections() {

        // Guards against calls before onViewCreated has set these fields or after onDestroy has
        // cleared them.
        if (container == null || adapter == null) return;

        sections.clear();

        // languageId is reread on every build, so topics and loaders follow the currently stored
        // language.
        languageId = AppUtils.getStoredLanguageId(context);

        if(AppUtils.hasLanguageDescriptor(context, languageId)) {
            // Subtopic ids must match openExercise: in topic 1, id 1 opens AlphabetFragment and id
            // 2 opens RulesFragment; the id 2 row exists only when the language has media.
            ArrayList<Subtopic> languageSection = new ArrayList<Subtopic>();
            languageSection.add(new Subtopic(1, getResources().getString(ResourceIds2.review_alphabet), 0));
            if(AppUtils.hasMediaForLanguage(context, languageId)) {
                languageSection.add(new Subtopic(2, getResources().getString(ResourceIds2.review_descriptor), 0));
            }
            sections.add(new Topic(1, getResources().getString(ResourceIds2.review_language), ResourceIds.ic_review_language, false, languageSection));
        }

        //main vocabulary
        ArrayList<Subtopic> mainVocabularySection = new ArrayList<Subtopic>();
        // In topics 2 and 3, id 3 opens TimeFragment, ids 4, 5, 6 and 8 open LevelFragment and id
        // 7 opens BatteryFragment; id 8 is added only for languages AppUtils.isSpecialType
        // accepts.
        mainVocabularySection.add(new Subtopic(3, getResources().getString(ResourceIds2.review_times), 0));
        mainVocabularySection.add(new Subtopic(4, getResources().getString(ResourceIds2.review_dates), 0));
        mainVocabularySection.add(new Subtopic(5, getResources().getString(ResourceIds2.review_time_schedule), 0));
        mainVocabularySection.add(new Subtopic(6, getResources().getString(ResourceIds2.review_numbers), 0));
        mainVocabularySection.add(new Subtopic(7, getResources().getString(ResourceIds2.review_permanent_verbs), 0));
        if(AppUtils.isSpecialType(languageId)) {
            mainVocabularySection.add(new Subtopic(8, getResources().getString(ResourceIds2.review_continuous_verbs), 0));
        }
        sections.add(new Topic(2, getResources().getString(ResourceIds2.review_main_vocabulary), ResourceIds.ic_review_main_vocabulary, false, mainVocabularySection));

        //otherVocabulary
        ArrayList<Subtopic> otherVocabularySection = new ArrayList<Subtopic>();
        otherVocabularySection.add(new Subtopic(3, getResources().getString(ResourceIds2.review_times), 0));
        otherVocabularySection.add(new Subtopic(4, getResources().getString(ResourceIds2.review_dates), 0));
        otherVocabularySection.add(new Subtopic(5, getResources().getString(ResourceIds2.review_time_schedule), 0));
        otherVocabularySection.add(new Subtopic(6, getResources().getString(ResourceIds2.review_numbers), 0));
        otherVocabularySection.add(new Subtopic(7, getResources().getString(ResourceIds2.review_permanent_verbs), 0));
        sections.add(new Topic(3, getResources().getString(ResourceIds2.review_other_vocabulary), ResourceIds.ic_review_other_vocabulary, false, otherVocabularySection));

        populateTopics();

    }

    /**
     * Fills one inflated topic row, wires its tap handler and appends it to container; the early
     * return covers rows whose asynchronous inflation finishes after onDestroy has cleared
     * container.
     */
    public final void addTopicRow(final View topicView, final Topic topic) {
        if (container == null || topicView == null) return;

        final View touchView = topicView.findViewById(ViewIds.touch_area);
        final TextViewCustom headerTv = topicView.findViewById(ViewIds.topic_title);
        final TextViewCustom exampleTv = topicView.findViewById(ViewIds.topic_description);
        final ImageView imageIV = topicView.findViewById(ViewIds.topic_image);

        headerTv.setText(topic.getTitle());
        headerTv.setTag("review_topic_" + topic.getTitle());
        // Topic ids map to descriptions: 1 gives the language text, 2 the main vocabulary text,
        // anything else the other vocabulary text.
        exampleTv.setText(getResources().getString(topic.getId() == 1 ? ResourceIds2.review_language_description : topic.getId() == 2 ? ResourceIds2.review_main_vocabulary_description : ResourceIds2.review_other_vocabulary_description));
        imageIV.setImageResource(topic.getImageRes());

        new AlphaTouchListener(touchView, true).setTouchListener(createToggleListener(topicView, topic));

        // Only the topic last stored with setReviewLastApp is restored: it is re-expanded without
        // animation if it was open, and scrolled to once laid out.
        if (topic.getId() == AppPreferences.getReviewLastApp(context)) {
            ExpandableView expandableView = topicView.findViewById(ViewIds.expandable_subtopics);

            if (topic.isExpanded() || (expandableView != null && expandableView.isExpanded())) {
                showSubtopics(topicView, topic, false);
            }

            topicView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    // Removing the listener first makes the scroll run once, on the first layout
                    // pass, when getTop is known.
                    topicView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    scrollPosition = topicView.getTop();
                    animateScrollTo(scrollPosition);
                }
            });
        }

        container.addView(topicView);

    }

    /**
     * Starts a ReviewLoader for one topic and writes each delivered count into the matching row;
     * nothing happens while the topic's subtopic list has not been built.
     */
    public final void loadProgress(final View topicView, final int appId, final boolean reset) {
        LinearLayout subtopicList = topicView.findViewById(ViewIds.subtopic_list);

        if (subtopicList == null) return;

        // With reset, every row goes back to the spinner and hides its count until a fresh value
        // arrives.
        if (reset) {
            for (int i = 0; i < subtopicList.getChildCount(); i++) {
                LottieAnimationView progressAV = subtopicList.getChildAt(i).findViewById(ViewIds.subtopic_progress);

                if (progressAV != null) {
                    progressAV.setVisibility(View.VISIBLE);
                    progressAV.playAnimation();
                }

                TextViewCustom countTv = subtopicList.getChildAt(i).findViewById(ViewIds.subtopic_count);

                if (countTv != null) countTv.setVisibility(View.INVISIBLE);
            }
        }

        SubscriptionManager subscriptionManager = SubscriptionManager.getInstance(context);
        boolean isActiveForCourse = subscriptionManager.isActiveForCourse(languageId);

        ReviewLoader loader = new ReviewLoader(getContext(), isActiveForCourse);
        loader.setProgressListener(new ReviewLoader.ProgressListener() {
            @Override
            public void onStarted() {
            }

            @Override
            public void onItemLoaded(int subtopicId, ContentBundle bundle, int progress) {
                // The callback may arrive after the fragment has detached, so the context is
                // checked before posting and again on the UI thread.
                if (getContext() != null)
                    ((Activity) getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if (getContext() != null) {
                                // Rows removed since loading began are simply skipped.
                                View row = topicView.findViewWithTag("subtopic_" + subtopicId);
                                if (row != null)
                                    updateSubtopicProgress(row, appId, subtopicId, progress);
                            }

                        }
                    });
            }
        });
        loader.execute(languageId, appId, 9);
    }

    /**
     * Hands the finished inflation to addTopicRow; pos and parent are passed along from the
     * inflation callback.
     */
    public final void bindTopicRow(final Topic topic, final View topicView, final int pos, final ViewGroup parent) {
        addTopicRow(topicView, topic);
    }

    public final void openExerciseFor(final int app, final int exerciseId) {
        openExercise(null, app, exerciseId);
    }

    /**
     * Replaces the fragment container with the exercise for a topic id and subtopic id, passed as
     * AppID and subtopicID. Example: appId 2 with exerciseId 6 gives LevelFragment, appId 3 with 7
     * gives BatteryFragment, appId 1 with 2 gives RulesFragment.
     */
    public final void openExercise(final View topicView, final int appId, final int exerciseId) {
        this.action = -1;

        app.fragment.ReviewFragment frag;

        Bundle bundle = new Bundle();

        if (appId == 1) {
            if (exerciseId == 1)
                frag = new AlphabetFragment();
            else frag = new RulesFragment();
        } else {
            if (exerciseId == 3)
                frag = new TimeFragment();
            else if (exerciseId == 4 || exerciseId == 5 || exerciseId == 6 || exerciseId == 8)
                frag = new LevelFragment();
            else frag = new BatteryFragment();
        }

        bundle.putInt("AppID", appId);
        bundle.putInt("subtopicID", exerciseId);

        frag.setArguments(bundle);

        EventBus.getDefault().post(new RangeInfo(6));

        // Assumes the hosting context is MainActivity; the enter and exit animations are mirrored
        // for right-to-left layouts.
        FragmentTransaction fragManager = ((MainActivity) context).getSupportFragmentManager().beginTransaction();

        fragManager.setCustomAnimations(AppUtils.isRtl(getContext()) ? AnimRes.fragment_enter_rtl : AnimRes.fragment_enter,
                AppUtils.isRtl(getContext()) ? AnimRes.fragment_exit_rtl : AnimRes.fragment_exit);

        fragManager.replace(ViewIds.fragment_container, frag, null).commit();

        // commit only schedules the transaction, so the callback is attached before the new
        // fragment runs.
        frag.setReviewCallback(new app.fragment.ReviewFragment.ReviewCallback() {

            @Override
            public void onResult(boolean success) {
                // A successful result reloads with spinners shown, a failed one reloads without
                // them, and with no topicView, as from openExerciseFor, nothing is refreshed.
                if (topicView != null) loadProgress(topicView, appId, success);
            }
        });
    }

    /**
     * With a duration of 0 the animator lands on the target in its first update, so the scroll is
     * effectively immediate; nothing happens while scrollView is null.
     */
    public final void animateScrollTo(final int position) {
        if (scrollView != null) {

            final ValueAnimator myAnim = ValueAnimator.ofInt(scrollView.getScrollY(), position);

            myAnim.setDuration(0);
            myAnim.setInterpolator(new AccelerateDecelerateInterpolator());
            myAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    final int animProgress = (Integer) animation.getAnimatedValue();

                    if (scrollView != null) scrollView.scrollTo(0, animProgress);

                }
            });
            myAnim.start();
        }
    }

    /**
     * Replaces the spinner with the count text. Topic 1 uses the alphabet string for subtopic 1
     * and the descriptor string otherwise, topic 2 the main vocabulary string, and any other topic
     * the other vocabulary string.
     */
    public final void updateSubtopicProgress(final View row, final int appId, final int exerciseId, final int itemsCount) {
        final TextViewCustom countTv = row.findViewById(ViewIds.subtopic_count);

        if (countTv != null) {
            countTv.setVisibility(View.VISIBLE);
            countTv.setText(getResources().getString(appId == 1 ? (exerciseId == 1 ? ResourceIds2.review_alphabet_count : ResourceIds2.review_descriptor_count) : appId == 2 ? ResourceIds2.review_main_vocabulary_count : ResourceIds2.review_other_vocabulary_count, String.valueOf(itemsCount)));
        }

        final LottieAnimationView progressAV = row.findViewById(ViewIds.subtopic_progress);

        // The spinner is set GONE, while the loading count is only made INVISIBLE and so keeps its
        // layout space.
        if (progressAV != null) {
            progressAV.cancelAnimation();
            progressAV.setVisibility(View.GONE);
        }
    }

    /**
     * Clears container and queues one asynchronous inflation per topic; rows are appended as their
     * inflations finish.
     */
    public final void populateTopics() {
        container.removeAllViewsInLayout();

        for (int i = 0; i < sections.size(); i++) {
            Topic topic = sections.get(i);

            // topic is a fresh local on each iteration, so every callback binds its own Topic.
            adapter.inflate(ResourceIdsMain.item_review_topic, null, (view, pos, parent) -> bindTopicRow(topic, view, pos, parent));
        }

        // The stored scroll offset is applied as the view's scroll position.
        scrollView.scrollTo(0, scrollPosition);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.fragment_review, container, false);
    }

    @Override
    public void onDestroy() {
        // Clearing these references makes buildSections and addTopicRow return early if a late
        // event or inflation callback arrives.
        this.context = null;

        this.adapter = null;

        if (scrollView != null) {
            scrollView.removeAllViewsInLayout();
            scrollView = null;
        }

        if (container != null) {
            container.removeAllViewsInLayout();
            container = null;
            scrollListener = null;
        }

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with registration in onStart, so events stop once the view is gone.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NavigationEvent event) {
        // Only navigation type 17 rebuilds. Because the subscription is sticky, a previously
        // posted event is also delivered when onStart registers, rebuilding once more after
        // onViewCreated.
        if (event != null && event.getType() == 17) {
            buildSections();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // EventBus throws if a subscriber registers twice, and onStart runs again after a stop
        // while the fragment is still registered.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The trace spans the whole view setup, including the first buildSections.
        Trace trace = PerformanceTracer.startTrace("tabFavorite");
        super.onViewCreated(view, savedInstanceState);

        if (getContext() != null) {

            context = getContext();

            adapter = new AsyncLayoutInflater(getContext());

            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            container = view.findViewById(ViewIds.topic_container);

            scrollView = view.findViewById(ViewIds.review_scroll_view);
            scrollListener = new NestedScrollView.OnScrollChangeListener() {
                @Override
                public void onScrollChange(NestedScrollView view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    scrollPosition = scrollY;
                }
            };
            scrollView.setOnScrollChangeListener(scrollListener);
            scrollView.setTag("scrollViewReview");

            // an "action" argument opens the matching exercise right away
            if (getArguments() != null && getArguments().containsKey("action")) {
                action = getArguments().getInt("action");
                // Removing the argument keeps a recreated view, which receives the same arguments,
                // from opening the exercise again.
                getArguments().remove("action");

                // The topic is stored first so that addTopicRow expands it when the list is built.
                // For actions 3 to 13 odd values use topic 2 and even values topic 3, with
                // subtopic (action + 3) / 2, so action 8 opens topic 3, subtopic 5; values outside
                // 1 to 13 open nothing.
                switch (action) {
                    case 1:
                        AppPreferences.setReviewLastApp(context, 1);
                        openExerciseFor(1, 1);
                        break;
                    case 2:
                        AppPreferences.setReviewLastApp(context, 1);
                        openExerciseFor(1, 2);
                        break;
                    case 3:
                        AppPreferences.setReviewLastApp(context, 2);
                        openExerciseFor(2, 3);
                        break;
                    case 4:
                        AppPreferences.setReviewLastApp(context, 3);
                        openExerciseFor(3, 3);
                        break;
                    case 5:
                        AppPreferences.setReviewLastApp(context, 2);
                        openExerciseFor(2, 4);
                        break;
                    case 6:
                        AppPreferences.setReviewLastApp(context, 3);
                        openExerciseFor(3, 4);
                        break;
                    case 7:
                        AppPreferences.setReviewLastApp(context, 2);
                        openExerciseFor(2, 5);
                        break;
                    case 8:
                        AppPreferences.setReviewLastApp(context, 3);
                        openExerciseFor(3, 5);
                        break;
                    case 9:
                        AppPreferences.setReviewLastApp(context, 2);
                        openExerciseFor(2, 6);
                        break;
                    case 10:
                        AppPreferences.setReviewLastApp(context, 3);
                        openExerciseFor(3, 6);
                        break;
                    case 11:
                        AppPreferences.setReviewLastApp(context, 2);
                        openExerciseFor(2, 7);
                        break;
                    case 12:
                        AppPreferences.setReviewLastApp(context, 3);
                        openExerciseFor(3, 7);
                        break;
                    case 13:
                        AppPreferences.setReviewLastApp(context, 2);
                        openExerciseFor(2, 8);
                        break;
                }

            }

            languageId = AppUtils.getStoredLanguageId(context);

            if (context.getTheme() != null) {
                TypedArray typedArray = context.getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
                typedArray.recycle();
            }

            buildSections();

        }
        trace.stop();

    }
}
