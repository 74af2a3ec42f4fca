/*
 * Holds one expandable-list row's views, each found by id once in the constructor so that binds
 * reuse them; a field is null if the inflated layout lacks that id.
 */
package expandlist;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.ViewIds;

public class ExpandItemHolder extends RecyclerView.ViewHolder {

    public ConstraintLayout colorBar;
    public ConstraintLayout itemLayout;

    public TextView titleView;

    /**
     * Its layout params must be ConstraintLayout params, since the adapter animates its height
     * through them.
     */
    public View indicator;

    public ImageView tailMarker;
    public ExpandItemHolder(View itemView) {
        super(itemView);


        itemLayout = itemView.findViewById(ViewIds.itemLayout);
        colorBar = itemView.findViewById(ViewIds.colorBar);

        indicator = itemView.findViewById(ViewIds.indicator);

        titleView = itemView.findViewById(ViewIds.titleText);

        tailMarker = itemView.findViewById(ViewIds.tailMarker);


    }
}
