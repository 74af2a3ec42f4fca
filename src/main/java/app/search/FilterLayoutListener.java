package app.search;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.resources.DimenRes;
import app.resources.ResourceIds;

import com.nex3z.flowlayout.FlowLayout;

import java.util.ArrayList;

/**
 * One-shot listener that, after the first layout, keeps a section's first two rows on show and
 * wires the toggle to show the rest.
 */
public class FilterLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final FlowLayout mainFlow;
    public final int offset;
    public final TextView toggleView;
    public final FlowLayout extraFlow;
    public final SearchFilterFragment fragment;

    public FilterLayoutListener(SearchFilterFragment fragment, FlowLayout mainFlow, int offset, TextView toggleView, FlowLayout extraFlow) {
        this.mainFlow = mainFlow;
        this.offset = offset;
        this.toggleView = toggleView;
        this.extraFlow = extraFlow;
        this.fragment = fragment;
    }

    @Override
    public void onGlobalLayout() {
        if (this.fragment.getActivity() == null || this.fragment.getActivity().isFinishing())
            return;

        int row = 1;
        float top = 0;

        ArrayList visible = new ArrayList();
        ArrayList hidden = new ArrayList();

        // Chips beyond the second row go behind the toggle
        for (int x = 0; x < mainFlow.getChildCount(); x++) {
            View child = mainFlow.getChildAt(x);

            // A chip starts a new row when its y exceeds the current row top by more than offset.
            // row starts at 1 and top at 0, so the first chip moves it to 2 only when its y is
            // above offset.
            if (child.getY() > top + offset) {
                top = child.getY();
                row++;
            }

            // Chips only get sorted here; they stay in mainFlow until the toggle moves them.
            if (row > 2) {
                hidden.add(child);
            } else {
                visible.add(child);
            }
        }

        if (!hidden.isEmpty()) {

            toggleView.setVisibility(View.VISIBLE);
            toggleView.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(this.fragment.getActivity(), ResourceIds.arrowExpand), null);

            toggleView.setCompoundDrawablePadding(this.fragment.getActivity().getResources().getDimensionPixelSize(DimenRes.filterRowSpacing));

            toggleView.setOnClickListener(new FilterToggleListener(this, toggleView, extraFlow, mainFlow, visible, hidden));
        }

        ViewTreeObserver observer = mainFlow.getViewTreeObserver();
        // Removed after the first pass so later layouts, including the toggle's own changes, do
        // not recount the rows.
        observer.removeOnGlobalLayoutListener(this);
    }

}
