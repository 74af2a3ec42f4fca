/*
 * Runs an auto-advancing feature carousel on a ViewPager2 and sets up the shared bottom bar with a
 * next action. onViewCreated builds the adapter, the page indicator, a Handler and a runnable that
 * reposts itself. onResume starts the loop through scheduleNext. onPause, a touch on the slide
 * container or the next action stop it through stopAutoSlide. Each tick either fake-drags to the
 * next page through animateSlide and onAnimationUpdate, which share pageOffset, or jumps back to
 * page 0 after the last page.
 */
package app.onboarding2;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import bottombar.BottomBar;
import bottombar.BottomBarCallback;

import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.utils.AppUtils;
import com.rd.PageIndicatorView;

import app.options.FeaturePagerAdapter;

import app.resources.ColorRes;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

public class AutoSlideFragment extends BaseFragment {
    /**
     * Read by every tick of slideRunnable; scheduleNext sets it true and stopAutoSlide sets it
     * false, so a tick that runs after a stop does nothing and does not repost.
     */
    public boolean running;
    public TextView titleView;
    public TextView subtitleView;
    public ViewPager2 pager;
    public Handler handler;
    public Runnable slideRunnable;
    /**
     * Doubled where it is used, so ticks are 8000 ms apart (4000 * 2L).
     */
    public final int slideIntervalMs = 4000;
    /**
     * Length of the fake-drag animation that moves one page.
     */
    public final int slideDurationMs = 500;
    /**
     * Animator value from the previous frame, so onAnimationUpdate can turn absolute progress into
     * per-frame drag distances; the runnable resets it to 0 before each slide.
     */
    public float pageOffset = 0f;
    /**
     * Makes onStart set up the bar and call the host only on the first start of this instance.
     */
    public boolean started;

    public AutoSlideFragment() {
        started = false;
    }

    /**
     * Returns false so the touch is not consumed and the container still handles it; the only
     * effect is that auto-sliding stops until the next onResume.
     */
    private boolean onTouch(View view, MotionEvent event) {
        stopAutoSlide();
        return false;
    }

    private void onAnimationUpdate(ViewPager2 viewPager2, ValueAnimator animation) {
        // If the fake drag has already ended, the animation is cancelled, which runs
        // onAnimationCancel.
        if (!viewPager2.isFakeDragging()) {
            animation.cancel();
            return;
        }
        float currentOffset = (float) animation.getAnimatedValue();
        // Example: frames at 0, 300 and 700 px give deltas of 300 then 400, so the pager is
        // dragged by -300 then -400; the negative sign moves content toward the next page.
        float delta = currentOffset - pageOffset;
        pageOffset = currentOffset;
        viewPager2.fakeDragBy(-delta);
    }

    /**
     * Called with animation from the first onStart and without it from showContent; the activity
     * bar colours are applied even when no toolbarController is set.
     */
    private void configureBottomBar(boolean animate) {
        if (getActivity() != null) {
            AppUtils.applyActivityBarColors(getActivity(), ColorRes.barColor, ColorRes.barColor);
        }

        if (toolbarController == null) {
            return;
        }

        toolbarController.setHeaderVisibility(BottomBar.Visibility.GONE);
        toolbarController.setIconVisibility(BottomBar.Visibility.GONE);
        toolbarController.setTitleVisibility(BottomBar.Visibility.GONE);
        toolbarController.setTitleBarVisibility(BottomBar.Visibility.GONE);
        toolbarController.setActionBarVisibility(BottomBar.Visibility.VISIBLE);
        toolbarController.setActionButtonVisibility(BottomBar.Visibility.VISIBLE);
        toolbarController.setActionEnabled(true);
        toolbarController.setActionText(getString(ResourceIds2.nextLabel));
        toolbarController.setCallback(new BottomBarCallback() {
            @Override
            public void onAction() {
                // Stops the slide loop before leaving for step 24.
                stopAutoSlide();
                toolbarController.openStep(24);
            }

            @Override
            public void onBack() {
                toolbarController.goBack();
            }
        });
        toolbarController.show(animate);
    }

    private void showHostOverlay() {
        // Only a BaseAuthActivity host gets the logUserReviews call.
        if (getActivity() instanceof BaseAuthActivity) {
            ((BaseAuthActivity) getActivity()).logUserReviews();
        }
    }

