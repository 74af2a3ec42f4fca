/*
 * Shows an onboarding page with a pager of review cards that moves forward by itself every three
 * seconds while the fragment is resumed. onViewCreated wires the pager, its page indicator and a
 * self-reposting task. onResume fills the two text views and starts the loop, and onPause stops
 * it. The autoScrolling flag and the handler's queue together decide whether the task keeps
 * running, and any touch on the top area stops it until the next resume. trackScreen hands the
 * host listener an ad config with a continue label.
 */
package onboarding;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import app.options.ProgressPagerAdapter;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.rd.PageIndicatorView;

import screen.AdConfig;
import screen.OnboardingBaseFragment;

public class CarouselFragment extends OnboardingBaseFragment {

    public ViewPager2 pager;

    /**
     * The handler and the task stay null until onViewCreated, so startAutoScroll and
     * stopAutoScroll skip posting or removing when called before the view exists.
     */
    public Handler handler;
    public Runnable autoScrollTask;

    /**
     * Delay in milliseconds before the first advance and between each later advance.
     */
    public final int autoScrollDelayMs = 3000;
    /**
     * Checked at the start of each run, so a run the handler has already dequeued still does
     * nothing once stopAutoScroll clears the flag.
     */
    public boolean autoScrolling;

    public TextView usersCountView;
    public TextView subtitleView;

    @Override
    public void trackScreen() {
        // The stored counter picks the page id: a value of 1 gives 105, anything else gives 297.
        int pageId = AppUtils.getStoredCounter(getActivity()) == 1 ? 105 : 297;
        AdConfig config = new AdConfig(
                "screen_onb_info_review",
                ResourceIds.onboardingIcon,
                pageId,
                null,
                getString(ResourceIds2.continueLabel)
        );

        listener.showAd(config);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.fragmentReviews, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stopping here cancels the pending advance so the pager does not move while the fragment
        // is paused.
        stopAutoScroll();

        // About 100 ms after pausing, moves the pager one page forward without animation and wraps
        // from the last page to the first. The checks skip the move if the fragment has lost its
        // activity or the pager has no adapter by then. With four pages, item 3 goes to 0 and item
        // 1 goes to 2.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null || pager == null || pager.getAdapter() == null)
                    return;

                if (pager.getCurrentItem() < pager.getAdapter().getItemCount() - 1)
                    pager.setCurrentItem(pager.getCurrentItem() + 1, false);
                else
                    pager.setCurrentItem(0, false);
            }
        }, 100);
    }

    @Override
    public void onResume() {
        super.onResume();

        String formattedText = "500K+";
        // The users-count format string receives the literal text "500K+" as its argument.
        usersCountView.setText(getString(ResourceIds2.usersCountFormat, formattedText));
        subtitleView.setText(getString(ResourceIds2.reviewsSubtitle));

        startAutoScroll();

        // Records the last visited onboarding step: 3 when the stored counter is 1, otherwise 9.
        AppPreferences.setLastVisitedOnboarding(getActivity(), AppUtils.getStoredCounter(getActivity()) == 1 ? 3 : 9);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        LinearLayout top = view.findViewById(ViewIds.touchArea);

        usersCountView = view.findViewById(ViewIds.usersCountText);
        subtitleView = view.findViewById(ViewIds.subtitleText);

        // Any touch on this area stops auto-scrolling. Returning false leaves the event
        // unconsumed, so it still reaches other views.
        top.setOnTouchListener((v, e) -> onPagerTouch(v, e));

        pager = view.findViewById(ViewIds.reviewPager);

        ProgressPagerAdapter adapter = new ProgressPagerAdapter(getActivity());
        pager.setAdapter(adapter);

        PageIndicatorView pageIndicatorView = view.findViewById(ViewIds.pageIndicator);
        // The dot count is read once from the adapter, and onPageSelected keeps the highlighted
        // dot in step with the pager.
        pageIndicatorView.setCount(adapter.getItemCount());

        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                pageIndicatorView.setSelection(position);
            }
        });

        handler = new Handler();

        autoScrollTask = new Runnable() {
            // The page count is captured once, when the task is built.
            final int pageCount = adapter.getItemCount();

            @Override
            public void run() {
                if (!autoScrolling)
                    return;

                // Forward steps animate, but the jump back to page 0 is instant. With five pages,
                // item 4 goes straight to 0.
                if (pager.getCurrentItem() < pageCount - 1)
                    pager.setCurrentItem(pager.getCurrentItem() + 1, true);
                else
                    pager.setCurrentItem(0, false);

                // Reposting itself keeps the loop going until stopAutoScroll removes it or clears
                // the flag.
                handler.postDelayed(this, autoScrollDelayMs);
            }
        };
    }

    private boolean onPagerTouch(View view, MotionEvent event) {
        stopAutoScroll();

        return false;
    }

    private void startAutoScroll() {
        autoScrolling = true;
        // Each call queues one more run, and removeCallbacks in stopAutoScroll clears every
        // pending run of this task.
        if (handler != null && autoScrollTask != null)
            handler.postDelayed(autoScrollTask, autoScrollDelayMs);
    }

    private void stopAutoScroll() {
        autoScrolling = false;
        if (handler != null && autoScrollTask != null)
            handler.removeCallbacks(autoScrollTask);
    }
}
