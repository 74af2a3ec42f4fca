/*
 * Holds the views of an expanded row: a header, three custom text views, a nested list, a footer
 * panel, an animation and two images. All are looked up by ViewIds in the constructor. Fields are
 * not final, and any of them is null when the inflated layout lacks that id.
 */
package app.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.norvotix.widgets.textview.TextViewCustom;

import app.resources.ViewIds;

public class ExpandedViewHolder extends RecyclerView.ViewHolder {

    public LottieAnimationView animationView;
    public RecyclerView itemList;
    public LinearLayout footerPanel;
    public TextViewCustom titleText, subtitleText, detailText;
    public View headerView;
    public ImageView iconView, badgeView;

    public ExpandedViewHolder(View itemView) {
        super(itemView);
        // Each lookup searches the whole itemView hierarchy once, so binding code can reuse the
        // results without searching again.
        headerView = itemView.findViewById(ViewIds.headerView);
        titleText = itemView.findViewById(ViewIds.expandedTitle);
        subtitleText = itemView.findViewById(ViewIds.expandedSubtitle);
        detailText = itemView.findViewById(ViewIds.detailText);
        itemList = itemView.findViewById(ViewIds.expandedList);
        footerPanel = itemView.findViewById(ViewIds.footerPanel);
        animationView = itemView.findViewById(ViewIds.animationView);
        iconView = itemView.findViewById(ViewIds.expandedIcon);
        badgeView = itemView.findViewById(ViewIds.badgeIcon);
    }
}
