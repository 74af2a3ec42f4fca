package app.tabs;

import android.app.Activity;

import com.google.android.material.appbar.AppBarLayout;

import java.util.ArrayList;

/**
 * The tab bar over a screen's pager: page ids 0, 1, 2 are shown as the first, second and third tab,
 * the tab of the current page highlighted; the bar fades as the app bar collapses.
 */
public class LessonTabBar extends ChoiceTabBar {
    public LessonTabBar(Activity activity, AppBarLayout appBar, PagerTabs pagerTabs, ArrayList<Integer> pageIds, int currentPage) {
        super(activity, (android.view.View) appBar.getParent(), pagerTabs, toTabNumbers(pageIds), currentPage);
    }

    private static ArrayList<Integer> toTabNumbers(ArrayList<Integer> pageIds) {
        ArrayList<Integer> tabs = new ArrayList<>();
        for (int id : pageIds) tabs.add(id + 1);
        return tabs;
    }

    /** Hides this bar before a new one takes over the same views. */
    public void releaseViews() {
        hide();
    }
}
