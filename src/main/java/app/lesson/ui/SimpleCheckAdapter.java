/*
 * Shows RuleItem rows as cards with a title, a content text and a check box. bindItem fetches the
 * item at the holder's binding position and sets the check box from isSelected. It then attaches a
 * touch handler to the card. A touch toggles the box on screen and passes the binding position to
 * the listener held in the lazily created SimpleClickHolder. The adapter itself never writes the
 * RuleItem's selected state.
 */
package app.lesson.ui;

import achievements.AlphaTouchListener;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import app.data.RuleItem;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.norvotix.widgets.textview.TextViewCustom;

import java.util.ArrayList;

public class SimpleCheckAdapter extends RecyclerView.Adapter {

    public LayoutInflater inflater;
    /**
     * Stays null until setItemClickListener runs. The touch handler checks it at the moment of
     * each touch, not at bind time.
     */
    public SimpleCheckAdapter.SimpleClickHolder clickHolder;

    /**
     * The list is kept by reference, so changes the caller makes to it are seen by getItemCount
     * and bindItem.
     */
    public ArrayList items;


    public SimpleCheckAdapter(Context context, ArrayList items) {

        this.items = items;
        this.inflater = LayoutInflater.from(context);

    }

    /**
     * Interface to let other classes know when an item is selected or unselected.
     */
    public interface SimpleClickListener {
        boolean onItemClick(int position);
    }

    /**
     * Class that stores the click callback that can be triggered on an adapter.
     */
    public static class SimpleClickHolder {
        public SimpleClickListener listener;

        public static SimpleClickListener getListener(SimpleClickHolder holder) {
            return holder.listener;
        }

        public static void setListener(SimpleClickHolder holder, SimpleClickListener handler) {
            holder.listener = handler;
        }
    }

    public static SimpleClickHolder getClickHolder(SimpleCheckAdapter adapter) {
        return adapter.clickHolder;
    }

    /**
     * Setter to notify other classes of click events for the items.
     */
    public void setItemClickListener(SimpleClickListener clickListener) {
        SimpleClickHolder.setListener(getOrCreateClickHolder(), clickListener);
    }

    /**
     * Builds the holder only on first use. Repeated calls reuse it, so the last listener set is
     * the one that receives touches.
     */
    public final SimpleClickHolder getOrCreateClickHolder() {
        if (clickHolder == null) {
            clickHolder = new SimpleClickHolder();
        }
        return clickHolder;
    }

    /**
     * Creates a new row view for this adapter.
     */
    @Override
    public SimpleCheckHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(ResourceIdsMain.itemSimpleCheck, parent, false);
        return new SimpleCheckHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int viewType) {
        return viewType;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((SimpleCheckHolder) holder, position);
    }


    public void bindItem(final SimpleCheckHolder holder, int position) {
        View v = holder.itemView;

        // Reads the item by the holder's binding position instead of the position argument.
        RuleItem object = (RuleItem) items.get(holder.getBindingAdapterPosition());

        View cardView = v.findViewById(ViewIds.simpleCheckCard);
        TextViewCustom topicTitle = v.findViewById(ViewIds.titleText);
        TextViewCustom topicContent = v.findViewById(ViewIds.contentText);

        CheckBox checkBox = v.findViewById(ViewIds.simpleCheckBox);

        // The box is set from the item on every bind, so a recycled row does not keep the check
        // state from the item it showed before.
        checkBox.setChecked(object.isSelected());

        topicTitle.setText(object.getTitle());
        topicContent.setText(object.getContent());

        AlphaTouchListener alphaCustomSupport = new AlphaTouchListener(cardView, true);
        // A fresh AlphaTouchListener is attached to the card on every bind.
        alphaCustomSupport.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View v) {
                // The toggle happens before the listener is called, so the listener sees the box
                // already in its new state.
                checkBox.toggle();
                if (getClickHolder(SimpleCheckAdapter.this) != null) {
                    // The position is read at touch time, so it reflects moves made after the row
                    // was bound.
                    SimpleClickHolder.getListener(getClickHolder(SimpleCheckAdapter.this)).onItemClick(holder.getBindingAdapterPosition());
                }
                return false;
            }
        });
    }

    /**
     * ViewHolder for a row; its views are looked up while binding.
     */
    public static class SimpleCheckHolder extends RecyclerView.ViewHolder {

        public SimpleCheckHolder(View itemView) {
            super(itemView);
        }
    }

}
