/*
 * Shows a list of topics and their subtopic questions for the chosen app and subtopic id, and
 * keeps each topic's score in step with its questions' scores as the user checks them.
 * onViewCreated reads the arguments and may seed categories from a serialized bundle. For subtopic
 * 8 without an active subscription, it covers the content with a subscription prompt, and onResume
 * then skips the load. loadTopics runs a ReviewLoader whose result replaces categories, carrying
 * over in-memory progress for matching ids. setupTopicClick binds a fresh adapter whose listener
 * edits the shared categories list in place and refreshes the changed row.
 */
package app.fragment;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.data.ContentBundle;
import app.data.Quiz;
import app.lesson.ui.TopicAdapter;
import app.progress.SubscriptionManager;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;
import app.resources.ResourceIds2;
import achievements.AlphaTouchListener;
import app.games.model.RangeInfo;
import review.ReviewLoader;
import interpolator.SmoothInterpolator;
import tracing.PerformanceTracer;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.firebase.perf.metrics.Trace;

import java.util.ArrayList;

public class LevelFragment extends ReviewFragment {
    /**
     * Set to the host activity in onViewCreated; loadTopics returns early while it is null.
     */
    public Context context;
    /**
     * The root view from onViewCreated, kept so the loader callback and setupTopicClick can find
     * child views after creation.
     */
    public View view;
    /**
     * Default used when the arguments carry no AppID; it is also passed to the adapter and the
     * loader.
     */
    public int appId = 2;
    /**
     * Selects the title, subtitle and subscription gate; onViewCreated defaults it to 4 when
     * arguments exist but lack subtopicID, and it stays 0 when there are no arguments.
     */
    public int subtopicId;
    public RecyclerView rvLesson;

