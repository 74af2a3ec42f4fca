/*
 * Shows ChipItem entries as lower-cased chips. An enabled chip fades its text in over 500 ms on a
 * chipEnabled background and is clickable. A disabled chip has fully transparent text on a
 * chipDisabled background and is not clickable. Each holder hooks its chip layout to itself, and a
 * click passes the view and the holder's current adapter position to the registered
 * OnButtonClickListener.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.ResourceIds;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.norvotix.widgets.textview.TextViewCustom;

import java.util.ArrayList;

import model2.ChipItem;

public class LessonAdapter extends RecyclerView.Adapter {
    public final Context context;
    public final LayoutInflater inflater;
    public final ArrayList items;
    public OnButtonClickListener listener;
    public LinearLayout layout;
    public TextViewCustom textView;

    public LessonAdapter(Context context, ArrayList datasource) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = datasource;
    }

    public static OnButtonClickListener getListener(LessonAdapter adapter) {
        return adapter.listener;
    }

    public static LinearLayout getLayout(LessonAdapter adapter) {
        return adapter.layout;
    }

    public static void setLayout(LessonAdapter adapter, LinearLayout layout) {
        adapter.layout = layout;
    }

    public static void setTextView(LessonAdapter adapter, TextViewCustom textView) {
        adapter.textView = textView;
    }

    @Override
    public ButtonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ButtonViewHolder(inflater.inflate(ResourceIdsMain.chipItem, parent, false));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        bindItem((ButtonViewHolder) holder, pos);
    }

    /**
     * Binding changes the views of the holder that is passed.
     */
    public void bindItem(ButtonViewHolder holder, int pos) {
        // The views are found again on each bind because the adapter-level layout and textView
        // fields hold whichever holder was created last.
        TextViewCustom textView = holder.itemView.findViewById(ViewIds.chipText);
        LinearLayout layout = holder.itemView.findViewById(ViewIds.chipLayout);
        textView.setText(((ChipItem) items.get(pos)).getText().toLowerCase());
        if (((ChipItem) items.get(pos)).isEnabled()) {
            // setFillAfter keeps the final alpha of 1 after the 500 ms animation ends.
            Animation anim = new AlphaAnimation(0.0f, 1.0f);
            anim.setDuration(500);
            anim.setFillAfter(true);
            textView.startAnimation(anim);
            layout.setBackground(ContextCompat.getDrawable(context, ResourceIds.chipEnabled));
        } else {
            // A disabled chip hides its text by setting the view alpha to 0.
            textView.setAlpha(0f);
            layout.setBackground(ContextCompat.getDrawable(context, ResourceIds.chipDisabled));
        }
        // Clickability follows the item's enabled flag, so the click listener set in the holder
        // can fire only for enabled chips.
        layout.setClickable(((ChipItem) items.get(pos)).isEnabled());
    }

    public class ButtonViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ButtonViewHolder(View itemView) {
            super(itemView);
            LessonAdapter.setTextView(LessonAdapter.this, (TextViewCustom) itemView.findViewById(ViewIds.chipText));
            LessonAdapter.setLayout(LessonAdapter.this, (LinearLayout) itemView.findViewById(ViewIds.chipLayout));
            // The listener is attached once per holder, and onClick below resolves the position at
            // click time.
            LessonAdapter.getLayout(LessonAdapter.this).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (LessonAdapter.getListener(LessonAdapter.this) != null) {
                // getBindingAdapterPosition returns RecyclerView.NO_POSITION (-1) when the holder
                // is not bound or its item was removed, and that value is passed on unchanged.
                LessonAdapter.getListener(LessonAdapter.this).onItemClick(v, getBindingAdapterPosition());
            }
        }
    }

    public void setListener(OnButtonClickListener listener) {
        this.listener = listener;
    }

    public interface OnButtonClickListener {
        void onItemClick(View view, int position);
    }
}
