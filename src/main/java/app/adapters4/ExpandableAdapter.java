/*
 * Shows each category group as one row with a header and an arrow, and builds that group's child
 * rows on demand inside a collapsible layout under the header. Binding removes any child layout
 * left in a reused row, then rebuilds it without animation for groups marked expanded. A header
 * touch either builds and animates the children for the first time or toggles the existing layout,
 * writes the new state back into the group and rotates the arrow. Each child row shows a checkbox
 * image taken from the repository's watched state and reports taps through the listener given to
 * setListener.
 */
package app.adapters4;

import achievements.AlphaTouchListener;
import achievements.CategoryRepository;
import achievements.CategoryRepository.CategoryGroup;
import app.resources.ResourceIds;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;
import app.expand.ExpandableLayout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.widgets.textview.TextViewCustom;

import java.util.ArrayList;

public class ExpandableAdapter extends RecyclerView.Adapter<ExpandableAdapter.GroupHolder> {

    /**
     * Callbacks for child taps and header toggles; onChildClick receives the group's id, the
     * group's adapter position and the tapped child.
     */
    public interface OnChildClickListener {
        void onChildClick(int groupId, int groupPosition, CategoryGroup child);

        void onGroupToggle(int position, boolean expanded);
    }

    /**
     * Kept by reference from the caller; each group's expanded flag is read on bind and written on
     * toggle, so the state survives row recycling.
     */
    private ArrayList<CategoryGroup> groups;
    private LayoutInflater inflater;
    private final Context context;
    /**
     * Created lazily by setListener and null until then; the touch handlers skip the callbacks
     * while it is null.
     */
    private ExpandableListenerHolder listenerHolder;