    /**
     * Builds a new TopicAdapter over the shared categories list on each call, so it must run after
     * categories has been refilled; the listener below is what writes user changes back into that
     * list.
     */
    private void setupTopicClick() {
        rvLesson = view.findViewById(ViewIds.topicsList);
        rvLesson.setLayoutManager(new LinearLayoutManager(context));

        final TopicAdapter adapter = new TopicAdapter(context, appId, this.categories);

        rvLesson.setAdapter(adapter);

        final NestedScrollView nsvRoot = view.findViewById(ViewIds.nestedScroll);

        adapter.setTopicListener(new TopicAdapter.TopicListener() {
            @Override
            public void onTopicExpanded(View view, int topicPosition, boolean isExpended) {
                // The expanded state is stored in the topic's finished flag, which
                // getTopicProgress reads back, so a reload keeps the topic open or closed as the
                // user left it.
                categories.get(topicPosition).setFinished(isExpended);

                if (isExpended) {
                    /*
                     * If the topic will be open, it will scroll nestedscrollview at top of the topic layout
                     */

                    ObjectAnimator objectAnimator = ObjectAnimator.ofInt(nsvRoot, "scrollY", new int[]{view.getTop()});
                    // Animates the scroll position to the top of the tapped topic view within its
                    // parent, eased over 400 ms, instead of jumping there.
                    objectAnimator.setInterpolator(new SmoothInterpolator());
                    objectAnimator.setDuration(400);
                    objectAnimator.start();
                }

                StringBuilder text = new StringBuilder();
                text.append("onTopicClick: ").append(topicPosition).append(" ").append(isExpended);
            }

            @Override
            public void onSubtopicChecked(int topicPosition, int subtopicPosition, int progress) {
                StringBuilder text = new StringBuilder();
                text.append(topicPosition).append(" ").append(subtopicPosition).append(" ").append(progress);

                // The new subtopic score is stored before the scan below, so the topic state is
                // derived from the updated values.
                categories.get(topicPosition).getQuestions().get(subtopicPosition).setScore(progress);


                boolean allSubCategoriesHaveScore = true;
                boolean atLeastOneSubCategoryHasNonZeroScore = false;

                // Classifies the subtopics as none, some or all scored (nonzero); the loop stops
                // early once it has seen both a zero and a nonzero score, since the mix is then
                // settled. With no subtopics the flags stay true and false, which counts as all
                // scored.
                for (int k = 0; k < categories.get(topicPosition).getQuestions().size(); k++) {
                    if (categories.get(topicPosition).getQuestions().get(k).getScore() == 0) {
                        allSubCategoriesHaveScore = false;
                    }
                    else {
                        atLeastOneSubCategoryHasNonZeroScore = true;
                    }

                    if (allSubCategoriesHaveScore == false && atLeastOneSubCategoryHasNonZeroScore == true) {
                        break;
                    }
                }

                    // Derive the topic's state from the scores of its subtopics
                    if (categories.get(topicPosition).getScore() == 1 || categories.get(topicPosition).getScore() == 2) {
                        // For a topic at 1 or 2: no scored subtopic resets it to 0, all scored
                        // gives 1, and a mix gives 2; e.g. subtopic scores [3, 0, 5] on a topic at
                        // 1 stop the loop at the second item and yield 2.
                        if (allSubCategoriesHaveScore == false && atLeastOneSubCategoryHasNonZeroScore == false) {
                            categories.get(topicPosition).setScore(0);
                        }
                        else if (allSubCategoriesHaveScore == true){
                            categories.get(topicPosition).setScore(1);
                        }
                        else if (categories.get(topicPosition).getScore() != 2){
                            categories.get(topicPosition).setScore(2);
                        }
                    }
                    else if (categories.get(topicPosition).getScore() == 2 || categories.get(topicPosition).getScore() == 0) {
                        // A topic at 0 moves to 1 when every subtopic is scored or to 2 when only
                        // some are, and stays 0 when none are; topic scores outside 0 to 2 match
                        // neither branch and are left unchanged.
                        if (allSubCategoriesHaveScore == true){
                            categories.get(topicPosition).setScore(1);
                        }
                        else if (atLeastOneSubCategoryHasNonZeroScore == true){
                            categories.get(topicPosition).setScore(2);
                        }
                    }

                // Recounts, then refreshes only the changed topic row, skipping the refresh when
                // the list has no adapter.
                updateCategoryCount();
                if (rvLesson.getAdapter() != null) {
                    rvLesson.getAdapter().notifyItemChanged(topicPosition);
                }
            }

            @Override
            public void onTopicChecked(int topicPosition, int progress) {
                StringBuilder text = new StringBuilder();
                text.append(topicPosition).append(" ").append(progress);

                // Checking a whole topic pushes the same progress down to its subtopics, but only
                // to those whose total is above zero; the rest keep their scores.
                categories.get(topicPosition).setScore(progress);

                for (int i = 0; i < categories.get(topicPosition).getQuestions().size(); i++) {
                    if (categories.get(topicPosition).getQuestions().get(i).getTotal() > 0)
                        categories.get(topicPosition).getQuestions().get(i).setScore(progress);
                }

                updateCategoryCount();
                if (rvLesson.getAdapter() != null) {
                    rvLesson.getAdapter().notifyItemChanged(topicPosition);
                }
            }
        });
    }


