/*
 * Store screen with a two-tab pager whose pages come from LessonPagerAdapter. onViewCreated reads
 * the openFrom and action arguments, sets the header and padding, then sizes and fills the pager.
 * With openFrom 2 a back header shows, and both it and the back key call replaceFragmentAnimated.
 * With openFrom 1 the layout leaves room for the bottom bar and plays an entry animation. The
 * selected tab is kept in currentPosition, and onDestroyView drops the view references, releases
 * the pager's fragments and posts Score(1) on EventBus.
 */
package app.store;

import achievements.AlphaTouchListener;
import achievements.ScreenTracker;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import app.adapter3.LessonPagerAdapter;
import animation.AnimDirection;
import animation.AnimationKit;
import animation.AnimationOptions;
import app.resources.DimenRes;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;
import app.tabs.PagerTabs;
import app.tabs.TabHeaderBinder;
import app.tutorial.TutorialOverlay;

import com.norvotix.activities.MainActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import game.model.Score;

public class StoreFragment extends Fragment {

    public PagerTabs pagerController;
    public LessonPagerAdapter pagerAdapter;
    public View rootView = null;

    /**
     * Tab to show; set from the arguments before the pager is built and updated on each page
     * change.
     */
    public int currentPosition = 0;
    /**
     * Defaults to 1; in this class only the values 1 and 2 change behavior.
     */
    public int openFrom = 1;
    /**
     * Passed to the pager adapter; onViewCreated reads it from the arguments with -1 as fallback,
     * so the default of 1 holds only when there are no arguments.
     */
    public int action = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.fragmentStore, container, false);
    }

    public final void adjustPagerHeight() {
        DisplayMetrics metrics = new DisplayMetrics();

        // The context must be a MainActivity. The pager gets the display height minus the bottom
        // bar, e.g. 2000 px with a 150 px bar gives 1850 px.
        if (getContext() != null) {
            ((MainActivity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int adjustedHeight = metrics.heightPixels - getContext().getResources().getDimensionPixelSize(DimenRes.bottomBarHeight);

            ViewGroup.LayoutParams pagerParams = pagerController.getPager().getLayoutParams();
            pagerParams.height = adjustedHeight;

            pagerController.getPager().setLayoutParams(pagerParams);
        }
    }

    public final void setupPager() {
        // Depends on pagerController from onViewCreated and runs after adjustPagerHeight.
        if (getActivity() != null) {
            pagerAdapter = new LessonPagerAdapter(getChildFragmentManager(), openFrom, getViewLifecycleOwner().getLifecycle(), action);
            pagerController.getPager().setAdapter(pagerAdapter);
            pagerController.addPageChangeListener(new ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageSelected(int position) {
                    super.onPageSelected(position);
                    // Keeps currentPosition in step with the visible tab before the adapter is
                    // told about it.
                    currentPosition = position;
                    pagerAdapter.onTabSelected(position);
                }
            });
            new TabHeaderBinder(getContext(), rootView, pagerController, 1, currentPosition, 2, getResources().getString(ResourceIds2.storeTabPlans), getResources().getString(ResourceIds2.storeTabOffers), "");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The adapter refreshes its action fragment, and the pager is reset to fill its parent,
        // which replaces the fixed height from adjustPagerHeight.
        if (pagerAdapter != null) {
            pagerAdapter.refreshActionFragment();
        }

        if (rootView != null) {
            ViewPager2 viewPager = rootView.findViewById(ViewIds.storePager);

            if (viewPager != null) {
                ViewGroup.LayoutParams params = viewPager.getLayoutParams();
                if (params != null) {
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    viewPager.setLayoutParams(params);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen view is logged on every resume, not only on first display.
        new ScreenTracker().logScreenView(getActivity(), "screen_dashboard_store");
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Back is consumed only on key release and only when openFrom is 2; otherwise
                    // the key falls through to the activity.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        if (openFrom == 2) {
                            AppUtils.replaceFragmentAnimated(getActivity(), StoreFragment.this);
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // View references are cleared because the fragment can outlive its view; the adapter
        // releases its child fragments before it is dropped.
        rootView = null;
        pagerController = null;
        if (pagerAdapter != null) {
            pagerAdapter.releaseFragments();
        }
        pagerAdapter = null;

        // Posted on each view destruction, whatever openFrom was.
        org.greenrobot.eventbus.EventBus.getDefault().post(new Score(1));
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rootView = view;

        View header = rootView.findViewById(ViewIds.backButton);
        View tabViewParent = rootView.findViewById(ViewIds.tabContainer);
        ViewPager2 viewPager = rootView.findViewById(ViewIds.storePager);
        pagerController = new PagerTabs(viewPager);

        AppPreferences.incrementTutorialCount(getContext(), TutorialOverlay.STAGE_POINT, -1);

        if (getArguments() != null) {
            // Without arguments, openFrom stays 1 and currentPosition 0.
            openFrom = getArguments().getInt("openFrom", 1);

            // An explicit action picks the tab (2 opens tab 1, any other value tab 0) and is then
            // removed from the arguments, so a recreated view falls back to the currentPosition
            // argument or the field's current value.
            action = getArguments().getInt("action", -1);
            if (action != -1) {
                if (action == 2) {
                    currentPosition = 1;
                } else {
                    currentPosition = 0;
                }
                getArguments().remove("action");
            } else {
                currentPosition = getArguments().getInt("currentPosition", currentPosition);
            }
        }

        header.setVisibility(openFrom == 2 ? View.VISIBLE : View.GONE);
        // With openFrom 1 the tabs and pager get bottom padding equal to the bottom bar height so
        // their content clears it; other values add none.
        tabViewParent.setPadding(0, AppUtils.dpToPixels(5.0F), 0, openFrom == 1 ? getResources().getDimensionPixelSize(DimenRes.bottomBarHeight) : 0);
        viewPager.setPadding(0, 0, 0, openFrom == 1 ? getResources().getDimensionPixelSize(DimenRes.bottomBarHeight) : 0);

        if (openFrom == 1) {
            // A 360 ms entry animation runs only when opened with openFrom 1.
            AnimationKit animationKit = new AnimationKit.AnimatorBuilder(rootView.findViewById(ViewIds.storeContent)).animate(new AnimationOptions().duration(360L).direction(AnimDirection.IN)).build();
            animationKit.start();
        }

        //MARK: Header
        AlphaTouchListener alphaTouchHeader = new AlphaTouchListener(header, true);
        // The header is visible only for openFrom 2, so this tap does the same as the back key
        // there.
        alphaTouchHeader.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {
                AppUtils.replaceFragmentAnimated(getActivity(), StoreFragment.this);
                return false;
            }
        });

        // Sizing comes before the adapter is set, and both rely on pagerController created above.
        adjustPagerHeight();
        setupPager();
    }
}
