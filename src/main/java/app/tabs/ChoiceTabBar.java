/*
 * Builds a three-slot tab strip inside a given root view and connects it to the pager held by a
 * PagerTabs. The list of selected tab numbers (1 to 3) decides three things: which tab blocks
 * show, which pager page each block opens (its index in the list), and the order in which tab text
 * views are handed to PagerTabs. The constructor looks up every view and shows or hides the
 * blocks. It then highlights the tab at currentPage, pads the colour and view lists to three, and
 * passes them to PagerTabs with currentPage. Finally it adds an app bar listener that fades the
 * tab row as the bar collapses. Fields are filled only when a window and tabBarLayout are found.
 */
package app.tabs;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.norvotix.widgets.textview.TextViewCustom;
import com.google.android.material.appbar.AppBarLayout;

import app.resources.ColorRes;
import app.resources.ResourceIds;
import resources.StringIds;
import app.resources.ViewIds;

import java.util.ArrayList;

/**
 * Tab bar with up to three tabs, wired to the pager of the given {@link PagerTabs}.
 */
public class ChoiceTabBar {
    /** Binds the tab views of the tabBarLayout in root (the screen's own view: a page under it may hold one too), highlights the tab of the current page and fades the tab bar out as the app bar collapses. */
    public ChoiceTabBar(Activity activity, View root, PagerTabs pagerTabs, final ArrayList selectedTabs, int currentPage) {
        // Returning here happens before any field is assigned, so container, appBar and the tab
        // fields stay null; hide and show check for that.
        Window window = activity.getWindow();
        if (window == null) return;

        ViewGroup contentView = root.findViewById(ViewIds.tabBarLayout);
        if (contentView == null) return;

        LinearLayout firstTabBlockTitle, secondTabBlockTitle, thirdTabBlockTitle;

        // App bar and tab row are looked up inside tabBarLayout; appBar may be absent, which the
        // check before adding the offset listener allows.
        this.appBar = contentView.findViewById(ViewIds.appBar);
        this.container = contentView.findViewById(ViewIds.tabBar);
        firstTabBlockTitle = contentView.findViewById(ViewIds.firstTabBlock);
        secondTabBlockTitle = contentView.findViewById(ViewIds.secondTabBlock);
        thirdTabBlockTitle = contentView.findViewById(ViewIds.thirdTabBlock);
        LinearLayout currentTabIndicator = contentView.findViewById(ViewIds.currentTabIndicator);
        tabBackground = contentView.findViewById(ViewIds.tabBackground);
        firstTab = contentView.findViewById(ViewIds.firstTabTitle);
        secondTab = contentView.findViewById(ViewIds.secondTabTitle);
        thirdTab = contentView.findViewById(ViewIds.thirdTabTitle);

        // Both weight sums equal the number of selected tabs, so a child of weight 1 takes 1/N of
        // its row, for example half with two tabs.
        container.setWeightSum(selectedTabs.size());
        ((LinearLayout) contentView.findViewById(ViewIds.tabIndicatorRow)).setWeightSum(selectedTabs.size());

        // contains compares against boxed Integer values, so only Integer elements in selectedTabs
        // match. The first block may be missing from the layout; the second and third are used
        // without checks.
        if (firstTabBlockTitle != null) firstTabBlockTitle.setVisibility(selectedTabs.contains(1) ? View.VISIBLE : View.GONE);
        secondTabBlockTitle.setVisibility(selectedTabs.contains(2) ? View.VISIBLE : View.GONE);
        thirdTabBlockTitle.setVisibility(selectedTabs.contains(3) ? View.VISIBLE : View.GONE);

        //Set weight for current page
        LinearLayout.LayoutParams indicatorParams = (LinearLayout.LayoutParams) currentTabIndicator.getLayoutParams();
        // The indicator's weight is the page index inside a row whose sum is the tab count: page 1
        // with three tabs gives weight 1 of 3. Re-applying the params makes the new weight take
        // effect in layout.
        indicatorParams.weight = currentPage;
        currentTabIndicator.setLayoutParams(indicatorParams);

        if (firstTab != null) {
            firstTab.refreshTextSize();
            firstTab.setText(contentView.getResources().getString(StringIds.firstTabLabel));
        }
        secondTab.refreshTextSize();
        secondTab.setText(contentView.getResources().getString(StringIds.secondTabLabel));
        thirdTab.refreshTextSize();
        thirdTab.setText(contentView.getResources().getString(StringIds.thirdTabLabel));

        ArrayList indicatorColors = new ArrayList();
        // The tab number at index currentPage of selectedTabs decides which tab is highlighted;
        // when currentPage is past the end of the list, no tab text is recoloured here.
        if (selectedTabs.size() > currentPage) {
            // selectedTabs holds tab numbers, so this passes a tab number (1 to 3), not a page
            // index, to highlightTab.
            highlightTab((Integer) selectedTabs.get(currentPage), activity);
        }
        for (int i = 0; i < selectedTabs.size(); i++) {
            // Every selected tab gets the same indicator colour; the list is only needed so it can
            // be padded to three below.
            indicatorColors.add(ContextCompat.getColor(activity, ColorRes.tabIndicator));
        }
        // Pads the indicator colours to exactly three so setColors always gets three values,
        // repeating the last one; an empty selectedTabs would make the index -1 and throw.
        if (indicatorColors.size() < 3) {
            int leftColor = (int) indicatorColors.get(indicatorColors.size() - 1);
            for (int i = indicatorColors.size(); i < 3; i++) {
                indicatorColors.add(leftColor);
            }
        }

        if (firstTabBlockTitle != null) {
            firstTabBlockTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Jumps to the pager page at which tab 1 sits in selectedTabs; indexOf gives
                    // -1 when tab 1 is not in the list.
                    pagerTabs.getPager().setCurrentItem(selectedTabs.indexOf(1));
                }
            });
        }
        secondTabBlockTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With selectedTabs [2, 3], tab 2 sits at index 0, so this opens page 0.
                pagerTabs.getPager().setCurrentItem(selectedTabs.indexOf(2));
            }
        });

        thirdTabBlockTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pagerTabs.getPager().setCurrentItem(selectedTabs.indexOf(3));
            }
        });

        ArrayList tabViews = new ArrayList<>();

        // Each entry is unboxed to int; numbers other than 1 to 3 are skipped and add no view.
        for (Object tab : selectedTabs) {
            switch ((int) tab) {
                case 1:
                    tabViews.add(firstTab);
                    break;
                case 2:
                    tabViews.add(secondTab);
                    break;
                case 3:
                    tabViews.add(thirdTab);
                    break;
                default:
                    break;
            }
        }

        // Unselected tabs are appended after the selected ones so setViews always receives three
        // views, with the selected tabs first in the order given. For example, selectedTabs [3, 1]
        // gives thirdTab, firstTab, secondTab.
        if (tabViews.size() < 3) {
            if (!selectedTabs.contains(1)) tabViews.add(firstTab);
            if (!selectedTabs.contains(2)) tabViews.add(secondTab);
            if (!selectedTabs.contains(3)) tabViews.add(thirdTab);
        }

        // The arguments are the inactive and active text colours, followed by the three padded
        // indicator colours.
        pagerTabs.setColors(ContextCompat.getColor(activity, ColorRes.tabTextInactive), ContextCompat.getColor(activity, ColorRes.tabTextActive),
                (int) indicatorColors.get(0), (int) indicatorColors.get(1), (int) indicatorColors.get(2));

        // The view at index i is the tab whose click opens page i, which matches the listeners
        // above. firstTab may be null here when the layout lacks it.
        pagerTabs.setViews(currentTabIndicator, tabBackground, (TextViewCustom) tabViews.get(0), (TextViewCustom) tabViews.get(1), (TextViewCustom) tabViews.get(2));
        // The same currentPage drives the indicator weight, the initial highlight and the page
        // given to PagerTabs.
        pagerTabs.setCurrentPage(currentPage);

        if (appBar != null) {
            appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {

                @Override
                public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                    // Alpha is (half range − |offset|) / half range. With a scroll range of 200,
                    // half is 100: offset 0 gives 1, −50 gives 0.5 and −100 gives 0. Anything
                    // further is negative and set to 0, so the row is invisible once the bar is
                    // half collapsed. A scroll range of 0 makes the ratio NaN, which fails the
                    // test and also gives alpha 0.
                    float limitUp = (appBarLayout.getTotalScrollRange() * 0.5f);
                    float forPercent = (100f / limitUp * (limitUp - Math.abs(verticalOffset))) / 100f;
                    if (forPercent >= 0)
                        container.setAlpha(forPercent);
                    else
                        container.setAlpha(0);
                }
            });
        }
    }

    //Check which tab to highlight
    public final void highlightTab(int position, Activity activity) {
        // position is a tab number, not a page index; values other than 1, 2 and 3 leave all
        // colours unchanged.
        switch (position) {
            case 1:
                highlightFirstTab(activity);
                break;
            case 2:
                highlightSecondTab(activity);
                break;
            case 3:
                highlightThirdTab(activity);
                break;
            default:
                break;
        }
    }

    //Tab bar views
    public LinearLayout container;
    /**
     * tabBackground receives the highlight drawable in each highlight method, and appBar is null
     * when the layout has none.
     */
    public LinearLayout tabBackground;
    public AppBarLayout appBar;

    /**
     * Title views for tab numbers 1, 2 and 3; only firstTab is treated as optional.
     */
    public TextViewCustom firstTab;
    public TextViewCustom secondTab;
    public TextViewCustom thirdTab;

    //----------------------------------------------------------------------------------------------
    public final void highlightFirstTab(Activity activity) {
        // Each highlight method sets the same background drawable and differs only in which title
        // gets the active colour. tabBackground, secondTab and thirdTab are used unchecked, so the
        // constructor must have run past its early returns.
        tabBackground.setBackground(ContextCompat.getDrawable(activity, ResourceIds.tabHighlightBackground));
        if (firstTab != null) {
            firstTab.setTextColor(ContextCompat.getColor(activity, ColorRes.tabTextActive));
        }
        secondTab.setTextColor(ContextCompat.getColor(activity, ColorRes.tabTextInactive));
        thirdTab.setTextColor(ContextCompat.getColor(activity, ColorRes.tabTextInactive));
    }

    public final void highlightThirdTab(Activity activity) {
        tabBackground.setBackground(ContextCompat.getDrawable(activity, ResourceIds.tabHighlightBackground));
        if (firstTab != null) {
            firstTab.setTextColor(ContextCompat.getColor(activity, ColorRes.tabTextInactive));
        }
        secondTab.setTextColor(ContextCompat.getColor(activity, ColorRes.tabTextInactive));
        thirdTab.setTextColor(ContextCompat.getColor(activity, ColorRes.tabTextActive));
    }

    public final void highlightSecondTab(Activity activity) {
        tabBackground.setBackground(ContextCompat.getDrawable(activity, ResourceIds.tabHighlightBackground));
        if (firstTab != null) {
            firstTab.setTextColor(ContextCompat.getColor(activity, ColorRes.tabTextInactive));
        }
        secondTab.setTextColor(ContextCompat.getColor(activity, ColorRes.tabTextActive));
        thirdTab.setTextColor(ContextCompat.getColor(activity, ColorRes.tabTextInactive));
    }

    /**
     * The null checks cover a constructor that returned early or a layout without an app bar.
     */
    public void hide() {
        if (appBar != null) {
            appBar.setVisibility(View.GONE);
        }
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    /**
     * Only visibility is restored; any alpha the offset listener set on the tab row stays as it
     * was.
     */
    public void show() {
        if (appBar != null) {
            appBar.setVisibility(View.VISIBLE);
        }
        if (container != null) {
            container.setVisibility(View.VISIBLE);
        }
    }
}