    /**
     * Starts a load of the topics; a load still running is cancelled and its loading dialog hidden
     * first, so only the latest result is applied.
     */
    private void loadTopics() {
        if (context == null) return;
        if (loadTask != null) {
            loadTask.cancel(true);
            if (loadingDialog != null) loadingDialog.hide();
        }

        if (loadingDialog != null) {
            loadingDialog.show(context);
        }

        // The subscription state for the current course is handed to the loader before it runs.
        boolean hasSubscription = SubscriptionManager.getInstance(context).isActiveForCourse(languageId);
        ReviewLoader reviewLoader = new ReviewLoader(context, hasSubscription);
        loadTask = reviewLoader;
        reviewLoader.setResultListener(new ReviewLoader.ResultListener() {
            @Override
            public void onResult(ContentBundle result) {
                if (loadingDialog != null) {
                    loadingDialog.hide();
                }
                // A missing or empty result clears the list and switches the state views with
                // INVISIBLE then VISIBLE, the reverse of the pair shown while loading.
                if (result == null || result.getWords() == null || result.getWords().isEmpty()) {
                    categories.clear();
                    showLoadingState(view, View.INVISIBLE, View.VISIBLE);
                } else {
                    // The new list is built apart before categories is cleared because
                    // getTopicProgress and getTopicAnswer read the old list: a topic or question
                    // whose id already exists keeps its finished flag and scores, while new ids
                    // start at false and 0.
                    ArrayList<Quiz> temp = new ArrayList<>();

                    for (int i = 0; i < result.getWords().size(); i++) {
                        Quiz topic = result.getWords().get(i);
                        int[] topicState = getTopicProgress(topic.getId());
                        temp.add(topic);
                        temp.get(temp.size() - 1).setFinished(topicState[0] == 1);
                        temp.get(temp.size() - 1).setScore(topicState[1]);
                        for (int j = 0; j < temp.get(temp.size() - 1).getQuestions().size(); j++) {
                            int index = temp.get(temp.size() - 1).getQuestions().get(j).getId();
                            temp.get(temp.size() - 1).getQuestions().get(j).setScore(getTopicAnswer(topic.getId(), index));
                        }
                    }

                    // Refilled in place rather than reassigned, so the list object stays the same
                    // for anything holding it.
                    categories.clear();
                    categories.addAll(temp);

                    showLoadingState(view, View.INVISIBLE, categories.isEmpty() ? View.VISIBLE : View.INVISIBLE);
                    setupTopicClick(context, appId, subtopicId);
                }

                // Runs for both outcomes, so the list gets a fresh adapter over the current
                // categories even when they are empty.
                setupTopicClick();

                updateCategoryCount();
            }
        });
        // The loader receives the language, app and subtopic ids; the listener above handles its
        // result.
        loadTask.execute(languageId, appId, subtopicId);
    }

    /**
     * Finds the stored score of question answerId inside topic topicId by linear search, returning
     * 0 when categories is null or either id is not found; a topic id appearing twice is searched
     * in each copy until the question is found.
     */
    public final int getTopicAnswer(int topicId, int answerId){
        if (this.categories != null) {
            for (int i = 0; i < this.categories.size(); i++) {
                if (this.categories.get(i).getId() == topicId) {
                    for (int j = 0; j < this.categories.get(i).getQuestions().size(); j++) {
                        if (this.categories.get(i).getQuestions().get(j).getId() == answerId) {
                            return this.categories.get(i).getQuestions().get(j).getScore();
                        }
                    }
                }
            }
        }

        return 0;
    }

    /**
     * Returns {finished ? 1 : 0, score} for the first topic with the given id, or {0, 0} when
     * categories is null or holds no such topic.
     */
    public final int[] getTopicProgress(int topicId) {
        int[] result = new int[2];
        if (this.categories != null) {
            for (int i = 0; i < this.categories.size(); i++) {
                if (this.categories.get(i).getId() == topicId) {
                    result[0] = this.categories.get(i).isFinished() ? 1 : 0;
                    result[1] = this.categories.get(i).getScore();
                    break;
                }
            }
        }
        return result;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(ResourceIdsMain.levelLayout, container, false);
    }

