/*
 * Holder for a row with an icon and a text label, both looked up once by ViewIds in the
 * constructor; either is null if the layout lacks that id.
 */
package app.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.resources.ViewIds;

public class IconTextViewHolder extends RecyclerView.ViewHolder {

    public ImageView iconView;
    public TextView labelText;

    public IconTextViewHolder(View itemView) {
        super(itemView);
        iconView = itemView.findViewById(ViewIds.iconImage);
        labelText = itemView.findViewById(ViewIds.labelText);
    }
}
