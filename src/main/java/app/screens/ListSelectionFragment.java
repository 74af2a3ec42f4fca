/*
 * Lets the user choose which items of two generated lists are kept in the stored learn-games
 * selection. When the view is created, the stored ids are loaded into selectedIds, and each list's
 * adapter is then built in a posted runnable that reveals the shared container. Every check or
 * uncheck rewrites the stored selection at once. If anything changed, destroying the view uploads
 * the selection and posts three events. The back key goes through handleAction(48).
 */
package app.screens;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import app.adapters4.SelectionAdapter;
import app.data.SelectableItem;
import events2.NavigationEvent;
import app.model.dashboard.TopicStats;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;
import app.sync.UserSyncManager;
import org.greenrobot.eventbus.EventBus;

public class ListSelectionFragment extends MoreBaseFragment {

    public long startTime = 0;
    /**
     * This is a raw list, and its elements are cast to int when compared, so it holds Integer ids.
     * It is replaced by the stored list in onViewCreated, and if that comes back empty it is
     * filled with every item id from both lists.
     */
    public List selectedIds = new ArrayList<>();
    /**
     * Kept from onCreateView because the adapters are built later inside a posted runnable.
     */
    public LayoutInflater inflater;
    /**
     * Set by any check change and read in onDestroyView to decide whether to upload and post
     * events.
     */
    public boolean changed = false;
    public Thread loadThread;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        this.inflater = inflater;

        return inflater.inflate(ResourceIdsMain.fragment_list_selection, container, false);
    }

    @Override
    public void onDestroyView() {

        if (loadThread != null && loadThread.isAlive()) {
            loadThread.interrupt();
        }

        // This runs before super.onDestroyView. The upload sends the list read back from
        // preferences, which onItemChecked has already saved after each change.
        if (changed && getContext() != null) {
            new UserSyncManager().uploadSimpleSetting(getContext(), "ga", AppPreferences.getLearnGames(getContext()));
            EventBus.getDefault().post(new TopicStats(1));
            EventBus.getDefault().post(new NavigationEvent(16));
            EventBus.getDefault().post(new NavigationEvent(17));
        }

        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        // With openFrom 2, id 48 takes the third branch of handleAction: it posts
                        // Counter(sessionId, 2, 48, -1) and then RangeInfo(7).
                        handleAction(48);
                        return true;
                    } else {
                        return false;
                    }
                }
            });
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rootView = view;

        if (getContext() == null)
            return;

        setupHeader(48);

        View content = view.findViewById(ViewIds.lists_container);
        TextView listOneCount = view.findViewById(ViewIds.first_list_count);
        TextView listTwoCount = view.findViewById(ViewIds.second_list_count);

        RecyclerView listOne = view.findViewById(ViewIds.first_list);
        RecyclerView listTwo = view.findViewById(ViewIds.second_list);

        listOne.setLayoutManager(new LinearLayoutManager(getContext()));
        listTwo.setLayoutManager(new LinearLayoutManager(getContext()));

        // The container stays hidden until a posted setup runnable makes it visible again.
        content.setVisibility(View.INVISIBLE);

        startTime = AppUtils.getTrueTimeMillis();

        selectedIds = AppPreferences.getLearnGames(getContext());

        int count = 0;
        int countTwo = 0;

        // The initial counts come from the checked state the built items already carry, not from
        // selectedIds.
        ArrayList<SelectableItem> selectableItems = AppUtils.buildMenuItemList(getContext(), 2);
        for (SelectableItem i : selectableItems) {
            if (i.isChecked()) {
                count++;
            }
        }

        ArrayList<SelectableItem> selectableItemsTwo = AppUtils.buildMenuItemList(getContext(), 3);
        for (SelectableItem i : selectableItemsTwo) {
            if (i.isChecked()) {
                countTwo++;
            }
        }

        // Both calls only post runnables, so the empty-selection fill below runs before either
        // adapter exists.
        setupList(content, listOne, listOneCount, count, selectableItems);
        setupList(content, listTwo, listTwoCount, countTwo, selectableItemsTwo);

        // An empty stored selection is treated as everything selected: for example, lists with ids
        // [1, 2] and [3] would store [1, 2, 3].
        if (selectedIds.isEmpty()) {
            for (SelectableItem i : selectableItems) {
                selectedIds.add(i.getId());
            }

            for (SelectableItem i : selectableItemsTwo) {
                selectedIds.add(i.getId());
            }

            AppPreferences.setLearnGames(getContext(), selectedIds);
        }
    }

    public final void setupList(View content, RecyclerView list, TextView listCount, int count, ArrayList<SelectableItem> items) {

        // Without a context nothing is posted, so the container stays invisible.
        if (getContext() == null)
        {
            return;
        }

        // Even with a zero delay, the work runs on a later pass of this thread's message loop,
        // after onViewCreated returns. Whichever runnable runs first makes the shared container
        // visible.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (listCount != null) {
                    listCount.setText(getResources().getString(ResourceIds2.selected_count_format, String.valueOf(count)));
                }

                SelectionAdapter adapterList = new SelectionAdapter(inflater, items);
                adapterList.setOnItemCheckedListener(new SelectionAdapter.OnItemCheckedListener() {
                    @Override
                    public void onItemChecked(SelectableItem item, int checkedCount, int position) {

                        changed = true;

                        if (listCount != null) {
                            // The label shows the count reported by this list's adapter, not the
                            // size of selectedIds.
                            listCount.setText(getResources().getString(ResourceIds2.selected_count_format, String.valueOf(checkedCount)));
                        }

                        // Checking an item appends its id unless it is already stored.
                        if (item.isChecked()) {
                            if (!selectedIds.contains(item.getId())) {
                                selectedIds.add(item.getId());
                            }
                        } else {

                            // at least one selection is always kept
                            if(selectedIds.size() > 1) {
                                // Removes only the first matching entry. For example, [3, 5] with
                                // 5 unchecked becomes [3], while a lone [5] keeps its id.
                                for (int i = 0; i < selectedIds.size(); i++) {
                                    if ((int) selectedIds.get(i) == item.getId()) {
                                        selectedIds.remove(i);
                                        break;
                                    }
                                }
                            }
                        }

                        // Saved after every callback, even when selectedIds did not change.
                        AppPreferences.setLearnGames(getContext(), selectedIds);
                    }
                });

                list.setAdapter(adapterList);
                list.suppressLayout(true);

                content.setVisibility(View.VISIBLE);
            }
        }, 0);
    }
}
