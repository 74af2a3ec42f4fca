/*
 * Shows each marker's letter in a custom text view and reports touches on a row to an optional
 * listener, along with that row's adapter position. The listener is stored on the adapter and read
 * by each holder's touch callback only when a touch arrives, so setListener can be called before
 * or after holders exist.
 */
package app.adapters3;

import achievements.AlphaTouchListener;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.model.quiz.Marker;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.norvotix.widgets.textview.TextViewCustom;

import java.util.ArrayList;

public class ClickableTextAdapter extends RecyclerView.Adapter<ClickableTextAdapter.ItemViewHolder> {

    /**
     * Markers to show; only each marker's letter is displayed.
     */
    private ArrayList<Marker> items;
    /**
     * This is a single field shared by all holders and reassigned each time a holder is created,
     * so bindItem looks up the view of the holder being bound instead of using this field.
     */
    private TextViewCustom textView;
    /**
     * May stay null, in which case touches are reported to no one.
     */
    private OnItemClickListener listener;
    private final LayoutInflater inflater;

    public ClickableTextAdapter(Context context, ArrayList<Marker> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @NonNull
    @Override
    public ClickableTextAdapter.ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(ResourceIdsMain.resLowerU, parent, false);
        return new ClickableTextAdapter.ItemViewHolder(view);
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    private void bindItem(ClickableTextAdapter.ItemViewHolder holder, int pos) {
        // String.valueOf turns the letter into its text form, whatever its type.
        String text = String.valueOf(items.get(pos).getLetter());
        TextViewCustom textView = holder.itemView.findViewById(ViewIds.q9);
        textView.setText(text);
        // The position is kept as the view's tag, so code holding only the view can tell which
        // marker it shows.
        textView.setTag(pos);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ClickableTextAdapter.ItemViewHolder holder, int pos) {
        bindItem(holder, pos);
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Not static, so each holder can reach the adapter's listener and the shared text view field.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {

        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            textView = itemView.findViewById(ViewIds.q9);
            AlphaTouchListener alphaTouchListener = new AlphaTouchListener(itemView, true);
            alphaTouchListener.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View v) {
                    // The position is read when the touch arrives, not when the holder was built;
                    // it is RecyclerView.NO_POSITION if the holder is no longer bound.
                    if (listener != null)
                        listener.onItemClick(v, ItemViewHolder.this.getBindingAdapterPosition());
                    // Returning false reports the touch to AlphaTouchListener as not consumed.
                    return false;
                }
            });
        }
    }
}
