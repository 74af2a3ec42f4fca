/*
 * Shows a scrollable list of choices in a RecyclerView under a titled bottom bar; picking an item
 * stores it as the course and opens step 3. refreshAdapter builds a new LanguageAdapter wired to
 * onItemChosen and runs when the view is created, when the step is left and on configuration
 * changes, while showContent only asks the current adapter to reload. A scroll listener shows or
 * hides two arrow views depending on whether items lie before the first or after the last visible
 * one.
 */
package app.onboarding2;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import bottombar.BottomBar;
import bottombar.BottomBarCallback;

import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.utils.AppUtils;

import app.endgame.InAppNotifier;

import app.language.LanguageAdapter;

import app.progress.CourseRepository;

import app.resources.ColorRes;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

public class ScrollableListFragment extends BaseFragment {
    public RecyclerView list;
    /**
     * Replaced by each refreshAdapter call; null until the view exists.
     */
    public LanguageAdapter adapter;
    public boolean started;

    public ScrollableListFragment() {
        started = false;
    }

    private void configureBottomBar(boolean animate) {
        if (getActivity() != null) {
            AppUtils.applyActivityBarColors(getActivity(), ColorRes.barColor, ColorRes.barColor);
        }

        if (toolbarController == null) {
            return;
        }

        toolbarController.setIconVisibility(BottomBar.Visibility.VISIBLE);
        toolbarController.setIcon(ResourceIds.toolbarIcon);
        toolbarController.setTitleVisibility(BottomBar.Visibility.VISIBLE);
        // Math.round(64.51613f) evaluates to 65.
        toolbarController.setTitleSize(Math.round(64.51613f));
        toolbarController.setTitleBarVisibility(BottomBar.Visibility.VISIBLE);
        toolbarController.setTitle(getString(ResourceIds2.listTitle));
        // The title slide-in is scheduled only on the first, animated setup, not from showContent.
        if (animate) {
            scheduleSlideIn(getString(ResourceIds2.listTitle));
        }
        toolbarController.setActionButtonVisibility(BottomBar.Visibility.GONE);
        toolbarController.setHeaderVisibility(BottomBar.Visibility.VISIBLE);
        toolbarController.setActionBarVisibility(BottomBar.Visibility.GONE);
        toolbarController.setCallback(new BottomBarCallback() {
            @Override
            public void onAction() {
            }

            @Override
            public void onBack() {
                toolbarController.goBack();
            }
        });
        toolbarController.show(animate);
    }

    private void showHostOverlay() {
        if (getActivity() instanceof BaseAuthActivity) {
            ((BaseAuthActivity) getActivity()).logChooseCourse();
        }
    }

    /**
     * The chosen position goes straight to replaceCourses; course state is then refreshed and the
     * reminder check runs before step 3 opens.
     */
    public final void onItemChosen(int position) {
        CourseRepository repo = new CourseRepository(getActivity());
        repo.replaceCourses(position);
        AppUtils.refreshCourseState(getActivity());
        new InAppNotifier().checkUnusedReminder(getActivity());
        toolbarController.openStep(3);
    }

    @Override
    public void showContent() {
        slideInView();
        configureBottomBar(false);
        if (adapter != null) {
            // Reloads the existing adapter instance; only refreshAdapter builds a new one.
            adapter.reload();
        }
    }

    @Override
    public void onLeave() {
        super.onLeave();
        // Leaving the step rebuilds the adapter, so a return starts from a fresh one.
        refreshAdapter();
    }

    public void refreshAdapter() {
        // Skipped before the list is bound or while detached.
        if (getActivity() != null && list != null) {
            adapter = new LanguageAdapter(getActivity(), position -> onItemChosen(position));
            list.setAdapter(adapter);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The rebuilt adapter binds its items again under the new configuration.
        refreshAdapter();
    }

    public interface ItemClickListener {
        void onItemSelected(int position);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.listLayout, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (started) {
            return;
        }

        started = true;
        // Unlike the other steps, the host is notified before the bar is configured.
        showHostOverlay();
        configureBottomBar(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        list = view.findViewById(ViewIds.list);
        // A LinearLayoutManager given only a context lays items out vertically.
        final RecyclerView.LayoutManager listManager = new LinearLayoutManager(getActivity());
        list.setLayoutManager(listManager);
        refreshAdapter();
        final View leftArrow = view.findViewById(ViewIds.leftArrow);
        final View rightArrow = view.findViewById(ViewIds.rightArrow);

        // Show the arrows only while there is more content in that direction
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (!(layoutManager instanceof LinearLayoutManager) || adapter == null) return;
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                int firstVisible = linearLayoutManager.findFirstVisibleItemPosition();
                int lastVisible = linearLayoutManager.findLastVisibleItemPosition();
                // This holds the last index, not the count: with 10 items it is 9, so the right
                // arrow hides once item 9 is visible.
                int totalItems = adapter.getItemCount() - 1;
                // The left arrow shows while any item lies before the first visible one.
                if (firstVisible > 0) {
                    leftArrow.setVisibility(View.VISIBLE);
                } else {
                    leftArrow.setVisibility(View.INVISIBLE);
                }
                if (lastVisible < totalItems) {
                    rightArrow.setVisibility(View.VISIBLE);
                } else {
                    rightArrow.setVisibility(View.INVISIBLE);
                }
            }
        });
    }
}