    // Moves to the next page with a fake drag so the transition is animated
    private void animateSlide(ViewPager2 viewPager) {
        // Captured before the drag so onAnimationEnd can snap to exactly one page past where the
        // slide began.
        int targetPosition = viewPager.getCurrentItem();
        final float viewWidth = viewPager.getWidth();
        // A drag already in progress means a slide is running, so no second animator starts.
        if (!viewPager.isFakeDragging()) {
            viewPager.beginFakeDrag();
            // Animates from 0 to the full pager width, the travel of one page.
            ValueAnimator animator = ValueAnimator.ofFloat(0f, viewWidth);
            animator.setDuration(slideDurationMs);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(animation -> onAnimationUpdate(viewPager, animation));
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    // endFakeDrag is only called while fake dragging, here and in onAnimationEnd.
                    if (viewPager.isFakeDragging()) {
                        viewPager.endFakeDrag();
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (viewPager.isFakeDragging()) {
                        viewPager.endFakeDrag();
                    }
                    // Snaps to the next page without animation in case the drag did not settle on
                    // it. The runnable calls animateSlide only below the last index, so
                    // targetPosition + 1 stays in range.
                    viewPager.setCurrentItem(targetPosition + 1, false);
                }

                @Override
                public void onAnimationRepeat(Animator animation) { }

                @Override
                public void onAnimationStart(Animator animation) { }
            });
            animator.start();
        }
    }

    /**
     * Can post a second runnable if called while one is still queued.
     */
    private void scheduleNext() {
        running = true;
        if (handler != null && slideRunnable != null) {
            // Posts the first tick 8000 ms later; from then on the runnable reposts itself.
            handler.postDelayed(slideRunnable, slideIntervalMs * 2L);
        }
    }

    private void stopAutoSlide() {
        running = false;
        if (handler != null && slideRunnable != null) {
            // removeCallbacks drops every queued copy of the runnable, including duplicates posted
            // by scheduleNext.
            handler.removeCallbacks(slideRunnable);
        }
    }

    @Override
    public void showContent() {
        slideInView();
        configureBottomBar(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.slidesLayout, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        stopAutoSlide();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Texts are set again on every resume; titleFormat gets the literal "500K+" as its
        // argument.
        titleView.setText(getString(ResourceIds2.titleFormat, "500K+"));
        subtitleView.setText(getString(ResourceIds2.subtitleText));
        // Restarts the loop that onPause stopped; the handler and runnable already exist because
        // onViewCreated runs before onResume.
        scheduleNext();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (started) {
            return;
        }

        started = true;
        configureBottomBar(true);
        showHostOverlay();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        LinearLayout container = view.findViewById(ViewIds.slideContainer);
        titleView = view.findViewById(ViewIds.titleView);
        subtitleView = view.findViewById(ViewIds.subtitleView);
        container.setOnTouchListener((touched, event) -> onTouch(touched, event));
        pager = view.findViewById(ViewIds.pager);
        FeaturePagerAdapter adapter = new FeaturePagerAdapter(getActivity());
        pager.setAdapter(adapter);
        final PageIndicatorView indicator = view.findViewById(ViewIds.pageIndicator);
        // The count is set once from the adapter; onPageSelected keeps the selection in step with
        // the pager, including the loop's jumps without animation.
        indicator.setCount(adapter.getItemCount());
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) { indicator.setSelection(position); }
        });
        // A Handler made with no arguments uses the current thread's looper, the main thread here,
        // so ticks run on the UI thread.
        handler = new Handler();
        slideRunnable = new Runnable() {
            // The page count is read once, when the runnable is created.
            private final int pageCount = adapter.getItemCount();
            @Override
            public void run() {
                if (running) {
                    // Example with 3 pages: items 0 and 1 slide forward, and item 2 jumps back to
                    // 0 without animation.
                    if (pager.getCurrentItem() < pageCount - 1) {
                        // Reset so the first animation frame measures its delta from 0.
                        pageOffset = 0;
                        animateSlide(pager);
                    } else {
                        pager.setCurrentItem(0, false);
                    }
                    // Reposts only while running, so a stop needs both the flag and
                    // removeCallbacks.
                    handler.postDelayed(this, slideIntervalMs * 2L);
                }
            }
        };
    }
}
