/*
 * Lists SwitchItem rows with a title, a subtitle that can be hidden, and either a yellow icon or a
 * switch, with the layout chosen by itemType when inflating. Dark mode is read once from the "dm"
 * setting, where 1 means on; while it is on, icons are hidden and rows get no click listener at
 * all. A row tap sets the itemClicked flag, toggles the row's switch when the layout has one, and
 * passes the holder, item and absolute position to the single listener.
 */
package app.listadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.model3.SwitchItem;
import app.resources.ResourceIds;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.textview.TextViewCustom;

import java.util.ArrayList;

public class SwitchItemAdapter extends RecyclerView.Adapter<SwitchItemAdapter.SwitchItemViewHolder> {
    private final Context context;
    private final ArrayList<SwitchItem> items;
    private OnSwitchItemClickListener listener;
    private final int displayMode;
    private final int itemType;
    /**
     * Applied on bind to every row that is not TYPE_SWITCH, so all those rows start in the same
     * checked state regardless of item.
     */
    private final boolean initialChecked;
    private final int labelMode;
    private boolean isDarkMode;
    private boolean itemClicked;

    public interface OnSwitchItemClickListener {
        void onItemClick(SwitchItemViewHolder holder, SwitchItem item, int position);
    }

    public SwitchItemAdapter(Context context, ArrayList<SwitchItem> items, int displayMode, int itemType, boolean initialChecked, int labelMode) {
        this.context = context;
        this.items = items;
        this.displayMode = displayMode;
        this.itemType = itemType;
        this.initialChecked = initialChecked;
        this.labelMode = labelMode;
        // The default of 0 means dark mode counts as off when the setting is missing.
        this.isDarkMode = AppPreferences.getSettingValue(context, 0, "dm") == 1;
    }

    @NonNull
    @Override
    public SwitchItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // TYPE_SWITCH rows get the layout with an icon, and every other type gets the plain switch
        // layout.
        return new SwitchItemViewHolder(inflater.inflate(itemType == SwitchItem.TYPE_SWITCH ? ResourceIdsMain.switchItemWithIcon : ResourceIdsMain.switchItem, parent, false));
    }

    public void bindItem(@NonNull SwitchItemViewHolder holder, int position) {
        // The bound position is used to index items, so it must match the list this adapter
        // holds.
        int index = position;

        SwitchItem item = items.get(index);

        int itemId = item.getId();

        // With labelMode 1 and a transliteration, the title is that text; in displayMode 2 the
        // word is appended in parentheses inside a font tag coloured by the theme colour, and
        // toSpanned turns the markup into styled text. Otherwise the presentation translation for
        // the item id is shown.
        holder.getTitle().setText(labelMode == 1 && item.getTransliteration() != null ? AppUtils.toSpanned(item.getTransliteration() + (displayMode == 2 ? "<font color=" + AppUtils.getThemeColorHex(context, 1) + ">   (" + item.getWord() + ") </font>" : "")) : AppUtils.getPresentationTranslation(context, displayMode, itemId));
        holder.getSubtitle().setText(AppUtils.getTranslation(context, displayMode, itemId));
        // The translation is still set above, but the subtitle is hidden whenever
        // isSimilarLanguage holds.
        holder.getSubtitle().setVisibility(AppUtils.isSimilarLanguage(context) ? View.GONE : View.VISIBLE);

        if (itemType == SwitchItem.TYPE_SWITCH) {
            // INVISIBLE keeps the icon's space in dark mode so the row layout does not shift.
            holder.getIcon().setVisibility(isDarkMode ? View.INVISIBLE : View.VISIBLE);
            holder.getIcon().setBackground(ContextCompat.getDrawable(context, ResourceIds.circle_yellow_background));
        } else {
            // Resets the switch to initialChecked on every bind, so a rebound row loses any
            // earlier toggle.
            holder.getSwitch().setChecked(initialChecked);
        }

        if (!isDarkMode) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemClicked = true;
                    // findViewById returns null when the inflated layout lacks the switch id, so
                    // toggling is guarded.
                    if (holder.getSwitch() != null) {
                        holder.getSwitch().toggle();
                    }

                    if (getListener() != null) {
                        // The absolute position is read at tap time, so it reflects any moves
                        // since binding.
                        getListener().onItemClick(holder, item, holder.getAbsoluteAdapterPosition());
                    }
                }
            });
        }
    }

    @Override
    public void onBindViewHolder(@NonNull SwitchItemViewHolder holder, int position) {
        bindItem(holder, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    public void setListener(OnSwitchItemClickListener listener) {
        this.listener = listener;
    }

    private OnSwitchItemClickListener getListener() {
        return this.listener;
    }

    public static class SwitchItemViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout container;
        private TextViewCustom titleText;
        private TextViewCustom subtitleText;
        private final ImageView iconView;
        private final SwitchCompat toggleSwitch;
        private View divider;

        public SwitchItemViewHolder(View view) {
            super(view);

            this.container = view.findViewById(ViewIds.container);
            this.titleText = view.findViewById(ViewIds.titleText);
            this.subtitleText = view.findViewById(ViewIds.subtitleText);
            this.iconView = view.findViewById(ViewIds.iconView);
            this.toggleSwitch = view.findViewById(ViewIds.toggleSwitch);
            this.divider = view.findViewById(ViewIds.divider);
        }

        public ImageView getIcon() {
            return iconView;
        }

        public SwitchCompat getSwitch() {
            return toggleSwitch;
        }

        public TextViewCustom getTitle() {
            return titleText;
        }

        public TextViewCustom getSubtitle() {
            return subtitleText;
        }
    }
}
