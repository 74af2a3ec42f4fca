/*
 * Shows a multi-select onboarding step over seven options, where the bottom bar's title answers
 * the current selection. The SelectionAdapter reports selected ids to onSelectionChanged. That
 * method updates hasItems and the button, then showCountMessage picks a title for an empty, single
 * or multiple selection. longestLabel hands the bar the longest of all possible titles next to
 * whichever title is shown. A scroll listener shows arrows when options lie above or below the
 * fully visible ones.
 */
package app.onboarding2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.language.SelectionAdapter;
import app.options.OptionItem;
import app.resources.ColorRes;
import app.resources.ResourceIds;
import app.resources.ResourceIdsMain;
import resources.StringIds;
import app.resources.ViewIds;

import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.utils.AppUtils;

import java.util.ArrayList;

import bottombar.BottomBar;
import bottombar.BottomBarCallback;

public class PracticeSelectionFragment extends BaseFragment {

    /**
     * Limits the logging call and the animated setup to the first onStart of this instance.
     */
    public boolean started = false;
    /**
     * True while the last reported selection is non-empty; showContent and onStart use it to
     * restore the button's state.
     */
    public boolean hasItems = false;

    private void configureSheet(boolean animate) {
        if (getActivity() != null) {
            AppUtils.applyActivityBarColors(getActivity(), ColorRes.onboardingBackground, ColorRes.onboardingBackground);
        }

        if (toolbarController != null) {
            toolbarController.setIconVisibility(BottomBar.Visibility.VISIBLE);
            toolbarController.setIcon(ResourceIds.barIcon);
            toolbarController.setHeaderVisibility(BottomBar.Visibility.VISIBLE);
            toolbarController.setHeaderHeight(Math.round(193.54839F));
            toolbarController.setTitleVisibility(BottomBar.Visibility.VISIBLE);

            // The same localized title serves as the empty-selection title in showCountMessage and
            // as a candidate in longestLabel, so the shown and measured texts agree.
            String text = AppUtils.localizeEmbeddedTokens(getActivity(), getString(StringIds.practiceTitle));
            toolbarController.setAdaptiveTitle(text, longestLabel());
            if (animate) {
                scheduleSlideIn(text);
            }

            toolbarController.setButtonVisibility(BottomBar.Visibility.VISIBLE);
            toolbarController.setBackVisibility(BottomBar.Visibility.VISIBLE);
            toolbarController.setProgressVisibility(BottomBar.Visibility.VISIBLE);
            toolbarController.setButtonText(getString(StringIds.nextButton));

            toolbarController.setCallback(new BottomBarCallback() {
                @Override
                public void onNext() {
                    toolbarController.goToStep(7);
                }

                @Override
                public void onBack() {
                    toolbarController.goBack();
                }
            });

            toolbarController.apply(animate);
        }
    }

    private void refreshActivity() {
        if (getActivity() instanceof BaseAuthActivity) {
            ((BaseAuthActivity) getActivity()).logWhyLearnCourse();
        }
    }

    @Override
    public void showContent() {
        slideInView();
        configureSheet(false);
        if (toolbarController != null) {
            toolbarController.setButtonEnabled(hasItems);
        }
    }

    /**
     * Chooses the title from the selection size: empty gives the default title, two or more give
     * the multiple title, and exactly one gives the reply for ids 0 to 5. For example, ids [2]
     * gives practiceReply3. A single id outside 0 to 5 leaves text null, so the title stays as it
     * was and nothing is applied or animated. Returns early when there is no activity or no
     * controller.
     */
    public final void showCountMessage(ArrayList<Integer> items) {
        if (getActivity() == null || toolbarController == null) {
            return;
        }

        String text = null;
        if (items.isEmpty()) {
            text = AppUtils.localizeEmbeddedTokens(getActivity(), getActivity().getString(StringIds.practiceTitle));
        } else if (items.size() > 1) {
            text = getActivity().getString(StringIds.practiceTitleMultiple);
        } else {
            // a single selection shows the reply for that option
            int id = items.get(0);
            if (id == 0) {
                text = getActivity().getString(StringIds.practiceReply1);
            } else if (id == 1) {
                text = getActivity().getString(StringIds.practiceReply2);
            } else if (id == 2) {
                text = getActivity().getString(StringIds.practiceReply3);
            } else if (id == 3) {
                text = getActivity().getString(StringIds.practiceReply4);
            } else if (id == 4) {
                text = getActivity().getString(StringIds.practiceReply5);
            } else if (id == 5) {
                text = getActivity().getString(StringIds.practiceReply6);
            }
        }

        if (text != null) {
            toolbarController.setAdaptiveTitle(text, longestLabel());
            // The new title is applied with animation before animateTitle runs on it.
            toolbarController.apply(true);
            toolbarController.animateTitle();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.practiceSelectionLayout, container, false);
    }

