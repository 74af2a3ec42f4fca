/*
 * Shows a two-page level screen for the current course: a ViewPager2 fed by LevelsPagerAdapter,
 * under a tab header whose indicator, text colour and text scale follow the swipe position.
 * Arguments written by newInstance are read back in onViewCreated, which also builds the adapter
 * and records the current level selections for types 2 and 3. onDestroyView compares those
 * recorded selections with the current ones to decide whether the courses screen saves its state
 * or an event is posted, then releases the adapter. When only one level type is enabled, the
 * header is laid out statically for that single tab. The back key and the close button both end in
 * closeFragment.
 */
package app.courses.ui;

import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager2.widget.ViewPager2;

import achievements.AlphaTouchListener;

import app.courses.ui2.LevelsPagerAdapter;
import app.progress.CourseRepository;
import app.progress.LevelStateStore;
import app.model.dashboard.TopicStats;
import app.resources.AnimRes;
import app.resources.ColorRes;
import app.resources.ResourceIds;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.norvotix.activities.MainActivity;
import com.norvotix.activities.SplashActivity;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.textview.TextViewCustom;

import androidx.core.graphics.ColorUtils;

public class LevelsFragment2 extends Fragment {

    /**
     * Scale bounds for the tab texts: the selected tab is drawn at maxScale and the other at
     * minScale, with values in between while swiping.
     */
    public final float minScale = 1f;
    public final float maxScale = 1.18f;
    public Integer levelId;
    public Integer selectedTab;
    public ViewPager2 viewPager;
    public LevelsPagerAdapter pagerAdapter;
    /**
     * Shares its name with the openBottomMenu() method; this field comes from the arguments and
     * decides whether onDestroyView restores the host's bottom navigation.
     */
    public boolean openBottomMenu = false;
    /**
     * Filled in onCreateView and blended together in the tab header as the pager scrolls.
     */
    public int selectedColor, unselectedColor;

    /**
     * Boxed and only set when the argument key is present; onDestroyView and closeFragment both
     * read it.
     */
    public Boolean resultRequested;

    /**
     * Level selections for types 2 and 3 as they were in onViewCreated; onDestroyView compares
     * them with the current values to see whether the user changed either.
     */
    public String initialSettingFirst;
    public String initialSettingSecond;

