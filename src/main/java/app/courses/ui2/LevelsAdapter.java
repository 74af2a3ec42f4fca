/*
 * Shows one nested vertical RecyclerView per LessonResult group, each driven by its own
 * LevelAdapter. Before a group's adapter is created, every entry's title is overwritten with the
 * translation for its level id, the group id and the language id. purchased is read at bind time,
 * so after setPurchased only rows bound later get the new value unless the owner notifies the
 * adapter.
 */
package app.courses.ui2;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.utils.AppUtils;

import events2.LessonResult;

import java.util.ArrayList;

/**
 * One row per level group of a course, each listing its levels through a LevelAdapter.
 */
public class LevelsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final Context context;
    public final Integer languageId, groupId;
    public final ArrayList<LessonResult> groups;
    public boolean purchased;

    public LevelsAdapter(Context context, Integer languageId, ArrayList<LessonResult> groups, Integer groupId, boolean purchased) {
        this.context = context;
        this.languageId = languageId;
        this.groups = groups;
        this.groupId = groupId;
        this.purchased = purchased;
    }

    public void setPurchased(boolean purchased) {
        this.purchased = purchased;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView list = new RecyclerView(context);
        list.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        list.setLayoutManager(new LinearLayoutManager(context));
        // With nested scrolling off, the inner list moves with the outer list instead of scrolling
        // on its own.
        list.setNestedScrollingEnabled(false);
        // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass wraps the inner
        // list.
        return new RecyclerView.ViewHolder(list) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The titles are rewritten on each bind, changing the shared LessonResult entries
        // themselves.
        for (LessonResult.LessonEntry level : groups.get(position).getEntries())
            level.setTitle(AppUtils.getLevelTranslation(context, groupId, languageId, level.getId()));
        ((RecyclerView) holder.itemView).setAdapter(new LevelAdapter(context, languageId, groups.get(position), groupId, purchased));
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }
}
