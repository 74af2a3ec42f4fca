/*
 * Shows the tools area as a ViewPager2 of lesson pages with a tab bar. It picks two or three pages
 * from a setting and the start page from the action argument. onViewCreated builds the page id
 * list and the pager. onResume rebuilds the tab bar when the activity's toolbar mode is the tools
 * tab and installs a back key handler that routes back presses to favorites fragments found by tag
 * in the activity's fragment manager. onDestroy releases the tab bar and adapter items and drops
 * references, which the posted pager callback checks for.
 */
package dashboard.tools;

import achievements.ScreenTracker;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import app.lesson.FavoriteGroupFragment;
import app.lesson.LessonListFragment;
import app.lesson.ui.LessonPagerAdapter;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;
import app.tabs.PagerTabs;
import app.tabs.ReviewTabBar;

import com.norvotix.activities.MainActivity;
import com.norvotix.utils.AppPreferences;
import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.perf.metrics.Trace;

import tracing.PerformanceTracer;

import animation.AnimDirection;
import animation.AnimationKit;
import animation.AnimationOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ToolsPagerFragment extends Fragment {
    public PagerTabs pagerController;
    public LessonPagerAdapter pagerAdapter;
    public ReviewTabBar tabMediator;
    public AppBarLayout appBarLayout;
    /**
     * Page ids given to both the adapter and the tab bar, rebuilt by fillPageIds.
     */
    public final ArrayList<Integer> pageIds = new ArrayList<>();
    public FragmentManager fragmentManager;
    /**
     * Taken from the action argument and 0 when no arguments exist; 14 selects the third page
     * during setup.
     */
    public int action;
    public View.OnKeyListener keyListener;
    /**
     * Set in onViewCreated when the dm setting equals 1; it drops page 2 from the list and is
     * passed to the adapter.
     */
    public boolean showExtraPage = false;

    /**
     * Clears the list first because it runs from onViewCreated and again from setupTabs on each
     * resume. With showExtraPage false the list is [0, 1, 2]; with true it is [0, 1].
     */
    private void fillPageIds() {
        pageIds.clear();
        pageIds.add(0);
        pageIds.add(1);
        if (!showExtraPage) {
            pageIds.add(2);
        }
    }

    private void setupPager() {
        if (getActivity() != null) {
            // The adapter uses the child fragment manager and the view lifecycle, so its page
            // fragments follow this fragment's view.
            pagerAdapter = new LessonPagerAdapter(getChildFragmentManager(), pageIds, action, showExtraPage, getViewLifecycleOwner().getLifecycle());

            if (pagerController != null) {
                // An offscreen limit equal to the item count keeps every loaded page alive; with
                // [0, 1, 2], all 3 pages stay created.
                pagerController.getPager().setOffscreenPageLimit(pagerAdapter.getItemCount());
                pagerController.getPager().setAdapter(pagerAdapter);

                // Selection is posted so it runs after the adapter is attached; the null checks
                // cover onDestroy having run before the post executes.
                pagerController.getPager().post(new Runnable() {
                    @Override
                    public void run() {
                        if (pagerController == null || pagerController.getPager() == null)
                            return;

                        // Action 14 opens the third page, everything else the first
                        int action = ToolsPagerFragment.this.action == 14 ? 2 : 0;
                        // The page is selected only when the tab count or the item count exceeds
                        // the index. With a two-item list, index 2 is chosen only if the tab count
                        // is above 2.
                        if (pagerController.getTabCount() > action || pagerAdapter.getItemCount() > action) {
                            pagerController.selectPage(action, true);
                        }
                    }
                });
            }
        }
    }

    private void setupTabs() {
        if (getActivity() != null) {
            fillPageIds();

            // Releases the previous tab bar's views before a new one is made on each resume; the
            // new bar starts at the pager's current item.
            if (tabMediator != null) {
                tabMediator.releaseViews();
            }

            // Uses pagerController, which is set in onViewCreated.
            tabMediator = new ReviewTabBar(getActivity(), appBarLayout, pagerController, pageIds, pagerController.getPager().getCurrentItem());
            tabMediator.show();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.fragment_tools_pager, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The adapter's items are cleared before the adapter is released, and all references are
        // dropped after the superclass call.
        keyListener = null;
        fragmentManager = null;

        if (tabMediator != null) {
            tabMediator.releaseViews();
        }
        tabMediator = null;

        if (pagerAdapter != null) {
            pagerAdapter.clearItems();
        }
        pagerAdapter = null;

        pagerController = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        new ScreenTracker().logScreenView(getActivity(), "screen_dashboard_tools");

        // Tabs are built only when the fragment is hosted by MainActivity showing the tools
        // toolbar mode.
        if (getContext() instanceof MainActivity && ((MainActivity) getContext()).toolbarMode == ViewIds.dashboard_tools) {
            setupTabs();
        }

        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();

            keyListener = new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // On back release, an empty fragment list consumes the event. Otherwise the
                    // newest fragment with a favorites tag prefix decides, and if none exists the
                    // event is left unconsumed.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            List<Fragment> frag_list = fragmentManager.getFragments();
                            if (!frag_list.isEmpty()) {
                                // The most recently added favorites fragment handles the back press
                                Collections.reverse(frag_list);
                                int found = -1;
                                for (Fragment fragment : frag_list) {
                                    if (fragment != null && fragment.getTag() != null && (fragment.getTag().contains("fav_fragment_") || fragment.getTag().contains("fav_group_fragment_"))) {
                                        // The id is the tag with its prefix removed and must be
                                        // numeric or empty. An empty id counts as 0, and
                                        // fav_group_fragment_12 gives 12.
                                        String idVal = fragment.getTag().contains("fav_fragment_") ? fragment.getTag().replace("fav_fragment_", "") : fragment.getTag().replace("fav_group_fragment_", "");
                                        if(!idVal.isEmpty()){
                                            found = Integer.parseInt(idVal);
                                        }
                                        else
                                        {
                                            found = 0;
                                        }
                                        break;
                                    }
                                }

                                String foundText = "found: " + found;

                                if (found != -1) {
                                    String currentText = "currentFragment: " + found;

                                    // A group fragment with this id is closed first and consumes
                                    // back. Otherwise the list fragment with the same id navigates
                                    // back, and back is consumed even when no such fragment
                                    // exists.
                                    Fragment groupFragment = fragmentManager.findFragmentByTag("fav_group_fragment_" + found);
                                    if(groupFragment instanceof FavoriteGroupFragment){
                                        ((FavoriteGroupFragment) groupFragment).onCloseRequested();
                                        return true;
                                    }
                                    else {
                                        Fragment currentFragment = fragmentManager.findFragmentByTag("fav_fragment_" + found);
                                        if (currentFragment instanceof LessonListFragment) {
                                            ((LessonListFragment) currentFragment).navigateBack();
                                        }
                                        return true;
                                    }
                                }

                                return false;
                            }

                            return true;
                        }
                    }

                    return false;
                }
            };

            if (getView() != null)
                getView().setOnKeyListener(keyListener);
        }
    }

    @Override
    public void onViewCreated(@NonNull View rootView, @Nullable Bundle savedInstanceState) {
        Trace trace = PerformanceTracer.startTrace("ReviewFragment");
        super.onViewCreated(rootView, savedInstanceState);

        if (getContext() != null) {
            // Read before fillPageIds and setupPager, which both depend on it.
            showExtraPage = AppPreferences.getSettingValue(getActivity(), 0, "dm") == 1;
            new AnimationKit.AnimatorBuilder(rootView.findViewById(ViewIds.tools_content)).withOptions(new AnimationOptions().setDuration(360L).setDirection(AnimDirection.IN)).build().start();

            // The back handler uses the activity's manager, not the child one, to find favorites
            // fragments.
            fragmentManager = ((FragmentActivity) getContext()).getSupportFragmentManager();
            ViewPager2 pager = rootView.findViewById(ViewIds.tools_pager);
            appBarLayout = rootView.findViewById(ViewIds.tools_app_bar);

            pagerController = new PagerTabs(pager);

            if (getArguments() != null) {
                action = getArguments().getInt("action");
            }

            // Page ids must be filled before setupPager passes them to the adapter.
            fillPageIds();
            setupPager();
        }
        trace.stop();
    }

}
