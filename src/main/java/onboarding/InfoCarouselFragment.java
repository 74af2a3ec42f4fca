package onboarding;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager2.widget.ViewPager2;

import achievements.AlphaTouchListener;
import app.options.FeaturePagerAdapter;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.rd.PageIndicatorView;
import screen.OnboardingBaseFragment;
import screen.AdConfig;

/**
 * INFO CAROUSEL FRAGMENT — Shows a horizontal ViewPager2 carousel with a page indicator.
 *
 * The carousel auto-scrolls every 3 seconds. Touching the carousel stops auto-scroll
 * until the next resume; tapping "Continue" or the header action stops it for good.
 *
 * Also saves onboarding step 0 as the last visited one.
 */
public class InfoCarouselFragment extends OnboardingBaseFragment {

    // Auto-scroll interval — 3 seconds between pages
    public final int scrollDelay = 3000;
    // Whether auto-scroll is currently running
    public boolean autoScrollActive;
    // Flag set to true after the user taps Continue or the header action
    public boolean userInteracted = false;
    // Handler for the auto-scroll Runnable
    public Handler scrollHandler;
    // Runnable that advances the ViewPager2 page every scrollDelay ms
    public Runnable scrollRunnable;

    @Override
    public void configureScreen() {
        // Screen header: info intro title + action text
        AdConfig config = new AdConfig("screen_onb_info_intro",
                -1, -1, getString(ResourceIds2.infoIntroTitle), getString(ResourceIds2.continueText));
        config.setActionListener(new ActionListener() {
            @Override
            public void onAction(View view) {
                stopAutoScroll();
                userInteracted = true;
                if (navigator != null) navigator.onHeaderAction();
            }
        });
        navigator.applyConfig(config);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.fragmentInfoCarousel, container, false);
    }

    /**
     * Pausing stops the scroll so no page changes run while the screen is hidden; onResume
     * restarts it unless the user moved on.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopAutoScroll();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Touching the carousel only stops scrolling until the next resume, while Continue or the
        // header action stops it for good.
        if (!userInteracted) startAutoScroll();

        // Save that this user is on onboarding step 0 (info carousel)
        AppUtils.isScreenState(getActivity());
        AppPreferences.setLastVisitedOnboarding(getActivity(), 0);
    }

    /**
     * Stops any running auto-scroll — called on pause, user touch, or navigation.
     */
    private void stopAutoScroll() {
        autoScrollActive = false;
        if (scrollHandler != null && scrollRunnable != null) {
            scrollHandler.removeCallbacks(scrollRunnable);
        }
    }

    /**
     * Starts the auto-scroll Runnable with the configured scrollDelay interval.
     * The first page transition happens after 3 seconds.
     */
    public final void startAutoScroll() {
        // The flag is set even when the handler is not built yet; the first onResume can run
        // before onViewCreated assigns it.
        autoScrollActive = true;
        if (scrollHandler != null && scrollRunnable != null) {
            // Each start posts a new callback without removing older ones, so stop must always run
            // between starts.
            scrollHandler.postDelayed(scrollRunnable, scrollDelay);
        }
    }

    /** Stops auto-scroll when the user touches the carousel area. */
    public final boolean onTouchPause(View v, MotionEvent event) {
        stopAutoScroll();
        return false; // Let other touch listeners (like ViewPager swipe) still work
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        LinearLayout alphaTopPanel = view.findViewById(ViewIds.carouselTouchArea);
        alphaTopPanel.setOnTouchListener(this::onTouchPause);

        ViewPager2 viewPager = view.findViewById(ViewIds.carouselPager);
        // The pager does not save its own state from the parent, so the page is not restored on
        // recreation.
        viewPager.setSaveFromParentEnabled(false);
        final FeaturePagerAdapter adapter = new FeaturePagerAdapter(getActivity());
        viewPager.setAdapter(adapter);
        final PageIndicatorView pageIndicatorView = view.findViewById(ViewIds.pageIndicator);
        pageIndicatorView.setCount(adapter.getItemCount());
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override public void onPageSelected(int position) {
                pageIndicatorView.setSelection(position);
            }
        });

        // Advances the pager while auto-scroll is active
        scrollHandler = new Handler();
        scrollRunnable = new Runnable() {
            // Number of pages in the carousel (used to detect when we reach the last page)
            private final int pageCount = adapter.getItemCount();

            @Override
            public void run() {
                try {
                    if (autoScrollActive) {
                        // Advances with animation; on the last page it jumps to 0 without
                        // animation. For example, with 4 pages the order is 0,1,2,3 then back to
                        // 0.
                        if (viewPager.getCurrentItem() < pageCount - 1) {
                            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
                        } else {
                            // Reached last page — wrap around to first
                            viewPager.setCurrentItem(0, false);
                        }
                        // Reposts itself each time, so only one chain should be live;
                        // stopAutoScroll removes it.
                        scrollHandler.postDelayed(this, scrollDelay);
                    } else {
                        // Auto-scroll was stopped — remove the callback
                        scrollHandler.removeCallbacks(this);
                    }
                } catch (Exception e) {
                    // ViewPager may not be ready during layout — ignore
                }
            }
        };

        // ==================== CONTINUE BUTTON ====================
        // "Continue" — stops auto-scroll and navigates to the next screen
        TextView continueButton = view.findViewById(ViewIds.continueButton);
        AlphaTouchListener alphaContinue = new AlphaTouchListener(continueButton, true);
        alphaContinue.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View v) {
                stopAutoScroll();
                userInteracted = true;
                navigator.navigate(AppUtils.isScreenState(getActivity()) == 1 ? 17 : 19);
                return false;
            }
        });

    }
}
