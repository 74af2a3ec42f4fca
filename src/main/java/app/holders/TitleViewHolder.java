/*
 * Holder for a section heading, finding its single TextViewCustom by ViewIds.sectionTitle once in
 * the constructor; it is null if the layout lacks that id.
 */
package app.holders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.widgets.textview.TextViewCustom;

import app.resources.ViewIds;

public class TitleViewHolder extends RecyclerView.ViewHolder {

    public TextViewCustom titleText;

    public TitleViewHolder(View itemView) {
        super(itemView);

        titleText = itemView.findViewById(ViewIds.sectionTitle);
    }
}
