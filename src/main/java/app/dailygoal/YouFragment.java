/*
 * Hosts a three-page pager, filled by ActionPagerAdapter, that opens on the middle page with swipe
 * input off, plus a tab bar rebuilt on resume and an info button. The button stays visible while
 * challenges are usable and the first page has not been marked seen today. Selecting that page
 * marks it seen after a delay, stores the day and posts an event. Between onStart and onStop the
 * fragment listens for navigation events on the event bus and can switch pages or recreate the
 * activity.
 */
package app.dailygoal;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import animation.AnimDirection;
import animation.AnimationKit;
import animation.AnimationOptions;
import app.dashboard2.ActionPagerAdapter;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;
import app.tabs.LessonTabBar;
import app.tabs.PagerTabs;
import com.norvotix.activities.MainActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.perf.metrics.Trace;
import events2.NavigationEvent;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import tracing.PerformanceTracer;
import app.games.model.RangeInfo;
import achievements.ScreenTracker;

import java.util.ArrayList;

import org.greenrobot.eventbus.ThreadMode;

public class YouFragment extends Fragment {

    private LessonTabBar showcase;
    private AppBarLayout appBar;

    private PagerTabs pagerController;
    private ActionPagerAdapter pagerAdapter;
    private final ArrayList<Integer> tabIds = new ArrayList<>();
    /**
     * Passed to the adapter; it keeps -1 only when the fragment has no arguments.
     */
    private int startAction = -1;

    private ImageView infoButton;
    /**
     * True once the first page counts as seen today; seeded from preferences in onViewCreated.
     */
    private boolean pageSwipeDone;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.fragment_you, container, false);
    }

    /**
     * Releases the tab bar views and adapter items, then drops the references.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (showcase != null)
            showcase.releaseViews();
        showcase = null;

        if (pagerAdapter != null)
            pagerAdapter.clearItems();
        pagerAdapter = null;
        pagerController = null;
    }

    /**
     * Sticky, so an event posted before registration is still delivered once registered; it runs
     * on the main thread. Type 201 slides to page 1 and type 2 recreates the activity.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NavigationEvent event) {
        if (event != null) {

            int navigationEvent = event.getType();

            if (navigationEvent == 201) {

                if (pagerController != null && pagerController.getPager() != null)
                    pagerController.getPager().setCurrentItem(1, true);

            } else if (navigationEvent == 2) {

                if (getActivity() != null) {
                    getActivity().recreate();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        new ScreenTracker().logScreenView(getActivity(), "screen_dashboard_you");

        // The tab bar is rebuilt only when the activity's toolbar mode is this screen.
        if (getContext() instanceof MainActivity && ((MainActivity) getContext()).toolbarMode == ViewIds.menu_you)
            setupShowcase();

        updateInfoButton();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The guard skips a second registration of the same subscriber.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Trace trace = PerformanceTracer.startTrace("YouFragment");
        super.onViewCreated(view, savedInstanceState);

        if (getContext() != null) {
            if (getArguments() != null) {
                // getInt returns 0 when the key is absent.
                startAction = getArguments().getInt("action");
            }

            (new AnimationKit.AnimatorBuilder(view.findViewById(ViewIds.content_layout)))
                    .setOptions(new AnimationOptions().setDuration(360L).setDirection(AnimDirection.IN))
                    .build()
                    .start();

            final ViewPager2 viewPager = view.findViewById(ViewIds.view_pager);
            // With swiping off, pages change only through selectPage or setCurrentItem calls.
            viewPager.setUserInputEnabled(false);

            appBar = view.findViewById(ViewIds.app_bar);

            pagerController = new PagerTabs(viewPager);
            infoButton = view.findViewById(ViewIds.info_button);

            // The first page already counts as seen if it was seen earlier on the same day.
            pageSwipeDone = AppPreferences.isSameDayAsLastSeenTodayTasks(getActivity());

            fillTabIds();
            setupPager();
            updateInfoButton();
        }
        trace.stop();
    }

    private void fillTabIds() {
        // Cleared first because setupShowcase calls this again on each resume, which would
        // otherwise duplicate the ids.
        tabIds.clear();
        tabIds.add(0);
        tabIds.add(1);
        tabIds.add(2);
    }

    private void setupPager() {
        if (getActivity() == null) return;

        // The adapter is bound to the view lifecycle and receives startAction.
        pagerAdapter = new ActionPagerAdapter(getChildFragmentManager(), tabIds, getViewLifecycleOwner().getLifecycle(), startAction);

        if (pagerController != null) {
            pagerController.getPager().setAdapter(pagerAdapter);
            // Opens on the middle page without animation.
            pagerController.selectPage(1, false);

            pagerController.getPager().registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageSelected(int position) {
                    super.onPageSelected(position);

                    // The first page counts as seen once it has been shown for a second
                    if (!pageSwipeDone && position == 0) {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The delayed task hides the info button, records today as seen,
                                // and posts RangeInfo(41).
                                pageSwipeDone = true;
                                updateInfoButton();

                                AppPreferences.setLastSeenTodayTasks(getActivity());
                                EventBus.getDefault().post(new RangeInfo(41));
                            }
                        }, 1000L);
                    }
                }
            });

        }
    }

    private void setupShowcase() {
        if (getActivity() == null) return;

        fillTabIds();

        // Releases the previous tab bar before building a new one on the current page.
        if (showcase != null)
            showcase.releaseViews();

        showcase = new LessonTabBar(getActivity(), appBar,
                pagerController, tabIds, pagerController.getPager().getCurrentItem());

        showcase.show();
    }

    private void updateInfoButton() {
        if (infoButton != null) {
            // Shown only when challenges are usable and the first page has not yet been seen
            // today.
            boolean showInfo = AppUtils.canUseChallenge(getActivity()) && !pageSwipeDone;
            infoButton.setVisibility(showInfo ? View.VISIBLE : View.GONE);
        }
    }

    /** Moves the pager to the rewards page, page 0, with or without the slide. */
    public void showRewards(boolean animate) {
        if (pagerController != null && pagerController.getPager() != null)
            pagerController.selectPage(0, animate);
    }

    /**
     * Posts NavigationEvent type 10 when the challenge tag should be removed, otherwise type 5.
     */
    public void postRefreshEvent(boolean removeChallengeTag) {
        NavigationEvent navigationEvent = new NavigationEvent(removeChallengeTag ? 10 : 5, null);
        EventBus.getDefault().post(navigationEvent);
    }

}
