/*
 * Builds each menu row in code as a vertical LinearLayout holding two TextViews, and reuses a
 * recycled row when the list passes one back. The first TextView gets the item's subtitle and the
 * second its title. Item ids come straight from ListItem.getId.
 */
package adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import game.model.ListItem;

import java.util.List;

/**
 * The rows of the in-game menu: each shows its label (the subtitle) above its value (the title);
 * a row of type 2 shows its value in bold. appId is the game kind the menu belongs to.
 */
public class OptionsAdapter extends BaseAdapter {
    public final Context context;
    public final int appId;
    public final List<ListItem> items;

    public OptionsAdapter(Context context, int appId, List<ListItem> items) {
        this.context = context;
        this.appId = appId;
        this.items = items;
    }

    @Override
    public int getCount() { return items.size(); }

    @Override
    public ListItem getItem(int position) { return items.get(position); }

    @Override
    public long getItemId(int position) { return items.get(position).getId(); }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only if it is a LinearLayout, since the code below reads its
        // first two children as TextViews.
        LinearLayout row = convertView instanceof LinearLayout ? (LinearLayout) convertView : null;
        if (row == null) {
            // 12 dp converted to pixels for the current screen, e.g. 24 pixels at a density of 2.
            int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, context.getResources().getDisplayMetrics());
            row = new LinearLayout(context);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(pad, pad, pad, pad);
            row.addView(new TextView(context));
            row.addView(new TextView(context));
        }
        ListItem item = items.get(position);
        TextView label = (TextView) row.getChildAt(0);
        TextView value = (TextView) row.getChildAt(1);
        label.setText(item.getSubtitle());
        // A row without a subtitle hides the label, so only the value takes space.
        label.setVisibility(item.getSubtitle() == null ? View.GONE : View.VISIBLE);
        value.setText(item.getTitle());
        // Set on every bind, so a reused bold row goes back to normal for other types.
        value.setTypeface(null, item.getType() == 2 ? Typeface.BOLD : Typeface.NORMAL);
        return row;
    }
}
