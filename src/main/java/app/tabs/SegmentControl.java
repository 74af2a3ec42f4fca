/*
 * Builds the segments as equal-width TextViews in one centered row, highlights the selected one,
 * and reports taps through select to the listener, which is set after construction. highlight only
 * restyles, so the constructor's initial selection notifies no one.
 */
package app.tabs;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.resources.ColorRes;

/**
 * A row of text segments put into the given panel, one selected at a time. The last segments are
 * always the verbs (content type 2) and word groups (3) pages, so segment i reports the content
 * type i + 4 - count to the listener.
 */
public class SegmentControl {
    public final TextView[] segments;
    public TabSelectListener listener;

    public SegmentControl(Context context, ViewGroup panel, int selected, String... titles) {
        // Clears the panel first, so building a new control on the same panel replaces the old
        // row.
        panel.removeAllViews();
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER);
        panel.addView(row, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        segments = new TextView[titles.length];
        // 8 dp in pixels, e.g. 16 px at density 2.
        int pad = Math.round(8 * context.getResources().getDisplayMetrics().density);
        for (int i = 0; i < titles.length; i++) {
            final int index = i;
            TextView segment = new TextView(context);
            segment.setText(titles[i]);
            segment.setGravity(Gravity.CENTER);
            segment.setPadding(pad, pad, pad, pad);
            segment.setOnClickListener(v -> select(index));
            // Width 0 with weight 1 gives each segment an equal share of the row.
            row.addView(segment, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            segments[i] = segment;
        }
        highlight(selected);
    }

    public void setListener(TabSelectListener listener) {
        this.listener = listener;
    }

    public void select(int index) {
        highlight(index);
        // With two segments, index 0 reports 2 and index 1 reports 3.
        if (listener != null) listener.onSelected(index + 4 - segments.length);
    }

    private void highlight(int index) {
        for (int i = 0; i < segments.length; i++) {
            // The selected segment gets bold text and the active color; all others get normal text
            // and the inactive color.
            segments[i].setTypeface(null, i == index ? Typeface.BOLD : Typeface.NORMAL);
            segments[i].setTextColor(ContextCompat.getColor(segments[i].getContext(), i == index ? ColorRes.tabTextActive : ColorRes.tabTextInactive));
        }
    }

    public interface TabSelectListener {
        void onSelected(int index);
    }
}
