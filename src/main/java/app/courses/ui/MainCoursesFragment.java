/*
 * Shows the user's courses through CoursesAdapter. The page has an add-course banner that opens
 * CoursesListFragment, a scroll button that toggles the adapter's edit mode, and a back button.
 * The current course id is recorded when the view is created or when saveLanguageState runs. On
 * destroy, if that id differs from the current one or saveLanguageState was called, the old
 * course's words and phrases databases are detached, course data is refreshed and a series of
 * EventBus events is posted. MainActivity's bottom navigation is hidden while the page is up and
 * shown again in onDestroyView.
 */
package app.courses.ui;

import achievements.AlphaTouchListener;
import achievements.LanguageGroups;
import achievements.ScreenTracker;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.activities.MainActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.google.firebase.perf.metrics.Trace;

import tracing.PerformanceTracer;

import app.progress.CourseRepository;
import app.progress.SubscriptionManager;

import app.endgame.InAppNotifier;

import app.resources.AnimRes;
import app.resources.DimenRes;
import app.resources.LayoutRes;
import app.resources.ViewIds;

import app.courses.ui2.CoursesAdapter;

import app.database.PhrasesDatabase;
import app.database.WordsDbHelper;

import app.tutorial.TutorialOverlay;

import app.model.dashboard.TopicStats;
import app.games.model.RangeInfo;

import events2.NavigationEvent;

import game.model.Score;

