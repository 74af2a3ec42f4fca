/*
 * Hosts the five-page ad carousel: a ViewPager2 fed by CarouselAdapter, a page indicator kept in
 * step by a page-change callback, and a self-rescheduling Handler task that advances one page
 * every few seconds. The fragment's own start, middle and end buttons and the back key route into
 * handleBackPress or handleSecondaryBackPress, which branch on the openFromAd mode read from the
 * arguments. Both handlers and onDestroyView call releaseResources, which stops the scroll task
 * and detaches listeners. The shared destroyed flag makes the scroll task skip a step, and
 * currentIndex is saved so a recreated fragment reopens on the same page.
 */
package app.pager;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import achievements.AlphaTouchListener;
import org.greenrobot.eventbus.EventBus;
import model3.Counter;
import app.games.model.RangeInfo;

import com.norvotix.activities.baseGames.AbstractActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.rd.PageIndicatorView;

import app.resources.ColorRes;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

public class CarouselFragment extends Fragment {

    public ViewPager2 viewPager;
    /**
     * Created lazily by startAutoScroll and nulled by releaseResources, together with
     * autoScrollTask, which holds the runnable most recently scheduled.
     */
    public Handler handler;
    public Runnable autoScrollTask;
    public LinearLayout startLayout, middleLayout, endLayout;
    public PageIndicatorView pageIndicator;
    public ViewPager2.OnPageChangeCallback pageChangeListener;
    /**
     * The default of 2 applies only when the fragment has no arguments; arguments without the key
     * give 1.
     */
    public int openFromAd = 2;
    /**
     * Updated on every page selection, saved in onSaveInstanceState and restored in onViewCreated.
     */
    public int currentIndex = 0;
    /**
     * Set by a user drag and by releaseResources; while it is true the scroll task skips its
     * advance, then clears the flag before rescheduling.
     */
    public boolean destroyed = false;

