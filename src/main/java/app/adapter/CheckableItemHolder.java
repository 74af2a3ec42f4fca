/*
 * Looks up its child views once, when the holder is created, so binding can set them directly. It
 * also keeps the view type it was created for.
 */
package app.adapter;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.resources.ViewIds;

/** Lesson toggle row: icon, title, subtitle, caption and a check box showing completion. */
public class CheckableItemHolder extends RecyclerView.ViewHolder {
    public final int viewType;
    public final ImageView icon;
    public final TextView title, subtitle, caption;
    public final CompoundButton checkBox;

    public CheckableItemHolder(View view, int viewType) {
        super(view);
        // Kept on the holder because RecyclerView creates a holder for one view type and reuses it
        // only for items of that type.
        this.viewType = viewType;
        icon = view.findViewById(ViewIds.toggleIcon);
        title = view.findViewById(ViewIds.toggleTitle);
        subtitle = view.findViewById(ViewIds.toggleSubtitle);
        caption = view.findViewById(ViewIds.toggleCaption);
        checkBox = view.findViewById(ViewIds.toggleCheckBox);
    }
}
