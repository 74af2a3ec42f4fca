/*
 * Lets the user pick one of five levels from a scrolling list and stores the chosen id in
 * preferences. On the first start the bar is built with animation and then disabled, so Next stays
 * unusable until an item is selected. Up and down arrows reflect whether more items lie above or
 * below the visible ones. Next selects tab 5 on the controller. showContent rebuilds the bar
 * without animation and enables it regardless of any selection.
 */
package app.onboarding2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ColorRes;
import app.resources.ViewIds;

import app.language.ChoiceItem;
import app.language.IconAdapter;

import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import java.util.ArrayList;

import bottombar.BottomBar;
import bottombar.BottomBarCallback;

public class ScrollableListFragment2 extends BaseFragment {

    /**
     * Limits the log call, the animated setup and the initial disabling of the bar to the first
     * onStart.
     */
    public boolean started = false;

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedState) {
        return inflater.inflate(ResourceIdsMain.fragmentLevelList, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!started) {
            started = true;
            notifyActivity();
            setupSheet(true);
            if (toolbarController != null) {
                toolbarController.setBarEnabled(false);
            }
        }
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final View arrowUp = view.findViewById(ViewIds.arrowUp);
        final View arrowDown = view.findViewById(ViewIds.arrowDown);

        final RecyclerView listView = view.findViewById(ViewIds.levelList);
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The ids 1 to 5 are passed back as id when an item is clicked and become the stored
        // level. Only the first label goes through localizeEmbeddedTokens.
        ArrayList<ChoiceItem> items = new ArrayList<>();
        items.add(new ChoiceItem(1, ResourceIds.levelIcon1, AppUtils.localizeEmbeddedTokens(getActivity(), getString(ResourceIds2.levelOption1))));
        items.add(new ChoiceItem(2, ResourceIds.levelIcon2, getString(ResourceIds2.levelOption2)));
        items.add(new ChoiceItem(3, ResourceIds.levelIcon3, getString(ResourceIds2.levelOption3)));
        items.add(new ChoiceItem(4, ResourceIds.levelIcon4, getString(ResourceIds2.levelOption4)));
        items.add(new ChoiceItem(5, ResourceIds.levelIcon5, getString(ResourceIds2.levelOption5)));

        final IconAdapter adapter = new IconAdapter(getActivity(), items);
        adapter.setListener(this::handleItemClick);

        listView.setAdapter(adapter);

        // Show each arrow only while more items lie beyond that edge of the list.
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                super.onScrolled(rv, dx, dy);

                RecyclerView.LayoutManager layoutManager = rv.getLayoutManager();
                RecyclerView.Adapter adapter = rv.getAdapter();

                if (layoutManager instanceof LinearLayoutManager && adapter != null) {
                    LinearLayoutManager llm = (LinearLayoutManager) layoutManager;

                    // Uses completely visible positions, so a half-shown edge item still counts as
                    // more content. A value of -1 (no fully visible item) hides the up arrow and
                    // shows the down arrow.
                    int firstVisible = llm.findFirstCompletelyVisibleItemPosition();
                    int lastVisible = llm.findLastCompletelyVisibleItemPosition();
                    int totalItemCount = adapter.getItemCount();

                    // For example, with 5 items and positions 1 to 3 fully visible, both arrows
                    // show; when position 0 is fully visible the up arrow hides.
                    if (firstVisible > 0) {
                        arrowUp.setVisibility(View.VISIBLE);
                    } else {
                        arrowUp.setVisibility(View.INVISIBLE);
                    }

                    if (lastVisible < totalItemCount - 1) {
                        arrowDown.setVisibility(View.VISIBLE);
                    } else {
                        arrowDown.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Only a selection enables the bar and stores the id. A deselect changes nothing, so the bar
     * stays enabled and the last stored value remains.
     */
    public final void handleItemClick(boolean isSelected, int id) {
        if (isSelected) {
            if (toolbarController != null) {
                toolbarController.setBarEnabled(true);
            }

            AppPreferences.setOnboardingLanguageLevelValue(getActivity(), id);
        }
    }

    private void setupSheet(final boolean isAnimated) {
        if (getActivity() != null) {
            AppUtils.applyActivityBarColors(getActivity(), ColorRes.defaultBar, ColorRes.defaultBar);
        }

        if (toolbarController != null) {
            toolbarController.setToolbarVisibility(BottomBar.Visibility.VISIBLE);
            toolbarController.setIcon(ResourceIds.barIcon);
            toolbarController.setIconVisibility(BottomBar.Visibility.VISIBLE);
            // The float rounds to a bar height of 129.
            toolbarController.setHeight(Math.round(129.03226F));
            toolbarController.setButtonVisibility(BottomBar.Visibility.VISIBLE);

            String title = getString(ResourceIds2.levelListTitle);
            title = AppUtils.localizeEmbeddedTokens(getActivity(), title);
            toolbarController.setTitle(title);
            // The title slide-in is scheduled only on the animated onStart path, not when
            // showContent rebuilds the bar.
            if (isAnimated) {
                scheduleSlideIn(title);
            }

            toolbarController.setSecondaryVisibility(BottomBar.Visibility.VISIBLE);
            toolbarController.setBackVisibility(BottomBar.Visibility.VISIBLE);
            toolbarController.setNextVisibility(BottomBar.Visibility.VISIBLE);

            String sub = getString(ResourceIds2.barSubtitle);
            toolbarController.setSubtitle(sub);

            toolbarController.setCallback(new BottomBarCallback() {
                @Override
                public void onBack() {
                    toolbarController.hide();
                }

                @Override
                public void onNext() {
                    // Next selects a tab on the controller instead of calling proceed or
                    // navigateTo.
                    toolbarController.selectTab(5);
                }
            });
            toolbarController.setAnimated(isAnimated);
        }
    }

    /**
     * Logs only when the host activity is a BaseAuthActivity.
     */
    private void notifyActivity() {
        if (getActivity() instanceof BaseAuthActivity) {
            ((BaseAuthActivity) getActivity()).logHowMuchCourse();
        }
    }

    @Override
    public void showContent() {
        slideInView();
        setupSheet(false);
        if (toolbarController != null) {
            toolbarController.setBarEnabled(true);
        }
    }
}