    public ExpandableAdapter(Context context, ArrayList<CategoryGroup> groups) {
        this.context = context;
        this.groups = groups;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setListener(OnChildClickListener listener) {
        getOrCreateListenerHolder().listener = listener;
    }

    private ExpandableListenerHolder getOrCreateListenerHolder() {
        if (listenerHolder != null) return listenerHolder;
        listenerHolder = new ExpandableListenerHolder();
        return listenerHolder;
    }

    private static final class ExpandableListenerHolder {
        OnChildClickListener listener;
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the group count for every position, so all rows share one view type and any
        // holder can be recycled into any position.
        return groups.size();
    }

    @NonNull
    @Override
    public GroupHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = inflater.inflate(ResourceIdsMain.itemCategoryGroup, parent, false);
        return new GroupHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull GroupHolder holder, int pos) {
        // Uses the holder's current binding position rather than pos; the same index is captured
        // by the header touch handler below and passed to populateChildren for the child handlers.
        int positionIndex = holder.getBindingAdapterPosition();
        CategoryGroup group = groups.get(positionIndex);
        holder.titleView.setText(String.valueOf(group.getName()));

        RelativeLayout wrapper = holder.itemView.findViewById(ViewIds.expandContainer);
        ExpandableLayout expand = wrapper.findViewById(ViewIds.expandableLayout);

        // A recycled holder may still carry the child layout built for another group; it is
        // removed so the rows below the header belong to this group only.
        if (expand != null) {
            wrapper.removeView(expand);
            expand = null;
        }

        boolean isExpanded = group.isExpanded();
        if (isExpanded) {
            holder.arrowView.setRotation(180f);
            // Children are built without animation only when an expanded group's holder does not
            // already have them. A reused holder's earlier layout is removed above.
            if (expand == null) {
                populateChildren(positionIndex, holder.itemView, group.isExpanded(), false);
            }
        }

        // A new touch wrapper is attached to the header on each bind, so its callback refers to
        // this binding's group and index.
        AlphaTouchListener touchListener = new AlphaTouchListener(holder.itemView.findViewById(ViewIds.groupHeader), true);
        touchListener.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {
                // Looked up at touch time, since the layout may have been built by an earlier
                // touch after this bind ran.
                ExpandableLayout expandable = holder.itemView.findViewById(ViewIds.expandableLayout);

                boolean willExpand;

                // The child list is built lazily on the first expand
                if (expandable == null) {
                    willExpand = true;
                    populateChildren(positionIndex, holder.itemView, willExpand, true);
                } else {
                    // The new state is the opposite of what the layout shows now, read before
                    // toggle() changes it.
                    willExpand = !expandable.isExpanded();
                    expandable.toggle();
                }

                group.setExpanded(willExpand);

                // 90 degrees marks expanded and 270 collapsed, the same angles set without
                // animation at the end of onBindViewHolder.
                float targetRotation = willExpand ? 90f : 270f;

                holder.arrowView.animate()
                        .rotation(targetRotation)
                        .setDuration(250)
                        .start();

                if (listenerHolder != null) {
                    listenerHolder.listener.onGroupToggle(positionIndex, willExpand);
                }

                return false;
            }
        });

        // A duration of 0 snaps the arrow to its angle, so a rebound row shows the stored state at
        // once.
        float rotation = groups.get(positionIndex).isExpanded() ? 90f : 270f;

        holder.arrowView
                .animate()
                .rotation(rotation)
                .setDuration(0)
                .start();
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    /**
     * Builds a fresh ExpandableLayout holding one inflated row per child of the group at position
     * and adds it to the row's container. With clicked true it expands with animation; otherwise
     * its expanded state is set directly, which is the path used when rebinding an already
     * expanded group.
     */
    private void populateChildren(int position, View itemView, boolean expand, boolean clicked) {
        RelativeLayout wrapper = itemView.findViewById(ViewIds.expandContainer);

        final ExpandableLayout expandableLayout = new ExpandableLayout(context);
        expandableLayout.setId(ViewIds.expandableLayout);
        expandableLayout.setInterpolator(new AccelerateDecelerateInterpolator());

        LinearLayout childrenLayout = new LinearLayout(context);
        childrenLayout.setOrientation(LinearLayout.VERTICAL);
        childrenLayout.setId(ViewIds.childrenContainer);
        // Each child's checkbox image comes from isWatched, keyed by the group id and the child
        // id, and is read once per build.
        CategoryRepository categories = new CategoryRepository();
        for (int i = 0; i < groups.get(position).getChildren().size(); i++) {
            boolean watched = categories.isWatched(context, groups.get(position).getId(), groups.get(position).getChildren().get(i).getId());

            CategoryGroup child = groups.get(position).getChildren().get(i);
            View view = inflater.inflate(ResourceIdsMain.itemCategoryChild, null, false);

            // Copied into a final local so the tap handler can look the child up again when it
            // fires.
            final int childIndex = i;

            TextViewCustom title = view.findViewById(ViewIds.itemTitle);
            ImageView checkbox = view.findViewById(ViewIds.itemCheck);
            AlphaTouchListener touchListener = new AlphaTouchListener(view, true);
            touchListener.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View view) {
                    if (listenerHolder != null) {
                        listenerHolder.listener.onChildClick(groups.get(position).getId(), position, groups.get(position).getChildren().get(childIndex));
                    }
                    return false;
                }
            });

            int resId = watched ? ResourceIds.checkboxChecked : ResourceIds.checkboxUnchecked;
            checkbox.setImageResource(resId);

            title.setText(String.valueOf(child.getTranslation()));

            childrenLayout.addView(view, i);
        }

        expandableLayout.addView(childrenLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        wrapper.addView(expandableLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Animation time grows by 150 ms per child and is capped at 300 ms: one child gives 150
        // ms, two or more give 300 ms.
        if (clicked) {
            int baseDuration = 150;
            int maxDuration = 300;
            int calculatedDuration = groups.get(position).getChildren().size() * baseDuration;
            int finalDuration = Math.min(maxDuration, calculatedDuration);
            expandableLayout.setDuration(finalDuration);
            expandableLayout.expand();
        } else {
            expandableLayout.setExpanded(expand);
        }
    }

    /**
     * Holds the header title and arrow found once at creation; the child layout is looked up on
     * each bind and touch because it is added and removed.
     */
    public static class GroupHolder extends RecyclerView.ViewHolder {
        private TextViewCustom titleView;
        private ImageView arrowView;

        public GroupHolder(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(ViewIds.itemTitle);
            arrowView = itemView.findViewById(ViewIds.groupArrow);
        }
    }

}
