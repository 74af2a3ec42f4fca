/*
 * Shows Notice objects as cards with an image, a title, a tag count and a radio button. bindItem
 * looks each child up by id on every bind and attaches a touch handler to the card. A touch does
 * not change the radio button. It only reports the absolute adapter position to the listener held
 * in the lazily created RadioClickHolder. The checked state on screen therefore changes only when
 * isVisible changes and the row is bound again.
 */
package app.lesson.ui;

import achievements.AlphaTouchListener;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.widgets.textview.TextViewCustom;

import app.data.Notice;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import java.util.ArrayList;

public class RadioItemAdapter extends RecyclerView.Adapter {

    /**
     * Stays null until setItemClickListener is first called. The touch handler checks it only when
     * a touch happens.
     */
    public RadioItemAdapter.RadioClickHolder clickHolder;
    public LayoutInflater inflater;
    public ArrayList items;
    /**
     * The value 2 selects radioCountAlternate in bindItem. Every other value selects radioCount.
     */
    public int mode;
    public final Context context;

    public RadioItemAdapter(Context context, int mode, ArrayList items) {
        this.context = context;
        this.mode = mode;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    public interface RadioClickListener {
        boolean onItemClick(int position);
    }

    public static class RadioClickHolder {
        public RadioClickListener listener;

        public static RadioClickListener getListener(RadioItemAdapter.RadioClickHolder holder) {
            return holder.listener;
        }

        public static void setListener(RadioItemAdapter.RadioClickHolder holder, RadioClickListener handler) {
            holder.listener = handler;
        }
    }

    public static RadioItemAdapter.RadioClickHolder getClickHolder(RadioItemAdapter adapter) {
        return adapter.clickHolder;
    }

    public void setItemClickListener(RadioClickListener clickListener) {
        RadioItemAdapter.RadioClickHolder.setListener(getOrCreateClickHolder(), clickListener);
    }

    /**
     * Creates the holder only on first use. Later calls to setItemClickListener swap the listener
     * inside that single holder.
     */
    public final RadioItemAdapter.RadioClickHolder getOrCreateClickHolder() {
        if (clickHolder == null) {
            clickHolder = new RadioItemAdapter.RadioClickHolder();
        }
        return clickHolder;
    }

    @Override
    public RadioItemAdapter.RadioItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(ResourceIdsMain.itemRadio, parent, false);
        return new RadioItemAdapter.RadioItemHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((RadioItemAdapter.RadioItemHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.size();
    }

    public void bindItem(final RadioItemAdapter.RadioItemHolder holder, int position) {
        View v = holder.itemView;

        // The item is chosen by the position argument, not by the holder's binding position.
        Notice object = (Notice) items.get(position);

        View imageView = v.findViewById(ViewIds.radioImage);
        TextViewCustom mainComponentTitle = v.findViewById(ViewIds.titleText);
        TextViewCustom mainComponentContent = v.findViewById(ViewIds.contentText);
        View cardView = v.findViewById(ViewIds.cardView);

        RadioButton radioButton = v.findViewById(ViewIds.radioButton);

        String content = null;
        // The count is the number of tags on the notice, passed as a string. For example, 4 tags
        // format "4" into radioCount, or into radioCountAlternate when mode is 2.
        if(mode == 2)
            content = context.getResources().getString(ResourceIds2.radioCountAlternate, String.valueOf(object.getTags().size()));
        else
            content = context.getResources().getString(ResourceIds2.radioCount, String.valueOf(object.getTags().size()));

        // getPriority is used directly as a drawable resource id for the image background. The
        // item is read again from the list here; it is the same object as object above.
        imageView.setBackground(ContextCompat.getDrawable(context, ((Notice) items.get(position)).getPriority()));
        mainComponentTitle.setText(String.valueOf(object.getTitle()));
        mainComponentContent.setText(content);
        // The radio button's state comes from isVisible, the only notice flag this adapter reads.
        radioButton.setChecked(object.isVisible());

        AlphaTouchListener alphaTouchListener = new AlphaTouchListener(cardView, true);
        alphaTouchListener.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View v) {
                // Unlike the check-box adapters, nothing is toggled before the listener runs. Any
                // change in selection has to come from the listener's side.
                if (getClickHolder(RadioItemAdapter.this) != null) {
                    // The absolute position is read at touch time and counts within the
                    // RecyclerView's outermost adapter.
                    RadioItemAdapter.RadioClickHolder.getListener(getClickHolder(RadioItemAdapter.this)).onItemClick(holder.getAbsoluteAdapterPosition());
                }

                return false;
            }
        });
    }

    /**
     * ViewHolder for a row; its views are looked up while binding.
     */
    public static class RadioItemHolder extends RecyclerView.ViewHolder {

        public RadioItemHolder(View itemView) {
            super(itemView);
        }
    }

}
