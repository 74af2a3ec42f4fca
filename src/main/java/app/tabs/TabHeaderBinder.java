/*
 * Binds a header layout to a PagerTabs. It looks up the tab views by id and paints the header
 * according to backgroundType. It splits the tab and indicator rows by tabPageCount, sets labels
 * and colors, and maps the tab buttons to pages 0 to 2. It then hands the views to PagerTabs and
 * seeds the selected page. All work happens in the constructor and nothing is kept. Only
 * headerContainer and tabsAppBar are null-checked, so the other views must exist in the layout.
 */
package app.tabs;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.norvotix.widgets.textview.TextViewCustom;
import com.google.android.material.appbar.AppBarLayout;

import androidx.core.content.ContextCompat;
import app.resources.ColorRes;
import app.resources.ResourceIds;
import app.resources.ViewIds;

public class TabHeaderBinder
{
    public TabHeaderBinder(final Context context, View mainHeaderContainer, final PagerTabs pagerTabs, int backgroundType, int selectedPage, int tabPageCount, String tabNameLeft, String tabNameMiddle, String tabNameRight)
    {
        AppBarLayout tabsAppBar;

        // Header container, colored by the background type
        LinearLayout headerContainer;
        // Tabs row, faded out while the app bar collapses
        final LinearLayout headerContainerTabs;

        // Tab buttons, indicator row and tab line
        LinearLayout firstTabButton, indicatorRow, secondTabButton, thirdTabButton, tabLine;

        // Text views of the first, second and third tab
        TextViewCustom textViewTabLeft, textViewTabRight, textViewTabMiddle;

        // Indicator, current tab position
        LinearLayout tabIndicator;

        // True only for exactly 3 pages, while the third button's visibility below uses 3 or more.
        boolean threeTabsMode = (tabPageCount == 3);


        // Any backgroundType other than 2 uses the default header background.
        int headerColor = ContextCompat.getColor(context, ColorRes.headerBackground);

        // Case 1 repeats the default; only 2 changes the color.
        switch (backgroundType)
        {
            case 1:
                headerColor = ContextCompat.getColor(context, ColorRes.headerBackground);

                break;

            case 2:
                headerColor = ContextCompat.getColor(context, ColorRes.headerBackgroundElements);

                break;
        }

        headerContainer = mainHeaderContainer.findViewById(ViewIds.headerContainer);

        tabsAppBar = mainHeaderContainer.findViewById(ViewIds.tabsAppBar);

        headerContainerTabs = mainHeaderContainer.findViewById(ViewIds.headerContainerTabs);

        firstTabButton = mainHeaderContainer.findViewById(ViewIds.tabBarFirst);
        secondTabButton = mainHeaderContainer.findViewById(ViewIds.tabBarSecond);
        thirdTabButton = mainHeaderContainer.findViewById(ViewIds.tabBarThird); // only shown with three tabs

        tabIndicator = mainHeaderContainer.findViewById(ViewIds.tabIndicator); // Indicator
        tabLine = mainHeaderContainer.findViewById(ViewIds.tabLine);

        textViewTabLeft = mainHeaderContainer.findViewById(ViewIds.tabTitleLeft);
        textViewTabMiddle = mainHeaderContainer.findViewById(ViewIds.tabTitleMiddle);
        textViewTabRight = mainHeaderContainer.findViewById(ViewIds.tabTitleRight);
        indicatorRow = mainHeaderContainer.findViewById(ViewIds.tabIndicatorContainer);


        // Paint background container
        if (headerContainer != null) headerContainer.setBackgroundColor(headerColor);

        // The tab line drawable is set only for types other than 2; type 2 keeps the layout's own
        // background.
        if (backgroundType != 2)
        {
            tabLine.setBackground(ContextCompat.getDrawable(context, ResourceIds.tabLineBackground));
        }

        // Both rows are split into one part per tab
        float weightSum = tabPageCount;
        // Example: 3 pages give a weight sum of 3, so a child with weight 1 takes a third of the
        // row.
        headerContainerTabs.setWeightSum(weightSum);
        indicatorRow.setWeightSum(weightSum);

        // The indicator's weight is its position
        LinearLayout.LayoutParams indicatorParams = (LinearLayout.LayoutParams) tabIndicator.getLayoutParams();
        // Same whole-number weight that PagerTabs.applyTabStyles uses once a scroll settles.
        indicatorParams.weight = selectedPage;
        tabIndicator.setLayoutParams(indicatorParams);

        textViewTabLeft.refreshTextSize();
        textViewTabLeft.setText(tabNameLeft);
        textViewTabMiddle.refreshTextSize();
        textViewTabMiddle.setText(tabNameMiddle);
        // The right label's text is set only when a name is given.
        if (tabNameRight != null)
        {
            textViewTabRight.refreshTextSize();
            textViewTabRight.setText(tabNameRight);
        }

        int accentColor = ContextCompat.getColor(context, ColorRes.tabAccent);

        if (backgroundType == 2)
        {
            // The accent goes into all three blend colors; only the normal and selected colors
            // depend on the background type.
            pagerTabs.setColors(ContextCompat.getColor(context, ColorRes.tabUnselectedElements), ContextCompat.getColor(context, ColorRes.tabSelectedElements), accentColor, accentColor, accentColor);
        }
        else
        {
            pagerTabs.setColors(ContextCompat.getColor(context, ColorRes.tabUnselected), ContextCompat.getColor(context, ColorRes.tabSelected), accentColor, accentColor, accentColor);
        }

        firstTabButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // setCurrentItem without a flag scrolls smoothly, so PagerTabs animates the change
                // through its scroll callbacks.
                if (pagerTabs != null) pagerTabs.getPager().setCurrentItem(0);
            }
        });

        secondTabButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (pagerTabs != null) pagerTabs.getPager().setCurrentItem(1);
            }
        });

        if (tabPageCount >= 3)
        {
            thirdTabButton.setVisibility(View.VISIBLE);
        }
        else
        {
            thirdTabButton.setVisibility(View.GONE);
        }

        // The listener is attached even when the button is GONE; a GONE view receives no clicks.
        thirdTabButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (pagerTabs != null) pagerTabs.getPager().setCurrentItem(2);
            }
        });

        // Pagers and tabs
        pagerTabs.setViews(tabIndicator, null, textViewTabLeft, textViewTabMiddle, threeTabsMode ? textViewTabRight : null);
        // Runs after setViews so that the initial styles reach the views just passed.
        pagerTabs.setCurrentPage(selectedPage);

        if (tabsAppBar != null)
        {
            // Fade the tabs row out over the first half of the collapse
            tabsAppBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener()
            {
                @Override
                public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset)
                {
                    // Example: a scroll range of 200 gives maxValue 100; offset -50 yields alpha
                    // 0.5, and offset -100 or beyond is clamped to 0.
                    float maxValue = appBarLayout.getTotalScrollRange() * 0.5f;
                    float alpha = (100 / maxValue) * (maxValue - Math.abs(verticalOffset)) / 100.f;

                    alpha = (float) Math.max(alpha, 0.0);

                    headerContainerTabs.setAlpha(alpha);
                }
            });
        }
    }
}
