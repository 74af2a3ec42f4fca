/*
 * Binds a list of letter strings to chip views and sends taps through two hooks supplied by the
 * caller. The StateProvider decides whether a tap counts and whether the key flashes as wrong,
 * then the ItemClickListener receives the tap. Case, letters and the enabled flag live in fields
 * that every bind reads, so each setter calls notifyDataSetChanged to redraw the visible keys.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.ResourceIds;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.textview.TextViewCustom;

import java.util.ArrayList;

/**
 * The letter keys of the write exercises, each itemSize wide, in upper case when the case mode is
 * 1. A tap asks the state provider for the letter's state (1 input off, 2 the letter that comes
 * next, 3 any other) and flashes a wrong key before the click listener is called. After reset()
 * the keys are shown disabled and take no taps.
 */
public class LettersAdapter extends RecyclerView.Adapter<LettersAdapter.LetterHolder> {
    public final Context context;
    public final LayoutInflater inflater;
    public final RelativeLayout container;
    public final int itemSize;
    public ArrayList<String> letters;
    public int caseMode;
    public boolean enabled = true;
    public StateProvider stateProvider;
    public ItemClickListener itemClickListener;

    public LettersAdapter(Context context, ArrayList<String> letters, RelativeLayout container, int itemSize) {
        // Passes case mode 0, so the letters show in lower case.
        this(context, letters, container, itemSize, 0);
    }

    public LettersAdapter(Context context, ArrayList<String> letters, RelativeLayout container, int itemSize, int caseMode) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        // A null list becomes an empty one, so getItemCount works before any letters are set.
        this.letters = letters != null ? letters : new ArrayList<>();
        this.container = container;
        this.itemSize = itemSize;
        this.caseMode = caseMode;
    }

    public void setStateProvider(StateProvider stateProvider) { this.stateProvider = stateProvider; }

    public void setItemClickListener(ItemClickListener itemClickListener) { this.itemClickListener = itemClickListener; }

    public void setCaseMode(int caseMode) {
        this.caseMode = caseMode;
        notifyDataSetChanged();
    }

    public void setLetters(ArrayList<String> letters) {
        this.letters = letters;
        notifyDataSetChanged();
    }

    /**
     * Sets the case first, so the single redraw done by setLetters already uses it.
     */
    public void setLettersAt(ArrayList<String> letters, int caseMode) {
        this.caseMode = caseMode;
        setLetters(letters);
    }

    /**
     * Only clears enabled; nothing in this class sets it back to true.
     */
    public void reset() {
        enabled = false;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() { return letters.size(); }

    @Override
    public LetterHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new LetterHolder(inflater.inflate(ResourceIdsMain.letterItem, parent, false));
    }

    @Override
    public void onBindViewHolder(LetterHolder holder, int position) {
        String letter = letters.get(position);
        // Any case mode other than 1 gives lower case: "a" shows as "A" in mode 1 and as "a" in
        // mode 0 or 2.
        holder.text.setText(caseMode == 1 ? letter.toUpperCase() : letter.toLowerCase());
        // With an itemSize of 0 or less the inflated layout size is kept; otherwise the key is
        // made itemSize pixels square.
        if (itemSize > 0) {
            ViewGroup.LayoutParams params = holder.layout.getLayoutParams();
            params.width = itemSize;
            params.height = itemSize;
            holder.layout.setLayoutParams(params);
        }
        holder.layout.setBackground(ContextCompat.getDrawable(context, enabled ? ResourceIds.chipEnabled : ResourceIds.chipDisabled));
        // Clickability is set on every bind, so a recycled key takes the current enabled state
        // rather than the one from an earlier bind.
        holder.layout.setClickable(enabled);
    }

    public class LetterHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final LinearLayout layout;
        public final TextViewCustom text;

        public LetterHolder(View itemView) {
            super(itemView);
            layout = itemView.findViewById(ViewIds.letterLayout);
            text = itemView.findViewById(ViewIds.letterText);
            // Each holder gets one click listener when it is created; the position is looked up at
            // tap time because the holder can be rebound to another item.
            layout.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getBindingAdapterPosition();
            // A negative position means the holder is no longer bound to an item, so the tap is
            // ignored.
            if (!enabled || position < 0) return;
            // Without a provider every tap is treated as state 2: it is accepted and nothing
            // flashes.
            int state = stateProvider != null ? stateProvider.getState(position) : 2;
            if (state == 1) return;
            // State 3 still reaches the click listener once the 500 ms flash has started; only
            // state 1 stops the tap.
            if (state == 3) AppUtils.animateBackground(context, layout, ResourceIds.wrongAnswerStart, ResourceIds.wrongAnswerEnd, 500);
            if (itemClickListener != null) itemClickListener.onItemClick(v, position);
        }
    }

    public interface StateProvider {
        int getState(int position);
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