    /**
     * Scans all eight candidate titles and keeps the first one of the greatest length, because the
     * comparison is strictly greater. Starting from an empty string means any non-empty label
     * replaces it. It calls getActivity directly, so it needs the fragment to be attached.
     */
    public final String longestLabel() {
        ArrayList<String> labels = new ArrayList<>();
        labels.add(AppUtils.localizeEmbeddedTokens(getActivity(), getActivity().getString(StringIds.practiceTitle)));
        labels.add(getActivity().getString(StringIds.practiceTitleMultiple));
        labels.add(getActivity().getString(StringIds.practiceReply1));
        labels.add(getActivity().getString(StringIds.practiceReply2));
        labels.add(getActivity().getString(StringIds.practiceReply3));
        labels.add(getActivity().getString(StringIds.practiceReply4));
        labels.add(getActivity().getString(StringIds.practiceReply5));
        labels.add(getActivity().getString(StringIds.practiceReply6));

        String longest = "";
        for (String label : labels) {
            if (label.length() > longest.length()) {
                longest = label;
            }
        }

        return longest;
    }

    /**
     * hasItems changes only when a controller is set, but the title is always recalculated;
     * showCountMessage itself then returns early when there is no controller.
     */
    public final void onSelectionChanged(ArrayList<Integer> ids) {
        if (toolbarController != null) {
            hasItems = !ids.isEmpty();
            toolbarController.setButtonEnabled(hasItems);
        }
        showCountMessage(ids);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!started) {
            started = true;
            refreshActivity();
            configureSheet(true);
            if (toolbarController != null) {
                // Restores the button to match the current selection instead of leaving it always
                // enabled.
                toolbarController.setButtonEnabled(hasItems);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The arrows are final locals so the scroll listener below can reach them.
        final View arrowStart = view.findViewById(ViewIds.topArrow);
        final View arrowEnd = view.findViewById(ViewIds.bottomArrow);
        RecyclerView recyclerView = view.findViewById(ViewIds.optionsList);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        ArrayList<OptionItem> items = new ArrayList<>();
        items.add(new OptionItem(ResourceIds.practiceOptionIcon1, getString(StringIds.practiceOption1)));
        items.add(new OptionItem(ResourceIds.practiceOptionIcon2, getString(StringIds.practiceOption2)));
        items.add(new OptionItem(ResourceIds.practiceOptionIcon3, getString(StringIds.practiceOption3)));
        items.add(new OptionItem(ResourceIds.practiceOptionIcon4, getString(StringIds.practiceOption4)));
        items.add(new OptionItem(ResourceIds.practiceOptionIcon5, getString(StringIds.practiceOption5)));
        items.add(new OptionItem(ResourceIds.practiceOptionIcon6, getString(StringIds.practiceOption6)));
        items.add(new OptionItem(ResourceIds.practiceOptionIcon7, getString(StringIds.practiceOption7)));

        SelectionAdapter adapter = new SelectionAdapter(getActivity(), items);
        // The method reference passes each id list the adapter reports straight to
        // onSelectionChanged.
        adapter.setListener(this::onSelectionChanged);
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                super.onScrolled(rv, dx, dy);
                RecyclerView.LayoutManager lm = rv.getLayoutManager();
                RecyclerView.Adapter itemAdapter = rv.getAdapter();
                if (!(lm instanceof LinearLayoutManager) || itemAdapter == null) {
                    return;
                }

                LinearLayoutManager llm = (LinearLayoutManager) lm;
                // Only completely visible items count, so a partly shown option still counts as
                // more to scroll to. When no item is fully visible, these return
                // RecyclerView.NO_POSITION (-1), which hides the top arrow and shows the bottom
                // one.
                int first = llm.findFirstCompletelyVisibleItemPosition();
                int last = llm.findLastCompletelyVisibleItemPosition();
                int count = itemAdapter.getItemCount();

                // arrows hint that more options lie above or below
                if (first > 0) {
                    arrowStart.setVisibility(View.VISIBLE);
                } else {
                    arrowStart.setVisibility(View.INVISIBLE);
                }

                // With seven items and positions 0 to 4 fully shown, first is 0, so the top arrow
                // is hidden, and last 4 is below 6, so the bottom arrow shows.
                if (last < count - 1) {
                    arrowEnd.setVisibility(View.VISIBLE);
                } else {
                    arrowEnd.setVisibility(View.INVISIBLE);
                }
            }
        });
    }
}
