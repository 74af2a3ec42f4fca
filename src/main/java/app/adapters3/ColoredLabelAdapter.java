/*
 * Feeds a list widget with one text row per word item and colours each row by the item's view
 * type. The adapter position also serves as the item id, and getView inflates every row anew.
 */
package app.adapters3;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.resources.ColorRes;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import model2.WordItem;

import java.util.ArrayList;

public class ColoredLabelAdapter extends BaseAdapter {
    private final Context context;
    private final LayoutInflater inflater;
    private final ArrayList<WordItem> items;

    public ColoredLabelAdapter(Context context, ArrayList<WordItem> items){
        this.context = context;
        this.items = items;
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes when items before it are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // A new row is inflated on every call; the view passed in for reuse is not used.
        View currentView = inflater.inflate(ResourceIdsMain.resI, viewGroup, false);
        TextView textView = currentView.findViewById(ViewIds.Mo);

        textView.setText(items.get(position).getWord());

        // View type 0 picks colour s0, and any other value, such as 1 or -1, picks z0.
        if (items.get(position).getViewType() == 0)
            textView.setTextColor(ContextCompat.getColor(context, ColorRes.s0));
        else
            textView.setTextColor(ContextCompat.getColor(context, ColorRes.z0));

        return currentView;
    }
}