    /**
     * Stores the values under the keys that onViewCreated reads back; levelId and selectedTab are
     * unboxed by putInt.
     */
    public static LevelsFragment2 newInstance(Integer levelId, Integer selectedTab, boolean openBottomMenu, boolean resultRequested) {
        LevelsFragment2 fragment = new LevelsFragment2();
        Bundle bundle = new Bundle();
        bundle.putBoolean("openBottomMenu", openBottomMenu);
        bundle.putInt("levels_main_arg_1", levelId);
        bundle.putInt("levels_main_arg_2", selectedTab);
        bundle.putBoolean("levels_main_arg_3", resultRequested);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // If the host's fragment manager holds no fragment tagged courses_main_fragment, the
        // host's bottom navigation is hidden again after the configuration change.
        if (getActivity() instanceof MainActivity) {
            if (getActivity().getSupportFragmentManager().findFragmentByTag("courses_main_fragment") == null) {
                ((MainActivity) getActivity()).hideBottomNavigation();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(ResourceIdsMain.fragment_levels_main, container, false);
        // The layout direction is set from the app's language id through AppUtils rather than from
        // the inherited direction.
        boolean isLeftToRight = !AppUtils.isRtlLanguage(getActivity(), AppUtils.getLanguageId(getActivity()));
        if (isLeftToRight) root.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        else root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        // The colours are only read while the fragment is attached; otherwise both stay 0.
        if (getActivity() != null) {
            selectedColor = androidx.core.content.ContextCompat.getColor(getActivity(), ColorRes.tab_selected_color);
            unselectedColor = androidx.core.content.ContextCompat.getColor(getActivity(), ColorRes.tab_unselected_color);
        }

        return root;
    }

    @Override
    public void onDestroyView() {
        // Skipped while the activity is finishing. For level types 2 and 3 of the current course,
        // an existing stored state with key 1 is overwritten with the value AppUtils reports now,
        // with 2 as the last argument.
        if (getActivity() != null && !getActivity().isFinishing()) {
            LevelStateStore levelStateStore = new LevelStateStore(getActivity());
            int courseId = new CourseRepository(getActivity()).getCurrentCourseId();
            if (levelStateStore.hasLevelState(courseId, 2, 1))
                levelStateStore.updateLevelState(courseId, 2, 1, AppUtils.getLevelStateValue(getActivity(),2), 2);
            if (levelStateStore.hasLevelState(courseId, 3, 1))
                levelStateStore.updateLevelState(courseId, 3, 1, AppUtils.getLevelStateValue(getActivity(),3), 2);
        }
        // The bottom navigation is restored only when the fragment was created with openBottomMenu
        // set to true.
        if (openBottomMenu && getContext() instanceof MainActivity) {
            ((MainActivity) getContext()).restoreNavigationSelection();
            ((MainActivity) getContext()).showBottomNavigation();
        }
        // If either level selection differs from the snapshot, the courses screen saves its
        // language state when it can be found; otherwise a TopicStats(1) event is posted on the
        // default EventBus so that subscribers can react instead.
        if (!initialSettingFirst.equals(AppUtils.getLevelSelection(getActivity(), 2)) || !initialSettingSecond.equals(AppUtils.getLevelSelection(getActivity(), 3))) {
            if (getContext() != null) {
                // Unchecked cast: the context must be an AppCompatActivity, otherwise this throws
                // ClassCastException.
                MainCoursesFragment coursesFragment = (MainCoursesFragment) ((androidx.appcompat.app.AppCompatActivity) getContext()).getSupportFragmentManager().findFragmentByTag("courses_main_fragment");
                if (coursesFragment != null) coursesFragment.saveLanguageState();
                else
                    org.greenrobot.eventbus.EventBus.getDefault().post(new TopicStats(1));
            } else {
                org.greenrobot.eventbus.EventBus.getDefault().post(new TopicStats(1));
            }
        }

        // When the caller asked for a result, the host is told to show its dashboard.
        if (resultRequested && getContext() instanceof MainActivity) {
            ((MainActivity) getContext()).showDashboardFragment();
        }

        // The adapter was built with this view's lifecycle, so it is released and the reference
        // cleared before super; onViewCreated builds a new one if the view is created again.
        pagerAdapter.release();
        pagerAdapter = null;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A key listener only gets events while its view has focus, so the root view is made
        // focusable in touch mode and takes focus on every resume.
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only the release of the back key is consumed; every other event, including
                    // the back key press, returns false.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            closeFragment();
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // When detached, nothing is set up and the pager, adapter and snapshot fields stay null.
        if (getActivity() == null) return;

        Bundle args = getArguments();
        if (args != null) {
            openBottomMenu = args.getBoolean("openBottomMenu", false);
            // Each key is read only if present, so a missing argument leaves levelId, selectedTab
            // or resultRequested null.
            if (args.containsKey("levels_main_arg_1")) levelId = args.getInt("levels_main_arg_1");
            if (args.containsKey("levels_main_arg_2")) selectedTab = args.getInt("levels_main_arg_2");
            if (args.containsKey("levels_main_arg_3")) resultRequested = args.getBoolean("levels_main_arg_3");
        }

        viewPager = view.findViewById(ViewIds.levels_view_pager);
        // With a limit of 2, both pages of this two-page pager stay built while the user swipes
        // between them.
        viewPager.setOffscreenPageLimit(2);
        // The adapter gets the child fragment manager and the view lifecycle, so its pages belong
        // to this fragment's view.
        pagerAdapter = new LevelsPagerAdapter(getActivity(), getChildFragmentManager(), levelId, getViewLifecycleOwner().getLifecycle());
        viewPager.setAdapter(pagerAdapter);
        // Snapshot taken once the adapter exists; onDestroyView compares against it.
        initialSettingFirst = AppUtils.getLevelSelection(getActivity(), 2);
        initialSettingSecond = AppUtils.getLevelSelection(getActivity(), 3);

        RelativeLayout menu = view.findViewById(ViewIds.levels_menu_button);
        menu.setVisibility(View.VISIBLE);
        // Touching the menu button opens ChooseLevelsFragment through openBottomMenu(); the
        // callback returns false.
        new AlphaTouchListener(menu, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {
                LevelsFragment2.this.openBottomMenu();
                return false;
            }
        });

        RelativeLayout close = view.findViewById(ViewIds.levels_close_button);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LevelsFragment2.this.closeFragment();
            }
        });

        LinearLayout weightLeft = view.findViewById(ViewIds.tab_indicator_offset);
        LinearLayout weightRight = view.findViewById(ViewIds.tab_indicator);

        TextViewCustom textViewTabLeft = view.findViewById(ViewIds.left_tab_text);
        TextViewCustom textViewTabRight = view.findViewById(ViewIds.right_tab_text);

        View divider1 = view.findViewById(ViewIds.left_tab);
        View divider2 = view.findViewById(ViewIds.right_tab);

        // Type 2 decides the left tab and type 3 the right tab. Only when both are enabled is the
        // header interactive; otherwise it is set up once for a single tab.
        boolean isLookingEnabled = AppUtils.isLevelTypeEnabled(getActivity(), 2, levelId);
        boolean isLearningEnabled = AppUtils.isLevelTypeEnabled(getActivity(), 3, levelId);
        
        if (isLookingEnabled && isLearningEnabled) {
            new AlphaTouchListener(divider1, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View view) {
                    // Tapping a tab scrolls to its page with animation, and onPageScrolled then
                    // moves the indicator and restyles the texts.
                    LevelsFragment2.this.getViewPager().setCurrentItem(0, true);
                    return false;
                }
            });
            new AlphaTouchListener(divider2, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View view) {
                    LevelsFragment2.this.getViewPager().setCurrentItem(1, true);
                    return false;
                }
            });

            // A selectedTab of 2 maps to page 0 and any other value to page 1; for example, 3
            // gives selected = 1.
            int selected = selectedTab == 2 ? 0 : 1;
            viewPager.setCurrentItem(selected, false);
            // The offset view's weight equals the page index, so the indicator starts where
            // onPageScrolled would put it for that same page.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) weightLeft.getLayoutParams();
            params.weight = selected;
            weightLeft.setLayoutParams(params);
            weightRight.setBackground(androidx.core.content.ContextCompat.getDrawable(getActivity(), ResourceIds.tab_indicator_background));

            // The blend ratio is 1 - selected for the left text and selected for the right; with
            // selected = 0, the left text gets selectedColor and the right gets unselectedColor.
            textViewTabLeft.setTextColor(ColorUtils.blendARGB(unselectedColor, selectedColor, 1 - selected));
            textViewTabRight.setTextColor(ColorUtils.blendARGB(unselectedColor, selectedColor, selected));


            // The tab being moved towards grows from minScale to maxScale, the other one shrinks
            float diff = selected * (maxScale - minScale);

            // Example: selected = 1 gives diff = 0.18, so the left text scales to 1.0 and the
            // right text to 1.18.
            float scaleLeft = maxScale - diff;
            float scaleRight = minScale + diff;

            textViewTabLeft.setScaleX(scaleLeft);
            textViewTabLeft.setScaleY(scaleLeft);

            textViewTabRight.setScaleX(scaleRight);
            textViewTabRight.setScaleY(scaleRight);

            // Repeats the initial header setup on every scroll frame, using the fractional scroll
            // position instead of the whole page index.
            viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // position plus positionOffset runs from 0 (left page) to 1 (right page),
                    // so the settled state is applied exactly as well.
                    if (getActivity() != null) {
                        // Example: position 0 with offset 0.25 gives 0.25; once settled on the
                        // right page, ViewPager2 reports position 1 with offset 0, which gives 1.
                        positionOffset += position;
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) weightLeft.getLayoutParams();

                        // Offset in [0,1] moves the indicator proportionally, e.g. 0.5 puts it
                        // halfway between tabs.
                        params.weight = positionOffset;
                        weightLeft.setLayoutParams(params);
                        // The indicator background is set again on every frame.
                        weightRight.setBackground(androidx.core.content.ContextCompat.getDrawable(getActivity(), ResourceIds.tab_indicator_background));

                        textViewTabLeft.setTextColor(ColorUtils.blendARGB(unselectedColor, selectedColor, 1 - positionOffset));
                        textViewTabRight.setTextColor(ColorUtils.blendARGB(unselectedColor, selectedColor, positionOffset));

                        // Example: at 0.5 the diff is 0.09, so both tab texts are drawn at 1.09,
                        // halfway between the two bounds.
                        float diff = positionOffset * (maxScale - minScale);

                        float scaleLeft = maxScale - diff;
                        float scaleRight = minScale + diff;

                        textViewTabLeft.setScaleX(scaleLeft);
                        textViewTabLeft.setScaleY(scaleLeft);

                        textViewTabRight.setScaleX(scaleRight);
                        textViewTabRight.setScaleY(scaleRight);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) { }

                @Override
                public void onPageSelected(int position) {
                    // Bold switches only when a page becomes selected, not during the swipe, and
                    // only the selected page's tab is bold.
                    textViewTabLeft.setTypeface(position == 0 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                    textViewTabRight.setTypeface(position == 1 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                }
            });

        } else {

            // Single-tab layout: the shown tab's view gets weight 2 and the hidden one gets height
            // 0. When the left tab is hidden it also gets weight 0, while the hidden right tab
            // keeps its layout weight.
            LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) divider1.getLayoutParams();
            if (isLookingEnabled) {
                params1.weight = 2;
            } else {
                params1.height = 0;
                params1.weight = 0f;
            }
            divider1.setLayoutParams(params1);

            LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) divider2.getLayoutParams();
            if (isLookingEnabled) {
                params2.height = 0;
            } else {
                params2.weight = 2;
            }
            divider2.setLayoutParams(params2);

            // With weight 2 the indicator matches the weight given to the single shown tab.
            LinearLayout.LayoutParams params3 = (LinearLayout.LayoutParams) weightRight.getLayoutParams();
            params3.weight = 2;
            weightRight.setLayoutParams(params3);

            // Only the shown tab's text gets selectedColor; the hidden one keeps its layout
            // colour.
            if (isLookingEnabled)
                textViewTabLeft.setTextColor(selectedColor);
            else
                textViewTabRight.setTextColor(selectedColor);

            // The text of the shown tab is made bold.
            (isLookingEnabled ? textViewTabLeft : textViewTabRight).setTypeface(Typeface.DEFAULT_BOLD);

            weightRight.setBackground(androidx.core.content.ContextCompat.getDrawable(getActivity(), ResourceIds.tab_indicator_background));
        }
    }

    /**
     * The two steps are independent and can both run. First, the courses main fragment, if
     * present, is refreshed and AppUtils replaces this screen with the courses_all_list_fragment.
     * Second, when the host is a wpActivity, that activity is closed.
     */
    private void closeFragment() {
        if (getActivity() != null) {
            MainCoursesFragment fragment = (MainCoursesFragment) getActivity().getSupportFragmentManager().findFragmentByTag("courses_main_fragment");
            if (fragment != null) {
                fragment.refreshLayout();
            }
            AppUtils.replaceFragment(getActivity(), getActivity().getSupportFragmentManager().findFragmentByTag("courses_all_list_fragment"));
        }

        if (getActivity() instanceof wpActivity) {
            // Result code 888 is set only when the caller requested a result, and before the
            // activity is closed so that the caller receives it.
            if (resultRequested) getActivity().setResult(888);
            ((wpActivity) getActivity()).closeActivity();
        }
    }

    /**
     * Does nothing when detached or hosted by SplashActivity. Otherwise ChooseLevelsFragment is
     * added over the menu container with enter and exit animations chosen by layout direction; it
     * is added without a back stack entry.
     */
    public final void openBottomMenu() {
        if (getActivity() != null) {
            if (getActivity() instanceof SplashActivity)
                return;
            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(AppUtils.isRtlLayout(getContext()) ? AnimRes.menu_enter_rtl : AnimRes.menu_enter_ltr, AppUtils.isRtlLayout(getContext()) ? AnimRes.menu_exit_rtl : AnimRes.menu_exit_ltr);
            fragmentTransaction.add(ViewIds.menu_fragment_container, new ChooseLevelsFragment(), null).commit();
        }

    }

    /**
     * Used by the tab touch callbacks to reach the pager.
     */
    private ViewPager2 getViewPager() {
        return viewPager;
    }
}
