/*
 * Minimal RecyclerView holder that keeps its row view in rootView, the same view RecyclerView
 * stores as itemView.
 */
package app.holders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class BasicViewHolder extends RecyclerView.ViewHolder {

    public View rootView;

    public BasicViewHolder(View rootView) {
        super(rootView);
        this.rootView = rootView;
    }
}
