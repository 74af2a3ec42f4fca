/*
 * Shows an upsell list that holds a single expandable entry, and only when
 * AppUtils.hasChallengeAlphabet holds; the entry's status comes from ChallengeManager's reset
 * countdown. onViewCreated keeps the root view and clears items, and each onResume then runs
 * setupList. The first time, setupList builds the list; afterwards it rebinds the RecyclerView
 * only when the entry count or some entry's status differs from the stored snapshot. Expanding the
 * entry at position 1 posts a RangeInfo event or opens a share dialog, and collapsing it opens a
 * support article.
 */
package app.dailygoal;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.model.ExpandableItem;
import app.dashboard2.AnimatedListAdapter;
import app.resources.ColorRes;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;
import app.games.model.RangeInfo;

import org.greenrobot.eventbus.EventBus;
import challenge.ChallengeManager;
import challenge.ShareImageDialog;

import com.norvotix.activities.MainActivity;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.ZendeskSupportHelper;

import java.util.ArrayList;

public class UpsellFragment extends Fragment {

    /**
     * Snapshot of the last built ExpandableItem list, used only for change detection; null means
     * setupList has not built it since the view was created.
     */
    public ArrayList items;
    public View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.fragmentUpsell, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Kept so onResume can reach the list view; resetting items to null makes the next
        // setupList bind the adapter even if nothing changed.
        rootView = view;
        items = null;
    }

    @Override
    public void onResume() {
        // Runs on every resume, so a status change made elsewhere, such as the countdown reaching
        // zero, shows up when the user returns.
        setupList(rootView);

        super.onResume();
    }

    public final void setupList(View rootView) {
        if (rootView != null) {
            //first time we init items
            if (items == null) {
                items = buildItems();
            } else {//rebuild the list only when an item's status changed
                ArrayList freshItems = buildItems();
                boolean changeFound = false;

                // A size change means the entry appeared or vanished; otherwise entries are
                // compared by index on status alone, so title or description changes never trigger
                // a rebind.
                if (items.size() != freshItems.size()) {
                    changeFound = true;
                } else {
                    for (int i = 0; i < items.size(); i++) {
                        if (((ExpandableItem) items.get(i)).status != ((ExpandableItem) freshItems.get(i)).status) {
                            changeFound = true;
                            break;
                        }
                    }
                }

                if (changeFound) {
                    // The fresh entries are copied into a new ArrayList that becomes the snapshot
                    // for the next comparison.
                    items = new ArrayList<>(freshItems);
                }

                if (!changeFound)//if we don't find that something changed, we just return
                    return;
            }

            RecyclerView recyclerView = rootView.findViewById(ViewIds.upsellList);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

            // The adapter receives another freshly built list, not items, so buildItems runs a
            // second time on every rebind.
            AnimatedListAdapter adapter = new AnimatedListAdapter(getContext(), buildItems());
            recyclerView.setAdapter(adapter);
            adapter.setOnItemActionListener(new AnimatedListAdapter.OnItemActionListener() {
                @Override
                public void onExpand(int position) {
                    // The listener can fire after the fragment detaches, when getContext returns
                    // null.
                    if (getContext() == null) return;

                    if (position == 1) {
                        ChallengeManager ch = new ChallengeManager();
                        // A zero countdown posts RangeInfo(34) on the event bus; any other value
                        // shows ShareImageDialog, which needs the host context to be a
                        // MainActivity or the cast throws.
                        if (ch.getMillisUntilReset(getContext()) == 0) {
                            EventBus.getDefault().post(new RangeInfo(34));
                        } else {
                            new ShareImageDialog()
                                    .show(((MainActivity) getContext()).getSupportFragmentManager());
                        }
                    }
                }

                @Override
                public void onCollapse(int position) {
                    // Collapsing the same position opens a fixed support article through
                    // ZendeskSupportHelper.
                    if (position == 1)
                        new ZendeskSupportHelper(getContext()).showArticle(getContext(), 5925535031697L);
                }
            });
        }
    }

    public final ArrayList buildItems() {
        ArrayList list = new ArrayList<>();

        // Without a challenge alphabet the list stays empty and the adapter shows nothing.
        if (AppUtils.hasChallengeAlphabet((getContext()))) {
            // Entry id 1 with margins from getItemMargins(1); its status is 3 when
            // getMillisUntilReset returns 0 and 1 for any other value, and this is the value
            // setupList compares.
            list.add(new ExpandableItem(1, getResources().getString(ResourceIds2.challengeTitle), getResources().getString(ResourceIds2.challengeDescription), getItemMargins(1)
                    , ResourceIds.challengeIcon, ColorRes.challengeColor,
                    new ChallengeManager().getMillisUntilReset(getContext()) == 0 ? 3 : 1
            ));
        }

        return list;
    }

    /**
     * Item 1 takes its four values from AppUtils.getTierLimits(true, 1) and item 4 gets {90, 50,
     * 5, 5}; every other number, including 2 and 3, gets four zeros, and each call returns a new
     * array.
     */
    public final int[] getItemMargins(int item) {
        if (item == 1)//first
            return AppUtils.getTierLimits(true, 1);
        else if (item == 2)//second
            return new int[]{0, 0, 0, 0};
        else if (item == 3)//third
            return new int[]{0, 0, 0, 0};
        else if (item == 4)
            return new int[]{90, 50, 5, 5};
        else
            return new int[]{0, 0, 0, 0};
    }
}
