/*
 * Lists IndexedLabel entries as HTML words, recolouring fixed colours to the current theme, and
 * may draw a stress or unstress mark above part of the word. For each row, the label's index loads
 * a WordCard through LearningItemTask. When the card's start is not -1, addStressMark measures the
 * card text with the view's Paint and places an image over the marked span. A divider follows
 * every row except the last.
 */
package app.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.learning.LearningItemTask;
import app.resources.ResourceIds;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.textview.TextViewCustom;

import java.util.ArrayList;

import model2.IndexedLabel;
import model2.WordCard;

public class WordListAdapter extends RecyclerView.Adapter {
    public final Context context;
    public final LayoutInflater inflater;
    public final ArrayList items;

    public WordListAdapter(Context context, ArrayList datasource) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = datasource;
    }

    @Override
    public WordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(ResourceIdsMain.wordItem, parent, false);
        return new WordViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        bindWord((WordViewHolder) holder, pos);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void bindWord(WordViewHolder holder, int pos) {
        // The row is read at the holder's binding adapter position rather than pos, and the card
        // is loaded again on every bind; a null card skips the mark.
        WordCard card = (new LearningItemTask()).loadWordItem(context, ((IndexedLabel) items.get(holder.getBindingAdapterPosition())).getIndex());
        TextViewCustom textView = holder.itemView.findViewById(ViewIds.wordText);
        String value = ((IndexedLabel) items.get(holder.getBindingAdapterPosition())).getLabel();
        String colorMain = AppUtils.getThemeColorHex(context, 1);
        String colorGrey = AppUtils.getThemeColorHex(context, 2);
        String colorTrans = AppUtils.getThemeColorHex(context, 3);

        // Only these three exact hex strings in the label are replaced, with theme colours 1, 2
        // and 3 from getThemeColorHex; the match is case-sensitive.
        value = value.replace("#00AFF0", colorMain);
        value = value.replace("#363636", colorGrey);
        value = value.replace("#868686", colorTrans);

        textView.setText(AppUtils.toSpanned(value));

        ((RelativeLayout) holder.itemView.findViewById(ViewIds.stressMarkContainer)).removeAllViews();
        if (card != null && card.getStart() != -1) {
            addStressMark(holder.itemView, card);
        }

        View divider = holder.itemView.findViewById(ViewIds.divider);
        // The divider is hidden on the last row; with 5 items, rows 0 to 3 show it and row 4 does
        // not.
        divider.setVisibility((holder.getBindingAdapterPosition() < items.size() - 1) ? View.VISIBLE : View.GONE);
    }

    public final void addStressMark(View view, WordCard card) {
        TextViewCustom text = view.findViewById(ViewIds.wordText);
        String mainText = card.getText();
        String type = card.getStressType();
        int start = card.getStart();
        // end is exclusive; for start 2 and length 3, the marked characters are at indexes 2, 3
        // and 4.
        int end = card.getStart() + card.getLength();

        float totalTextStart = 0;

        Rect bounds = new Rect();
        Paint textPaint = text.getPaint();
        // The width of the text before the marked span gives the starting x offset; with start 0
        // the offset stays 0.
        if (start > 0) {
            textPaint.getTextBounds(mainText, 0, start, bounds);
            totalTextStart += bounds.left + bounds.width();
        }

        bounds = new Rect();
        textPaint = text.getPaint();

        // Centre the mark above the stressed part of the text
        textPaint.getTextBounds(mainText, start, end, bounds);
        // Both operands are ints, so the per-character width is truncated before it becomes a
        // float (width 50 over 3 characters gives 16), and the length must be at least 1.
        float letterWidth = bounds.width() / (end - start);
        // Adding half of the span width minus one character width centres a one-character-wide
        // mark over the span; for width 48 over 3 characters, the offset grows by bounds.left +
        // 16.
        totalTextStart += bounds.left + (bounds.width() - letterWidth) / 2;

        RelativeLayout lineLayout = view.findViewById(ViewIds.stressMarkContainer);
        RelativeLayout.LayoutParams containerParams = (RelativeLayout.LayoutParams) lineLayout.getLayoutParams();

        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // top and ascent are both negative in FontMetrics; their absolute difference is how far
        // the font reaches above its ascent, and it is applied as a negative bottom margin on the
        // container.
        int bottomMargin = (int) Math.abs(metrics.top) - (int) Math.abs(metrics.ascent);
        containerParams.setMargins(0, 0, 0, -bottomMargin);
        lineLayout.setLayoutParams(containerParams);

        ImageView mark = new ImageView(context);
        mark.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The type "s" or "u", ignoring case, picks the image; any other type still adds the
        // ImageView, but without an image.
        if (type.equalsIgnoreCase("s")) {
            mark.setImageResource(ResourceIds.stressedMark);
        } else if (type.equalsIgnoreCase("u")) {
            mark.setImageResource(ResourceIds.unstressedMark);
        }
        // The mark is one character wide and three quarters as tall, both based on the truncated
        // letterWidth.
        lineLayout.addView(mark, (int) letterWidth, (int) (letterWidth * 0.75f));

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mark.getLayoutParams();
        // The left margin places the mark at the computed x offset, rounded to the nearest pixel.
        params.setMargins(Math.round(totalTextStart), 0, 0, 0);
        mark.setLayoutParams(params);
    }

    /**
     * The holder keeps no view references; bindWord looks its views up on each bind.
     */
    public class WordViewHolder extends RecyclerView.ViewHolder {
        public WordViewHolder(View itemView) {
            super(itemView);
        }
    }
}
