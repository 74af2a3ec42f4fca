/*
 * Shows a list of Lesson rows and forwards row taps to an optional click listener. Each row has a
 * title and a subtitle that sums up the nested groups and order arrays the repository holds for
 * that lesson. The counts are queried from CourseItemRepository on every bind, keyed by the
 * lesson's title and kind. addItem stores a new child through a fresh repository instance. It then
 * either appends the returned lesson to an empty list or reloads the whole list from storage, and
 * notifies the RecyclerView either way. The click listener lives in a holder that is created when
 * the listener is first registered.
 */
package app.adapters2;

import achievements.AlphaTouchListener;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;
import app.course.CourseItemRepository;
import game.model.Lesson;
import com.norvotix.utils.AppUtils;

import java.util.ArrayList;

public class SectionAdapter extends RecyclerView.Adapter<SectionAdapter.HeaderViewHolder> {

    public interface OnItemClickListener {

        void onItemClick(Lesson item, int position);
    }

    /**
     * The caller's list; addItem changes it in place.
     */
    private ArrayList<Lesson> items;
    private Context context;

    private ClickListenerHolder clickHolder;
    private LayoutInflater inflater;

    /**
     * Passed with every repository add and load in addItem, which scopes children to this parent.
     */
    protected int unitId;
    /**
     * Built once with the language id stored at construction time; bindItem queries it for every
     * row.
     */
    private CourseItemRepository database;

    public SectionAdapter(Context context, int parentId, ArrayList<Lesson> items) {

        this.context = context;
        this.unitId = parentId;
        this.items = items;

        database = new CourseItemRepository(context, AppUtils.getStoredLanguageId(context));

        inflater = LayoutInflater.from(context);
    }

    private static class ClickListenerHolder {

        private OnItemClickListener listener;
    }

    public void setClickListener(OnItemClickListener listener) {

        getOrCreateClickHolder().listener = listener;
    }

    public void addItem(String parentCode, String name) {

        // A separate repository instance, created with the language id stored at the time of the
        // call.
        CourseItemRepository orderHelper = new CourseItemRepository(context, AppUtils.getStoredLanguageId(context));

        // For an empty list, the lesson returned by the repository is appended directly and no
        // reload happens.
        if(items.isEmpty()) {

            items.add(orderHelper.addItem(parentCode, unitId, name));
            notifyItemInserted(0);
        }
        else {

            orderHelper.addItem(parentCode, unitId, name);

            // Otherwise the list is replaced by a reload, so it matches what storage holds after
            // the add.
            items.clear();
            items.addAll(orderHelper.loadChildren(parentCode, unitId));

            // Every index except the last is reported as changed and the last as inserted, which
            // fits a reload that grew by one with the new item at the end; for example, 3 items
            // before and 4 after gives changed 0, 1 and 2 and inserted 3.
            for (int i = 0;i<items.size();i++){

                if(i < items.size() - 1){

                    notifyItemChanged(i);
                }
                else{

                    notifyItemInserted(i);
                }
            }
        }
    }

    // Singular or plural texts for both counts, joined when the first count is positive
    private String buildSubtitle(int unitsCount, int lessonsCount) {

        Resources res = context.getResources();
        String result;

        String units = String.valueOf(unitsCount);
        if (unitsCount == 1) {

            result = res.getString(ResourceIds2.unitsCountSingle, units);
        }
        else {

            result = res.getString(ResourceIds2.unitsCountPlural, units);
        }

        String lessons = String.valueOf(lessonsCount);
        String lessonsLabel;

        if (lessonsCount == 1) {

            lessonsLabel = res.getString(ResourceIds2.lessonsCountSingle, lessons);
        }
        else {

            lessonsLabel = res.getString(ResourceIds2.lessonsCountPlural, lessons);
        }
        // For units 2 and lessons 0, only the plural units text is returned. For units 0, the
        // lessons text is returned on its own, even when lessons is 0, where it uses the plural
        // form.
        if (unitsCount > 0) {

            String subtitle = result;
            if (lessonsCount > 0) {

                subtitle = subtitle + ", " + lessonsLabel;
            }

            return subtitle;
        }

        return lessonsLabel;
    }

    private ClickListenerHolder getOrCreateClickHolder() {

        if(clickHolder != null)
            return clickHolder;

        else{

            clickHolder = new ClickListenerHolder();
            return clickHolder;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position){

        // The stage is used as the view type, so recycled holders are pooled per stage;
        // onCreateViewHolder ignores the type and inflates the same layout.
        return items.get(position).getStage();
    }

    public void bindItem(final HeaderViewHolder holder, int position) {

        final Lesson item = items.get(holder.getBindingAdapterPosition());

        // Both counts query the repository on each bind, including rebinds caused by
        // notifyItemChanged in addItem.
        int unitsCount = database.countNestedGroups(item.getTitle(), item.getKind());
        int lessonsCount = database.getOrderArrays(item.getTitle(), item.getKind()).size();

        holder.title.setText(item.getSubtitle());
        holder.subtitle.setText(buildSubtitle(unitsCount, lessonsCount));

        AlphaTouchListener alphaTouchListener = new AlphaTouchListener(holder.itemView, true);
        alphaTouchListener.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View v) {

                // The listener is looked up at tap time, so a listener set after the row was bound
                // still receives taps.
                if (clickHolder != null && clickHolder.listener != null) {

                    // Reports the item captured at bind time together with the holder's position
                    // at tap time.
                    clickHolder.listener.onItemClick(item, holder.getBindingAdapterPosition());
                }

                return false;
            }
        });
    }

    @NonNull
    @Override
    public HeaderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        return new HeaderViewHolder(inflater.inflate(ResourceIdsMain.sectionListItem, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull HeaderViewHolder holder, int position) {

        bindItem(holder, position);
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {

        private TextView title;
        private TextView subtitle;

        public HeaderViewHolder(View view) {

            super(view);

            title = view.findViewById(ViewIds.sectionTitle);
            subtitle = view.findViewById(ViewIds.sectionSubtitle);
        }
    }
}