    /**
     * Each resume posts RangeInfo(6) on the default EventBus and reloads the topics, except for
     * subtopic 8 when no subscription is active for the stored language, matching the prompt shown
     * in onViewCreated.
     */
    @Override
    public void onResume() {
        super.onResume();
        org.greenrobot.eventbus.EventBus.getDefault().post(new RangeInfo(6));
        boolean canShortlistBuy = (subtopicId == 8);
        if (!canShortlistBuy || SubscriptionManager.getInstance(context).hasActiveSubscription(AppUtils.getStoredLanguageId(context))) {
            loadTopics();
        }

        if (this.getView() != null) {

            // The root view must be focusable and focused to receive key events; the back key is
            // handled on ACTION_UP only, so one press calls handleBack once, and returning true
            // consumes it.
            this.getView().setFocusableInTouchMode(true);
            this.getView().requestFocus();
            this.getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View rootView, int keyCode, KeyEvent keyEvent) {
                    if (keyEvent.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        handleBack();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Maps subtopic ids 4, 5, 6 and 8 to their title strings; any other id gives an empty title.
     */
    public final String getTitle() {
        switch (subtopicId) {
            case 4:
                return getResources().getString(ResourceIds2.titleSubtopic4);
            case 5:
                return getResources().getString(ResourceIds2.titleSubtopic5);
            case 6:
                return getResources().getString(ResourceIds2.titleSubtopic6);
            case 8:
                return getResources().getString(ResourceIds2.titleSubtopic8);
        }
        return "";
    }

    /**
     * Same mapping as getTitle, for the subtitle strings.
     */
    public final String getSubtitle() {
        switch (subtopicId) {
            case 4:
                return getResources().getString(ResourceIds2.subtitleSubtopic4);
            case 5:
                return getResources().getString(ResourceIds2.subtitleSubtopic5);
            case 6:
                return getResources().getString(ResourceIds2.subtitleSubtopic6);
            case 8:
                return getResources().getString(ResourceIds2.subtitleSubtopic8);
        }
        return "";
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The trace is started before any setup and stopped at the end of this method, so it times
        // the whole view setup.
        Trace performanceTrace = PerformanceTracer.startTrace("levelFragment");
        super.onViewCreated(view, savedInstanceState);
        context = getActivity();
        this.view = view;
        if (getArguments() != null) {
            appId = getArguments().getInt("AppID", 2);
            subtopicId = getArguments().getInt("subtopicID", 4);
            // A serialized ContentBundle under resultWP seeds categories, so the first load
            // carries its progress over by id.
            ContentBundle contentBundle = (ContentBundle) getArguments().getSerializable("resultWP");
            if (contentBundle != null && contentBundle.getWords() != null) {
                categories = contentBundle.getWords();
            }
        }

        TextView title = view.findViewById(ViewIds.titleText);
        title.setText(getTitle());

        RelativeLayout back = view.findViewById(ViewIds.backButton);
        new AlphaTouchListener(back, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {
                handleBack();
                return false;
            }
        });

        TextViewCustom subtitle = this.view.findViewById(ViewIds.subtitleText);
        if (subtitle != null) {
            subtitle.setText(getSubtitle());
        }

        // Starts in the loading state with the pair VISIBLE, INVISIBLE until the loader result
        // swaps them.
        showLoadingState(this.view, View.VISIBLE, View.INVISIBLE);
        updateCategoryCount();
        // Subtopic 8 without a subscription for the stored language removes the play button, hides
        // the info button and adds the subscription prompt over the content at full size.
        boolean canShortlistBuy = (subtopicId == 8);
        if (canShortlistBuy && !SubscriptionManager.getInstance(context).hasActiveSubscription(AppUtils.getStoredLanguageId(context))) {
            View btnPlay = view.findViewById(ViewIds.playButton);
            if (btnPlay != null) btnPlay.setVisibility(View.GONE);
            RelativeLayout info = view.findViewById(ViewIds.infoButton);
            if (info != null) info.setVisibility(View.INVISIBLE);
            LayoutInflater lInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (lInflater != null) {
                RelativeLayout rootView = view.findViewById(ViewIds.contentRoot);
                if (rootView != null) {
                    rootView.addView(lInflater.inflate(ResourceIdsMain.subscriptionPromptLayout, null, false), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                }
            }
            // Looked up after the prompt is added, so a button inside the inflated prompt can be
            // found.
            View callToAction = view.findViewById(ViewIds.callToActionButton);
            if (callToAction != null) {
                new AlphaTouchListener(callToAction, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                    @Override
                    public boolean onTouched(View view) {
                        handleBack();
                        // Leaves this screen first, then posts RangeInfo(3) 250 ms later through a
                        // Handler on the current thread's looper.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                org.greenrobot.eventbus.EventBus.getDefault().post(new RangeInfo(3));
                            }
                        }, 250);

                        return false;
                    }
                });
            }
        }

        performanceTrace.stop();
    }
}
