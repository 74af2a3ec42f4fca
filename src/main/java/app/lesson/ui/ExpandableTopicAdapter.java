/*
 * Lists Badge topics as cards, each with a title, an item count, a check box, a type image and an
 * info button. The rows cache no views: bindTopic looks each child up by id on every bind and
 * wires two touch handlers. A card touch toggles the check box and then reports the absolute
 * adapter position to the listener held in the lazily created TopicClickHolder. An info touch
 * opens a TypedDialog for the badge's type. The mode passed to the constructor chooses which count
 * string is shown.
 */
package app.lesson.ui;

import achievements.AlphaTouchListener;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.widgets.textview.TextViewCustom;

import app.data.Badge;
import app.dialog.TypedDialog;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import java.util.ArrayList;

public class ExpandableTopicAdapter extends RecyclerView.Adapter {

    public ExpandableTopicAdapter.TopicClickHolder topicClickHolder;
    public LayoutInflater inflater;
    public ArrayList topics;
    /**
     * Only the value 2 changes behaviour: it selects the alternate count string in bindTopic.
     * Every other value uses itemsCount.
     */
    public int mode;
    public final Context context;

    public ExpandableTopicAdapter(Context context, int mode, ArrayList topics) {

        this.context = context;
        this.mode = mode;
        this.topics = topics;
        this.inflater = LayoutInflater.from(context);

    }

    public interface TopicClickListener {
        boolean onItemClick(int position);
    }

    public static class TopicClickHolder {
        public TopicClickListener listener;

        public static TopicClickListener getListener(TopicClickHolder holder) {
            return holder.listener;
        }

        public static void setListener(TopicClickHolder holder, TopicClickListener handler) {
            holder.listener = handler;
        }
    }

    /**
     * Static accessor that the info-button handler uses to get the Context it passes to the
     * dialog.
     */
    public static Context getContext(ExpandableTopicAdapter adapter) {
        return adapter.context;
    }

    /**
     * Read by the card touch handler at touch time. It is null while no listener has ever been
     * set.
     */
    public static ExpandableTopicAdapter.TopicClickHolder getTopicClickHolder(ExpandableTopicAdapter adapter) {
        return adapter.topicClickHolder;
    }

    public void setTopicClickListener(TopicClickListener clickListener) {
        ExpandableTopicAdapter.TopicClickHolder.setListener(getOrCreateClickHolder(), clickListener);
    }

    /**
     * Creates the holder only on first use. Repeated setTopicClickListener calls replace the
     * listener inside this one shared holder.
     */
    public final ExpandableTopicAdapter.TopicClickHolder getOrCreateClickHolder() {
        if (topicClickHolder == null) {
            topicClickHolder = new ExpandableTopicAdapter.TopicClickHolder();
        }
        return topicClickHolder;
    }

    @Override
    public ExpandableTopicAdapter.EmptyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(ResourceIdsMain.itemExpandableTopic, parent, false);
        return new ExpandableTopicAdapter.EmptyHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindTopic((ExpandableTopicAdapter.EmptyHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return topics.size();
    }

    @Override
    public int getItemViewType(int position) {
        return topics.size();
    }

    public void bindTopic(final ExpandableTopicAdapter.EmptyHolder holder, int position) {
        View v = holder.itemView;

        // Unlike CheckItemAdapter and SimpleCheckAdapter, the item is chosen by the position
        // argument.
        Badge object = (Badge) topics.get(position);

        View cardView = v.findViewById(ViewIds.cardView);
        TextViewCustom topicTitle = v.findViewById(ViewIds.titleText);
        TextViewCustom topicContent = v.findViewById(ViewIds.contentText);

        CheckBox checkBox = v.findViewById(ViewIds.topicCheckBox);

        View infoView = v.findViewById(ViewIds.infoButton);

        String content = null;
        // The count is the size of the badge's item list, passed as a string argument to the
        // format resource. For example, a badge with 3 items formats "3" into itemsCount, or into
        // itemsCountAlternate when mode is 2.
        if(mode == 2)
            content = context.getResources().getString(ResourceIds2.itemsCountAlternate, String.valueOf(object.getItems().size()));
        else
            content = context.getResources().getString(ResourceIds2.itemsCount, String.valueOf(object.getItems().size()));


        topicTitle.setText(String.valueOf(object.getTitle()));
        topicContent.setText(content);
        checkBox.setChecked(object.isSelected());

        // The card view, not the whole row, receives the touch handler that toggles the box.
        AlphaTouchListener alphaCustomSupport = new AlphaTouchListener(cardView, true);
        alphaCustomSupport.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View v) {
                // Only the check box view changes. The Badge's selected flag is not written here,
                // so a later rebind restores whatever isSelected returns.
                checkBox.toggle();
                if (getTopicClickHolder(ExpandableTopicAdapter.this) != null) {
                    // The absolute position counts from the RecyclerView's outermost adapter. It
                    // therefore differs from the binding position when this adapter is nested in a
                    // concatenated adapter.
                    ExpandableTopicAdapter.TopicClickHolder.getListener(getTopicClickHolder(ExpandableTopicAdapter.this)).onItemClick(holder.getAbsoluteAdapterPosition());
                }

                return false;
            }
        });


        ImageView typeImage = v.findViewById(ViewIds.typeImage);

        // Types 1 to 4 each set their own drawable. With any other type there is no default case,
        // so the recycled view keeps whatever background it had before.
        switch (object.getType()) {
            case 1:
                typeImage.setBackground(ContextCompat.getDrawable(context, ResourceIds.badgeTypeFirst));
                break;
            case 2:
                typeImage.setBackground(ContextCompat.getDrawable(context, ResourceIds.badgeTypeSecond));
                break;
            case 3:
                typeImage.setBackground(ContextCompat.getDrawable(context, ResourceIds.badgeTypeThird));
                break;
            case 4:
                typeImage.setBackground(ContextCompat.getDrawable(context, ResourceIds.badgeTypeFourth));
                break;
        }

        AlphaTouchListener alphaTouchListener = new AlphaTouchListener(infoView, true);
        alphaTouchListener.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View v) {
                // The dialog receives the type of the Badge captured when the row was bound.
                new TypedDialog().show(getContext(ExpandableTopicAdapter.this), object.getType());
                return false;
            }
        });
    }

    /**
     * ViewHolder for a row; its views are looked up while binding.
     */
    public static class EmptyHolder extends RecyclerView.ViewHolder {

        public EmptyHolder(View itemView) {
            super(itemView);
        }
    }

}
