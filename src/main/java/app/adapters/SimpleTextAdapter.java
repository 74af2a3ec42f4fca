/*
 * Lists the text of each ListItem in a plain text row and adds one extra row with empty text after
 * the last item. Every position is its own view type, so holders are only recycled for the same
 * position.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import java.util.ArrayList;

import model2.ListItem;

public class SimpleTextAdapter extends RecyclerView.Adapter {
    public final LayoutInflater inflater;
    public final ArrayList items;

    public SimpleTextAdapter(Context context, ArrayList datasource) {
        this.items = datasource;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public TextViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TextViewHolder(inflater.inflate(ResourceIdsMain.textItem, parent, false));
    }

    @Override
    public int getItemCount() {
        // The extra count reserves one row past the data, which bindText fills with empty text;
        // for 3 items the rows are 0 to 3, and row 3 is blank.
        return items.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        bindText((TextViewHolder) holder, pos);
    }

    public void bindText(TextViewHolder holder, int pos) {
        // Positions below items.size() read from the list; the one position equal to items.size()
        // is the blank trailing row.
        if (pos < items.size()) {
            TextViewHolder.getTextView(holder).setText(((ListItem) items.get(pos)).getText());
        } else {
            TextViewHolder.getTextView(holder).setText("");
        }
    }

    public static class TextViewHolder extends RecyclerView.ViewHolder {
        public final TextView textView;

        public TextViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(ViewIds.listItemText);
        }

        public static TextView getTextView(TextViewHolder holder) {
            return holder.textView;
        }
    }
}
