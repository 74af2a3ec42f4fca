/*
 * Shows a list of WordItem entries as rows, each with HTML primary text, an optional secondary
 * text appended in a theme colour, a phonetic line wrapped in slashes, and an icon. The caller
 * passes the list and registers a listener. Each row's click reports the adapter position stored
 * in the row's view tag. setSelectedPosition marks one row; binding that row recolours its primary
 * text and fades its icon, while -1 clears the mark by rebinding every row. The list is kept as
 * the passed reference, so changes to it must be followed by a notify call for the rows to update.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.ColorRes;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.textview.TextViewCustom;

import java.util.ArrayList;

import model2.WordItem;

public class ChoiceAdapter extends RecyclerView.Adapter implements View.OnClickListener {
    public final Context context;
    public final LayoutInflater inflater;
    public OnChoiceClickListener listener;
    public final ArrayList items;
    /**
     * -1 means no row is selected; onBindViewHolder compares this value with each bound position.
     */
    public int selectedPosition = -1;

    public ChoiceAdapter(Context context, ArrayList items) {
        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    public void setListener(OnChoiceClickListener listener) {
        this.listener = listener;
    }

    /**
     * A value other than -1 rebinds only the new row, so the previous row is redrawn only when it
     * is next bound; -1 rebinds all rows, which clears any old mark.
     */
    public void setSelectedPosition(int position) {
        if (position != -1) {
            selectedPosition = position;
            notifyItemChanged(selectedPosition);
        } else {
            selectedPosition = -1;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The type comes from each WordItem, but onCreateViewHolder inflates the same layout for
        // every type, so the type only keeps holders of different types apart in the recycled
        // pool.
        return ((WordItem) items.get(position)).getViewType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;

        itemView = inflater.inflate(ResourceIdsMain.choiceItem, parent, false);
        return new ChoiceViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ChoiceViewHolder choiceViewHolder = (ChoiceViewHolder) holder;
        // Positions past the list end skip the text binding, but the holder still gets its tag and
        // click listener below.
        if (position < items.size()) {
            // When the secondary text is non-null and non-empty, it is appended after " - " inside
            // a font tag coloured with getThemeColorHex(context, 3); for primary "cat" and
            // secondary "noun" the HTML becomes cat<font color='...'><n> - noun</n></font>.
            if (((WordItem) items.get(position)).getSecondaryText() != null &&
                    !((WordItem) items.get(position)).getSecondaryText().isEmpty()) {
                choiceViewHolder.getPrimaryText().setTextHtml(((WordItem) items.get(position)).getPrimaryText() + "<font color='" + AppUtils.getThemeColorHex(context, 3) + "'><n> - " + ((WordItem) items.get(position)).getSecondaryText() + "</n></font>");
            } else {
                choiceViewHolder.getPrimaryText().setTextHtml(((WordItem) items.get(position)).getPrimaryText());
            }
            ((WordItem) items.get(position)).getPrimaryText();

            // The phonetic colour and the icon alpha are reset on every bind because a recycled
            // holder may still carry the selected styling.
            choiceViewHolder.getSecondaryText().setTextColor(ContextCompat.getColor(context, ColorRes.phoneticText));
            choiceViewHolder.getSecondaryText().setText("/" + ((WordItem) items.get(position)).getPhonetic() + "/");
            choiceViewHolder.getIcon().setAlpha(1.0f);

            // For the selected row, every occurrence of theme colours 2 and 3 in the primary HTML
            // is replaced by colour 1, the suffix keeps colour 3, and the icon drops to alpha
            // 0.386.
            if (selectedPosition == position) {
                if (((WordItem) items.get(position)).getSecondaryText() != null &&
                        !((WordItem) items.get(position)).getSecondaryText().isEmpty()) {
                    choiceViewHolder.getPrimaryText().setTextHtml(((WordItem) items.get(position)).getPrimaryText().replace(AppUtils.getThemeColorHex(context, 2), AppUtils.getThemeColorHex(context, 1)).replace(AppUtils.getThemeColorHex(context, 3), AppUtils.getThemeColorHex(context, 1)) + "<font color='" + AppUtils.getThemeColorHex(context, 3) + "'><n> - " + ((WordItem) items.get(position)).getSecondaryText() + "</n></font>");
                } else {
                    choiceViewHolder.getPrimaryText().setTextHtml(((WordItem) items.get(position)).getPrimaryText().replace(AppUtils.getThemeColorHex(context, 2), AppUtils.getThemeColorHex(context, 1)).replace(AppUtils.getThemeColorHex(context, 3), AppUtils.getThemeColorHex(context, 1)));
                }
                choiceViewHolder.getIcon().setAlpha(0.386f);
            }
        }

        // The tag holds the position at bind time, and the click handler reads it back, so it
        // matches the item only until the list changes without a rebind.
        holder.itemView.setTag(position);
        // Each bind sets a fresh listener that reads the adapter's listener through getListener at
        // click time, so a listener registered after binding is still used; with none registered,
        // the click does nothing.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getListener(ChoiceAdapter.this) != null) {
                    getListener(ChoiceAdapter.this).onItemClick(view, (Integer) view.getTag());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * This adapter-level handler reads the same position tag, but onBindViewHolder installs its
     * own per-row listener instead of this one.
     */
    @Override
    public void onClick(View view) {
        if (listener != null) {
            listener.onItemClick(view, (Integer) view.getTag());
        }
    }

    public interface OnChoiceClickListener {
        void onItemClick(View view, int position);
    }

    public static OnChoiceClickListener getListener(ChoiceAdapter adapter) {
        return adapter.listener;
    }

    /**
     * The three child views are looked up once when the holder is created, so each bind only sets
     * their contents.
     */
    public static class ChoiceViewHolder extends RecyclerView.ViewHolder {
        public final TextViewCustom primaryText;
        public final TextViewCustom secondaryText;
        public final ImageView icon;

        public ChoiceViewHolder(View itemView) {
            super(itemView);
            primaryText = itemView.findViewById(ViewIds.itemText);
            secondaryText = itemView.findViewById(ViewIds.itemPhonetic);
            icon = itemView.findViewById(ViewIds.itemIcon);
        }

        public TextViewCustom getSecondaryText() {
            return this.secondaryText;
        }

        public TextViewCustom getPrimaryText() {
            return this.primaryText;
        }

        public ImageView getIcon() {
            return this.icon;
        }
    }
}
