/*
 * Sets up a three-tab strip from the activity's content view. The initial page comes from the
 * stored display mode index, and the language check picks one of two tab orders. When the language
 * is not excluded, pages 0, 1 and 2 show the second, third and first tab; otherwise they show the
 * first, second and third. highlightTab and highlightTabAlt apply the matching index-to-tab
 * mapping for the first highlight. The selected tab list is kept for isSelected, and the click
 * listeners map each tab number to its page through its index in that list.
 */
package app.tabs;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.android.material.appbar.AppBarLayout;

import app.resources.ColorRes;
import app.resources.ResourceIds;
import resources.StringIds;
import app.resources.ViewIds;

import java.util.ArrayList;

/**
 * Tab bar with up to three tabs whose highlight and page order depend on
 * {@link AppUtils#isLanguageNotExcluded}.
 */
public class PlainTabBar {
    /** Shows only the selected tabs and highlights the tab at the stored display mode index. */
    public PlainTabBar(final Activity activity, PagerTabs pagerTabs, final ArrayList selectedTabs) {

        // Stored before the window check, so isSelected can read it even if the constructor
        // returns early.
        this.selectedTabs = selectedTabs;

        boolean langNotExcluded = AppUtils.isLanguageNotExcluded(activity);
        // retPos serves as the pager page, the indicator weight and the index the highlight
        // methods map to a tab.
        int retPos = AppUtils.getDisplayModeIndex(activity);

        Window window = activity.getWindow();
        if (window == null) return;

        // Views are looked up in the content view, except the tab row, which is searched across
        // the whole decor view. Only appBar is checked for null later, so the layout must hold
        // every other view.
        ViewGroup decorView = (ViewGroup) window.getDecorView();
        ViewGroup contentView = decorView.findViewById(android.R.id.content);
        if (contentView == null) return;

        AppBarLayout appBar;
        LinearLayout container;
        LinearLayout firstTabBlockTitle, secondTabBlockTitle, thirdTabBlockTitle;
        LinearLayout currentTabIndicator;
        LinearLayout colorTab;
        appBar = contentView.findViewById(ViewIds.appBar);
        container = decorView.findViewById(ViewIds.tabBar);
        firstTabBlockTitle = contentView.findViewById(ViewIds.firstTabBlock);
        secondTabBlockTitle = contentView.findViewById(ViewIds.secondTabBlock);
        thirdTabBlockTitle = contentView.findViewById(ViewIds.thirdTabBlock);
        currentTabIndicator = contentView.findViewById(ViewIds.currentTabIndicator);
        colorTab = contentView.findViewById(ViewIds.tabBarBackground);
        tabBackground = contentView.findViewById(ViewIds.tabBackground);
        firstTab = contentView.findViewById(ViewIds.firstTabTitle);
        secondTab = contentView.findViewById(ViewIds.secondTabTitle);
        thirdTab = contentView.findViewById(ViewIds.thirdTabTitle);

        // The tab row is made visible and its weight sum set to the number of selected tabs, so a
        // child of weight 1 takes 1/N of the row.
        container.setVisibility(View.VISIBLE);
        container.setWeightSum(selectedTabs.size());
        colorTab.setBackgroundColor(ContextCompat.getColor(activity, ColorRes.tabBarBackground));
        ((LinearLayout) contentView.findViewById(ViewIds.tabIndicatorRow)).setWeightSum(selectedTabs.size());

        // An empty list makes isSelected false for all three numbers, which hides every block.
        firstTabBlockTitle.setVisibility(isSelected(1) ? View.VISIBLE : View.GONE);
        secondTabBlockTitle.setVisibility(isSelected(2) ? View.VISIBLE : View.GONE);
        thirdTabBlockTitle.setVisibility(isSelected(3) ? View.VISIBLE : View.GONE);

        //Set weight for current page
        LinearLayout.LayoutParams indicatorParams = (LinearLayout.LayoutParams) currentTabIndicator.getLayoutParams();
        // The weight is the stored index: index 1 with three selected tabs gives weight 1 of 3.
        indicatorParams.weight = retPos;
        currentTabIndicator.setLayoutParams(indicatorParams);

        // highlightTab maps 0 to the second tab and 1 to the third, while highlightTabAlt maps 0,
        // 1 and 2 to the first, second and third; each matches the view order given to setViews
        // below for the same branch.
        if (langNotExcluded) {
            highlightTab(retPos, activity);
        } else {
            highlightTabAlt(retPos, activity);
        }

        firstTabBlockTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Jumps to the pager page at which tab 1 sits in selectedTabs; indexOf gives -1
                // when tab 1 is not in the list.
                pagerTabs.getPager().setCurrentItem(selectedTabs.indexOf(1));
            }
        });
        secondTabBlockTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pagerTabs.getPager().setCurrentItem(selectedTabs.indexOf(2));
            }
        });
        thirdTabBlockTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pagerTabs.getPager().setCurrentItem(selectedTabs.indexOf(3));
            }
        });

        firstTab.refreshTextSize();
        firstTab.setText(contentView.getResources().getString(StringIds.firstTabLabel));
        secondTab.refreshTextSize();
        secondTab.setText(contentView.getResources().getString(StringIds.secondTabLabel));
        thirdTab.refreshTextSize();
        thirdTab.setText(contentView.getResources().getString(StringIds.thirdTabLabel));

        // All three indicator slots get the same colour.
        pagerTabs.setColors(ContextCompat.getColor(activity, ColorRes.tabTextInactive), ContextCompat.getColor(activity, ColorRes.tabTextActive),
                ContextCompat.getColor(activity, ColorRes.tabIndicator), ContextCompat.getColor(activity, ColorRes.tabIndicator), ContextCompat.getColor(activity, ColorRes.tabIndicator));

        // The order of the text views sets which tab each page shows; with the language not
        // excluded, page 0 shows the second tab and page 2 the first.
        if (!langNotExcluded) {
            pagerTabs.setViews(currentTabIndicator, tabBackground, firstTab, secondTab, thirdTab);
        } else {
            pagerTabs.setViews(currentTabIndicator, tabBackground, secondTab, thirdTab, firstTab);
        }

        // The pager starts at the stored index, the same value used for the indicator weight and
        // the highlight.
        pagerTabs.setCurrentPage(retPos);

        if (appBar != null) {
            appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {

                @Override
                public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                    //Vertical offset == 0 indicates appBar is fully expanded.
                    appBarLayout.getTotalScrollRange();
                    Math.abs(verticalOffset);
                }
            });
        }
    }

    //Check if tab selected
    public final boolean isSelected(int number) {
        // Returns false for a null or empty list; contains compares against a boxed Integer, so
        // only Integer elements match.
        if (selectedTabs != null && !selectedTabs.isEmpty()) {
            return selectedTabs.contains(number);
        }
        return false;
    }

    //Check which tab to highlight
    public final void highlightTab(int position, Activity activity) {
        // This mapping follows the second, third, first page order; index 2 matches no case and
        // leaves the colours unchanged.
        switch (position) {
            case 0:
                highlightSecondTab(activity);
                break;
            case 1:
                highlightThirdTab(activity);
                break;
            default:
                break;
        }
    }

    public final void highlightTabAlt(int position, Activity activity) {
        // Direct index-to-tab mapping for the first, second, third page order; other indices
        // change nothing.
        switch (position) {
            case 0:
                highlightFirstTab(activity);
                break;
            case 1:
                highlightSecondTab(activity);
                break;
            case 2:
                highlightThirdTab(activity);
                break;
            default:
                break;
        }
    }

    //Tab bar state and views
    public final ArrayList selectedTabs;
    /**
     * Receives the highlight drawable in every highlight method.
     */
    public LinearLayout tabBackground;

    /**
     * These are used without null checks throughout, so all three title views must exist in the
     * layout.
     */
    public TextViewCustom firstTab;
    public TextViewCustom secondTab;
    public TextViewCustom thirdTab;

    //----------------------------------------------------------------------------------------------
    public final void highlightFirstTab(Activity activity) {
        // Each highlight method sets the same background drawable and differs only in which title
        // gets the active colour.
        tabBackground.setBackground(ContextCompat.getDrawable(activity, ResourceIds.plainTabHighlightBackground));
        firstTab.setTextColor(ContextCompat.getColor(activity, ColorRes.tabTextActive));
        secondTab.setTextColor(ContextCompat.getColor(activity, ColorRes.tabTextInactive));
        thirdTab.setTextColor(ContextCompat.getColor(activity, ColorRes.tabTextInactive));
    }

    public final void highlightThirdTab(Activity activity) {
        tabBackground.setBackground(ContextCompat.getDrawable(activity, ResourceIds.plainTabHighlightBackground));
        firstTab.setTextColor(ContextCompat.getColor(activity, ColorRes.tabTextInactive));
        secondTab.setTextColor(ContextCompat.getColor(activity, ColorRes.tabTextInactive));
        thirdTab.setTextColor(ContextCompat.getColor(activity, ColorRes.tabTextActive));
    }

    public final void highlightSecondTab(Activity activity) {
        tabBackground.setBackground(ContextCompat.getDrawable(activity, ResourceIds.plainTabHighlightBackground));
        firstTab.setTextColor(ContextCompat.getColor(activity, ColorRes.tabTextInactive));
        secondTab.setTextColor(ContextCompat.getColor(activity, ColorRes.tabTextActive));
        thirdTab.setTextColor(ContextCompat.getColor(activity, ColorRes.tabTextInactive));
    }
}