    public CarouselFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(ResourceIdsMain.fragmentAdCarousel, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        releaseResources();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getView() != null) {
            // The listener is dropped while paused, so the back key is intercepted only while this
            // fragment is resumed.
            getView().setOnKeyListener(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            // The view must be focusable and hold focus to receive key events through an
            // OnKeyListener.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                    // Acts only on the key release and returns true to consume it; other keys and
                    // the key press are passed on.
                    if (keyEvent.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        handleBackPress(getActivity());
                        return true;
                    } else {
                        return false;
                    }
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("currentIndex", currentIndex);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        if (getActivity() != null) {

            if (savedInstanceState != null) {
                // getInt without a default yields 0, the first page, when the key is absent.
                currentIndex = savedInstanceState.getInt("currentIndex");
            }

            if (getArguments() != null)
                openFromAd = getArguments().getInt("openFromAd", 1);

            // Built with the host activity, so the page fragments live in the activity's fragment
            // manager rather than this fragment's child manager.
            CarouselAdapter adapter = new CarouselAdapter(getActivity(), openFromAd);

            viewPager = view.findViewById(ViewIds.viewPager);
            viewPager.setAdapter(adapter);

            // Page 0 is already the pager's starting item, so only a restored later index needs a
            // jump.
            if (currentIndex > 0) {
                viewPager.setCurrentItem(currentIndex);
            }

            pageIndicator = view.findViewById(ViewIds.pageIndicator);
            // The indicator count comes from the adapter, so the two stay at five together.
            pageIndicator.setCount(adapter.getItemCount());

            pageChangeListener = new ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageSelected(int position) {
                    currentIndex = position;
                    pageIndicator.setSelection(position);
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    // skip the next auto-scroll step while the user drags
                    if (state == ViewPager2.SCROLL_STATE_DRAGGING) {
                        destroyed = true;
                    }
                }
            };


            viewPager.registerOnPageChangeCallback(pageChangeListener);

            startLayout = view.findViewById(ViewIds.startLayout);
            middleLayout = view.findViewById(ViewIds.middleLayout);
            endLayout = view.findViewById(ViewIds.endLayout);

            if (startLayout != null && middleLayout != null && endLayout != null) {
                ImageView imageUpgradeArrow = view.findViewById(ViewIds.upgradeArrow);
                AppUtils.tintDrawable(imageUpgradeArrow.getDrawable(), ContextCompat.getColor(getActivity(), ColorRes.upgradeArrowTint));

                new AlphaTouchListener(startLayout, true)
                        .setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                            @Override
                            public boolean onTouched(View view) {
                                handleBackPress(getActivity());
                                return false;
                            }
                        });

                new AlphaTouchListener(middleLayout, true)
                        .setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                            @Override
                            public boolean onTouched(View view) {
                                handleBackPress(getActivity());
                                return false;
                            }
                        });

                new AlphaTouchListener(endLayout, true)
                        .setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                            @Override
                            public boolean onTouched(View view) {
                                handleSecondaryBackPress(getActivity());
                                return false;
                            }
                        });
            }

            // The first advance waits 5000 ms; each run then reschedules itself at 3000 ms.
            startAutoScroll(5000);
        }
    }

    /**
     * In mode 2 the ad counter is bumped and the activity finished before releaseResources and
     * the branch below run.
     */
    private void handleBackPress(Activity activity) {
        finishHostForAd();
        releaseResources();

        // Mode 1 posts RangeInfo(7) and Counter(0, -1). Other modes reset the stored ad count, so
        // in mode 2 the count is incremented and then reset, and then hand this fragment to
        // AppUtils.replaceFragmentAnimated.
        if (openFromAd == 1) {
            EventBus.getDefault().post(new RangeInfo(7));
            EventBus.getDefault().post(new Counter(0, -1));
        } else {
            if (activity != null) {
                AppPreferences.resetShowAdCount(activity);
                AppUtils.replaceFragmentAnimated((FragmentActivity) activity, this);
            }
        }
    }

    private void handleSecondaryBackPress(Activity activity) {
        finishHostForAd();
        releaseResources();

        // In mode 1 the end button only stops the scroll and detaches listeners. Otherwise it
        // resets the count, posts RangeInfo(3) at once with no delay, and passes this fragment to
        // replaceFragmentAnimated.
        if (openFromAd != 1) {
            if (activity != null) {
                AppPreferences.resetShowAdCount(activity);
                EventBus.getDefault().post(new RangeInfo(3));
                AppUtils.replaceFragmentAnimated((FragmentActivity) activity, this);
            }
        }
    }

    // advances the pager one page per tick, wrapping back to the first page
    public final void startAutoScroll(long duration) {
        if (handler == null) {
            handler = new Handler();
        }
        autoScrollTask = new Runnable() {
            @Override
            public void run() {
                // Once the activity is gone or finishing, the task neither advances nor
                // reschedules, which ends the chain.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    if (!destroyed) {
                        if (viewPager != null && viewPager.getAdapter() != null) {
                            int itemCount = viewPager.getAdapter().getItemCount();
                            int currentItem = viewPager.getCurrentItem();
                            // The wrap is tied to exactly five items: from page 2 it moves to 3,
                            // and from page 4 it returns to 0. Any other count leaves the page
                            // alone but keeps ticking.
                            if (itemCount == 5) {
                                if (currentItem >= 0) {
                                    if (currentItem < 4)
                                        viewPager.setCurrentItem(currentItem + 1, true);
                                    else
                                        viewPager.setCurrentItem(0, true);
                                }
                            }
                        }
                    }
                    // Clearing the flag here means a drag skips exactly one tick, and the next
                    // tick advances again.
                    destroyed = false;
                    startAutoScroll(3000);
                }
            }
        };
        handler.postDelayed(autoScrollTask, duration);
    }

    // In mode 2 a button press bumps the ad counter and finishes the host activity.
    private void finishHostForAd() {
        // Only mode 2 with an AbstractActivity context does anything; in every other case this
        // call has no effect.
        if (openFromAd == 2 && getContext() instanceof AbstractActivity) {
            AppPreferences.incrementShowAdCount(getContext());
            ((AbstractActivity) getContext()).finishWithAnimation();
        }
    }

    /**
     * This can run more than once, from a button and again from onDestroyView. The cleanup below
     * is null-guarded.
     */
    public final void releaseResources() {
        destroyed = true;

        if (handler != null && autoScrollTask != null) {
            // Removing the pending tick stops the chain, since only the runnable itself schedules
            // the next tick.
            handler.removeCallbacks(autoScrollTask);
            handler = null;
            autoScrollTask = null;
        }

        if (viewPager != null) {
            if (pageChangeListener != null) {
                // Unregistering stops onPageSelected from writing currentIndex or the indicator
                // after release.
                viewPager.unregisterOnPageChangeCallback(pageChangeListener);
                pageChangeListener = null;
            }
            viewPager = null;
        }

        if (startLayout != null) {
            startLayout.setOnTouchListener(null);
            startLayout = null;
        }

        if (middleLayout != null) {
            middleLayout.setOnTouchListener(null);
            middleLayout = null;
        }

        if (endLayout != null) {
            endLayout.setOnTouchListener(null);
            endLayout = null;
        }
    }

}
