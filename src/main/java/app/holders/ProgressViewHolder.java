/*
 * Holds the views of a progress row: a circular progress view, a ViewPager2, an image, an overlay
 * and two side panels. All are found once by ViewIds in the constructor and kept in final fields
 * with matching getters. Any of them is null when the inflated layout does not contain that id.
 */
package app.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.norvotix.widgets.circleProgress.CircleProgressView;

import app.resources.ViewIds;

public class ProgressViewHolder extends RecyclerView.ViewHolder {

    public final ViewPager2 pager;
    public final CircleProgressView progressView;
    public final ImageView imageView;
    public final View overlayView;
    public final LinearLayout leftPanel, rightPanel;

    public ProgressViewHolder(View itemView) {
        super(itemView);

        progressView = itemView.findViewById(ViewIds.circleProgress);
        pager = itemView.findViewById(ViewIds.pager);
        // leftPanel is looked up by the footerPanel id, the same id that CardViewHolder and
        // ExpandedViewHolder use for their footer panels.
        leftPanel = itemView.findViewById(ViewIds.footerPanel);
        imageView = itemView.findViewById(ViewIds.progressImage);
        rightPanel = itemView.findViewById(ViewIds.rightPanel);
        overlayView = itemView.findViewById(ViewIds.overlay);
    }

    public View getOverlayView() {
        return overlayView;
    }

    public CircleProgressView getProgressView() {
        return progressView;
    }

    public ViewPager2 getPager() {
        return pager;
    }

    public ImageView getImageView() {
        return imageView;
    }

    public LinearLayout getLeftPanel() {
        return leftPanel;
    }

    public LinearLayout getRightPanel() {
        return rightPanel;
    }
}