import events.DownloadEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainCoursesFragment extends Fragment {

    public RecyclerView coursesList;
    public ImageView scrollTopButton;

    public LinearLayout bannerLayout;
    public TextView titleText;

    public CoursesAdapter coursesAdapter;
    public Integer lastConfig;

    public int languageId;
    public boolean languageChanged = false;

    public MainCoursesFragment() {

    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Re-reads the title margin from resources so a configuration-dependent dimension takes
        // effect without rebuilding the view.
        if(titleText != null){
            LinearLayout.LayoutParams titleTextLayoutParams = (LinearLayout.LayoutParams)titleText.getLayoutParams();
            int h = (int)getResources().getDimension(DimenRes.title_vertical_margin);
            titleTextLayoutParams.topMargin = h;
            titleTextLayoutParams.bottomMargin = h;
            titleText.setLayoutParams(titleTextLayoutParams);
        }

        Integer newConfigValue = AppUtils.getOrientation(getActivity());

        // As in the course list, the adapter is attached again only on an orientation change,
        // keeping the first visible row. lastConfig must already have been set by onViewCreated.
        if(!lastConfig.equals(newConfigValue))
        {
            lastConfig = newConfigValue;

            if(coursesList != null && coursesAdapter != null)
            {
                int firstItem = 0;

                if (coursesList.getLayoutManager() != null)
                    firstItem = ((LinearLayoutManager) coursesList.getLayoutManager()).findFirstVisibleItemPosition();

                coursesList.setAdapter(coursesAdapter);

                if (firstItem > 0)
                    coursesList.scrollToPosition(firstItem);
            }
        }

        // Runs on every configuration change, not only on orientation changes.
        refreshMainActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View childView = inflater.inflate(LayoutRes.fragment_main_courses, container, false);

        // LTR is also set explicitly when the language is not right-to-left, so the page never
        // stays right-to-left in that case.
        if (AppUtils.isRtlLanguage(getActivity(), AppUtils.getLanguageId(getActivity())))
            childView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        else
            childView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);

        return childView;
    }

    private void refreshMainActivity(){

        // The cast is unchecked, so the host activity must be a MainActivity.
        if(getActivity() != null)
            ((MainActivity)getActivity()).hideBottomNavigation();
    }

    @Override
    public void onDestroyView() {

        if (getContext() != null) {

            // Example: a page opened on course 3 and left with course 5 current detaches Words_3
            // and Phrases_3 and refreshes for course 5. If the ids match and saveLanguageState was
            // never called, nothing is reloaded.
            int finalLanguageId = new CourseRepository(getContext()).getCurrentCourseId();

            if (languageChanged || languageId != finalLanguageId) {

                WordsDbHelper.getWordsInstance(getContext()).detachDatabase(getContext(), "Words_" + languageId);
                PhrasesDatabase.getInstance(getContext()).detachDatabase(getContext(), "Phrases_" + languageId);

                SubscriptionManager.getInstance(getContext()).getForcedSubscriptionStatus(finalLanguageId);

                new InAppNotifier().checkLanguageNotifications(getContext(), finalLanguageId);

                AppUtils.refreshCourseData(getContext());

                // The events are posted only after the detach and refreshCourseData calls, and
                // item counts are saved last.
                EventBus.getDefault().post(new RangeInfo(9));
                EventBus.getDefault().post(new TopicStats(1));
                EventBus.getDefault().post(new NavigationEvent(16));
                EventBus.getDefault().post(new NavigationEvent(17));
                EventBus.getDefault().post(new Score(1));
                EventBus.getDefault().post(new RangeInfo(32));

                AppUtils.saveItemCounts(getContext());
            }

            // Runs whether or not the course changed, so the bottom navigation hidden by
            // refreshMainActivity comes back on every exit.
            if (getContext() instanceof MainActivity) {
                ((MainActivity) getContext()).restoreNavigationSelection();
                ((MainActivity) getContext()).showBottomNavigation();
            }
        }

        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Guards against EventBus throwing on a second registration when onStart runs again.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DownloadEvent event) {

        if (event != null) {
            // Only DownloadEvent type 2 rebuilds the layout; other types are ignored.
            if (event.getType() == 2)
                refreshLayout();
        }
    }

    public final boolean hasNoCourses(){
        return AppUtils.getUnownedItems(getActivity()).size() == 0;
    }

    public final boolean hasMultipleLanguages(){


        // More than one course is needed before the scroll button is shown.
        return new CourseRepository(getActivity()).getCourseCount() > 1;
    }

    public void refreshLayout(){

        // Reloads adapter data, rebinds all rows and returns to the top. The code below reads
        // coursesAdapter, scrollTopButton and bannerLayout without null checks, so onViewCreated
        // must have run first.
        if(coursesAdapter != null){
            coursesAdapter.loadCourseData();
            coursesAdapter.notifyDataSetChanged();
            coursesList.scrollToPosition(0);
        }

        if(hasMultipleLanguages()){
            scrollTopButton.setVisibility(View.VISIBLE);

            // Alpha 0.3 shows that edit mode is on and 1.0 that it is off, the same values
            // scrollToCurrentLevel sets.
            if (coursesAdapter.isEditMode())
                scrollTopButton.setAlpha(0.3f);
            else
                scrollTopButton.setAlpha(1.0f);
        }
        else
            scrollTopButton.setVisibility(View.INVISIBLE);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)(bannerLayout.getLayoutParams());

        // The banner is collapsed when there is nothing to add, or when the flag is on and the
        // language is ungrouped. Otherwise its height goes back to WRAP_CONTENT and it is made
        // visible, undoing a GONE that onViewCreated may have set.
        if(hasNoCourses() || (AppUtils.isFlagEnabled(getActivity()) && new LanguageGroups().isLanguageUngrouped(getActivity()))) {
            layoutParams.height = 0;
            bannerLayout.setLayoutParams(layoutParams);
        }
        else{
            layoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            bannerLayout.setVisibility(View.VISIBLE);
        }
    }

    public void scrollToTop(){

        if(coursesList != null)
            coursesList.smoothScrollToPosition(0);
    }

    public void openAllCourses(){

        if(getActivity() != null){
            // add, not replace, leaves this fragment and its view in place beneath the list.
            FragmentTransaction t = getActivity().getSupportFragmentManager().beginTransaction();
            t.setCustomAnimations(AnimRes.fragment_enter, AnimRes.fragment_exit);
            // The tag given here is the one the list's back button looks up, so the two must stay
            // the same. The list goes over this page in the activity's frame that holds it (the
            // you tab's and the review page's fragment_container come first in the window).
            t.add(ViewIds.wallpaper_frame, new CoursesListFragment(), "courses_all_list_fragment").commit();
        }
    }

    /**
     * Toggles edit mode. When it is off, item 1 is scrolled to the top and edit mode starts once
     * it is there. When it is on, edit mode stops and the button's alpha goes back to 1.0.
     */
    public void scrollToCurrentLevel(){

        if(coursesAdapter != null){

            if(!coursesAdapter.isEditMode()){

                if(getActivity() != null){
                    scrollTopButton.setAlpha(0.3f);

                    LinearLayoutManager llm = (LinearLayoutManager)coursesList.getLayoutManager();

                    // SNAP_TO_START brings item 1 to the top edge instead of scrolling only far
                    // enough to show it.
                    LinearSmoothScroller smoothScroller = new LinearSmoothScroller(getActivity()) {
                                @Override
                                public int getVerticalSnapPreference() {
                                    return LinearSmoothScroller.SNAP_TO_START;
                                }
                            };
                    smoothScroller.setTargetPosition(1);

                    if(llm != null){

                        // firstItem is the first fully visible row and lastItem the first partly
                        // visible one. Both equal 1 only when row 1 already sits exactly at the
                        // top, so no scroll is needed and edit mode starts at once.
                        int firstItem = llm.findFirstCompletelyVisibleItemPosition();
                        int lastItem = llm.findFirstVisibleItemPosition();

                        if(firstItem == 1 && lastItem == 1)
                            coursesAdapter.enableEditMode();
                        else {
                            coursesList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                                @Override
                                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                                    super.onScrollStateChanged(recyclerView, newState);

                                    if (newState == RecyclerView.SCROLL_STATE_IDLE)
                                    {
                                        // clearOnScrollListeners removes every scroll listener on
                                        // the list, including this one, so edit mode is enabled
                                        // once per scroll.
                                        coursesList.clearOnScrollListeners();
                                        coursesAdapter.enableEditMode();
                                    }
                                }
                            });
                            // The listener is added before the scroll starts so the idle state at
                            // its end is not missed.
                            llm.startSmoothScroll(smoothScroller);
                        }
                    }
                }
            }
            else{
                scrollTopButton.setAlpha(1.0f);
                coursesAdapter.disableEditMode();
            }
        }
    }

    public void saveLanguageState(){

        // Recording the id and setting languageChanged makes onDestroyView take the reload path
        // even if the id later matches.
        languageId = new CourseRepository(getActivity()).getCurrentCourseId();
        languageChanged = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        new ScreenTracker().logScreenView(getActivity(), "screen_courses");

        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {

                refreshMainActivity();
            }
        }, 303);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        // The trace covers the whole view setup and is stopped on the method's last line.
        final Trace t = PerformanceTracer.startTrace("MainCoursesFragment");

        super.onViewCreated(view, savedInstanceState);

        AppPreferences.incrementTutorialCount(getContext(), TutorialOverlay.STAGE_POINT, -1);

        // This id is compared with the current course in onDestroyView.
        languageId = new CourseRepository(getActivity()).getCurrentCourseId();

        lastConfig = AppUtils.getOrientation(getActivity());

        coursesList = view.findViewById(ViewIds.main_courses_list);
        coursesList.setLayoutManager(new LinearLayoutManager(getActivity()));

        coursesAdapter = new CoursesAdapter(getActivity(), AppPreferences.getSettingsForCurrentCourse(getActivity()));
        coursesAdapter.setListener(new CoursesAdapter.ActionListener() {

            @Override
            public void onItemSelected(final int position) {

                // The scroll to the chosen row waits 303 ms, and negative positions are ignored.
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if(coursesList != null)
                            if (position > -1) coursesList.smoothScrollToPosition(position);

                    }
                }, 303);
            }

            @Override
            public void onItemRemoved() {

                // Removing an item re-runs refreshLayout so the banner and scroll button match the
                // new course count.
                refreshLayout();
            }
        });

        coursesList.setAdapter(coursesAdapter);

        bannerLayout = view.findViewById(ViewIds.add_course_layout);
        titleText = view.findViewById(ViewIds.add_course_title);

        new AlphaTouchListener(bannerLayout, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {

                openAllCourses();
                return false;
            }
        });

        RelativeLayout backButton = view.findViewById(ViewIds.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getActivity() != null)
                    AppUtils.replaceFragment(getActivity(), getActivity().getSupportFragmentManager().findFragmentByTag("courses_main_fragment"));
            }
        });

        RelativeLayout scrollTopLayout = view.findViewById(ViewIds.scroll_top_layout);
        scrollTopButton = view.findViewById(ViewIds.scroll_top_button);

        // These start-up checks use the same conditions that refreshLayout applies later.
        if(!hasMultipleLanguages())
            scrollTopButton.setVisibility(View.INVISIBLE);

        if(hasNoCourses() || (AppUtils.isFlagEnabled(getActivity()) && new LanguageGroups().isLanguageUngrouped(getActivity())))
            bannerLayout.setVisibility(View.GONE);

        scrollTopLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToCurrentLevel();
            }
        });

        t.stop();
    }
}
