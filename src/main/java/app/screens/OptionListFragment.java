/*
 * Shows two selectable options for the text font dimension kept in AppPreferences and marks the
 * one that matches the stored value. A tap stores the chosen id, uploads it as setting "ts",
 * refills the shared items list and sets the adapter again so the selection moves. The same tap
 * raises the changed flag. When the fragment is destroyed after any change, one TopicStats(1)
 * event goes out on EventBus. The back key is routed through handleAction(15).
 */
package app.screens;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters4.ItemAdapter;
import app.endgame.InAppNotifier;
import app.model.dashboard.TopicStats;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;
import app.sync.UserSyncManager;
import org.greenrobot.eventbus.EventBus;
import model3.LessonItem;

import com.norvotix.utils.AppPreferences;

import java.util.ArrayList;

public class OptionListFragment extends MoreBaseFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        return inflater.inflate(ResourceIdsMain.layoutOptionList, container, false);
    }

    /**
     * Set on every tap and never cleared. Even re-picking the value already stored makes onDestroy
     * post, and many taps still give a single post.
     */
    public boolean changed = false;
    public ArrayList<LessonItem> items;

    @Override
    public void onResume() {
        super.onResume();

        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener((v, keyCode, event) -> {

                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    handleAction(15);
                    return true;
                }
                return false;
            });
        }
    }

    @Override
    public void onDestroy() {
        // Posting here rather than on each tap sends at most one event per fragment instance.
        if (changed) {
            EventBus.getDefault().post(new TopicStats(1));
        }

        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getContext() != null) {
            setupHeader(15);

            items = loadOptions(getContext());
            RecyclerView rv = view.findViewById(ViewIds.optionsList);
            rv.setLayoutManager(new LinearLayoutManager(getContext()));
            final ItemAdapter adapter = new ItemAdapter(getContext(), items, 15);
            rv.setAdapter(adapter);

            adapter.setListener(new ItemAdapter.ItemClickListener() {

                @Override
                public void onItemClick(View v, int id) {
                    // A click can arrive after detach, when there is no context to read or write
                    // preferences.
                    if (getContext() == null) return;

                    // Written before the reload below, because loadOptions marks rows by reading
                    // this preference back.
                    AppPreferences.setTextFontDimension(getContext(), id);
                    new UserSyncManager().uploadSimpleSetting(getContext(), "ts", id);

                    // The same list object is cleared and refilled rather than replaced. Setting
                    // the adapter again makes the list rebind every row with the new selection
                    // flags.
                    items.clear();
                    items.addAll(loadOptions(getContext()));
                    changed = true;
                    rv.setAdapter(adapter);
                    setupHeader(15);
                    new InAppNotifier().removeDefaultNotification(getContext(), 48);
                }
            });
        }
    }

    /**
     * Builds a fresh two-entry list on each call, and each entry's flag comes from isSelected.
     * With a stored value of 2, the first entry is unselected and the second selected. With a
     * stored value other than 1 or 2, neither is marked.
     */
    private ArrayList<LessonItem> loadOptions(Context context) {
        ArrayList<LessonItem> options;
        options = new ArrayList<>();

        options.add(new LessonItem(1, 3,
                context.getResources().getString(ResourceIds2.labelOption1), ResourceIds.iconOption1,
                isSelected(1)));

        options.add(new LessonItem(2, 3,
                context.getResources().getString(ResourceIds2.labelOption2), ResourceIds.iconOption2,
                isSelected(2)));

        return options;
    }

    /**
     * Reads the preference with the current context, so it must run while attached; the callers of
     * loadOptions check for that first.
     */
    public final boolean isSelected(int val) {
        return val == AppPreferences.getTextFontDimension(getContext());
    }
}
