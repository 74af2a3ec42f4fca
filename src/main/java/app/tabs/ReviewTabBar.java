package app.tabs;

import android.app.Activity;

import com.google.android.material.appbar.AppBarLayout;

import java.util.ArrayList;

/** The tab bar over the review tools pager (page ids 0, 1, 2). */
public class ReviewTabBar extends LessonTabBar {
    public ReviewTabBar(Activity activity, AppBarLayout appBar, PagerTabs pagerTabs, ArrayList<Integer> pageIds, int currentPage) {
        super(activity, appBar, pagerTabs, pageIds, currentPage);
    }
}
