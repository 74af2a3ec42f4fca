/*
 * Handles taps on a section's show-more toggle, which FilterLayoutListener sets up once it has
 * split a FlowLayout's chips into those on the first two rows and those beyond them. Each tap
 * flips expanded. Expanding moves the hidden chips from the main flow into the extra flow and
 * shows that flow. Collapsing empties both flows, hides the extra flow and adds back only the
 * visible chips. The toggle text, the arrow drawable and the owning fragment's collapsed flag are
 * all reached through layoutListener.
 */
package app.search;

import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.resources.ResourceIds;
import app.resources.ResourceIds2;

import com.nex3z.flowlayout.FlowLayout;

import java.util.ArrayList;
import java.util.Iterator;

public class FilterToggleListener implements View.OnClickListener {

    final public TextView toggleView;
    final public FlowLayout extraFlow;
    final public FlowLayout mainFlow;
    final public ArrayList visibleItems;
    final public ArrayList hiddenItems;
    final public FilterLayoutListener layoutListener;
    public boolean expanded;

    public FilterToggleListener(FilterLayoutListener layoutListener, TextView toggleView, FlowLayout extraFlow, FlowLayout mainFlow, ArrayList visibleItems, ArrayList hiddenItems) {
        this.toggleView = toggleView;
        this.extraFlow = extraFlow;
        this.mainFlow = mainFlow;
        this.visibleItems = visibleItems;
        this.hiddenItems = hiddenItems;
        this.layoutListener = layoutListener;
        expanded = false;
    }

    @Override
    public void onClick(View v) {
        if (expanded) {
            expanded = false;
            toggleView.setText(layoutListener.fragment.getString(ResourceIds2.showMore));
            toggleView.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(layoutListener.fragment.getActivity(), ResourceIds.arrowExpand), null);

            // removeAllViewsInLayout removes the views without requesting a layout; the addView
            // calls that follow do request one.
            extraFlow.removeAllViewsInLayout();
            mainFlow.removeAllViewsInLayout();

            extraFlow.setVisibility(View.GONE);

            Iterator it = visibleItems.iterator();
            while (it.hasNext()) {
                View hiddenChip = (View) it.next();
                mainFlow.addView(hiddenChip);
            }

        } else {
            expanded = true;
            toggleView.setText(layoutListener.fragment.getString(ResourceIds2.showLess));
            toggleView.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(layoutListener.fragment.getActivity(), ResourceIds.arrowCollapse), null);

            // This is set whichever section's toggle was tapped, but createSection reads it only
            // for type 6. There it lifts the row limit and skips the toggle on the next rebuild.
            layoutListener.fragment.collapsed = true;

            extraFlow.setVisibility(View.VISIBLE);

            Iterator it = hiddenItems.iterator();
            while (it.hasNext()) {
                View hiddenChip = (View) it.next();
                mainFlow.removeView(hiddenChip);
                extraFlow.addView(hiddenChip);
            }
        }
    }

}
