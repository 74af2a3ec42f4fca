package adapters;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.model3.GameItem;
import com.norvotix.utils.AppUtils;

import java.util.ArrayList;

/**
 * The pages of the vocabulary game: one card per word or phrase with the course text, its
 * translation and the options row tagged with the progress id.
 */
public class VocabularyPagerAdapter extends RecyclerView.Adapter<VocabularyPagerAdapter.PageHolder> {
    public final FragmentActivity activity;
    public final ArrayList<GameItem> items;
    public final boolean shuffled, handsFree;

    public VocabularyPagerAdapter(FragmentActivity activity, ArrayList<GameItem> items, boolean shuffled, boolean handsFree) {
        this.activity = activity;
        this.items = items;
        this.shuffled = shuffled;
        this.handsFree = handsFree;
    }

    public boolean containsPosition(int position) {
        return position >= 0 && position < items.size();
    }

    public void removeItem(GameItem item) {
        int index = items.indexOf(item);
        if (index < 0) return;
        items.remove(index);
        notifyItemRemoved(index);
    }

    @NonNull
    @Override
    public PageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LinearLayout page = new LinearLayout(parent.getContext());
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER);
        page.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return new PageHolder(page);
    }

    @Override
    public void onBindViewHolder(@NonNull PageHolder holder, int position) {
        GameItem item = items.get(position);
        int type = item.getAppId() == 3 ? 3 : 2;
        holder.word.setText(AppUtils.getPresentationTranslation(activity, type, item.getProgressId()));
        holder.translation.setText(AppUtils.getTranslation(activity, type, item.getProgressId()));
        holder.options.setTag("options_view_" + item.getProgressId());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class PageHolder extends RecyclerView.ViewHolder {
        public final TextView word, translation;
        public final LinearLayout options;

        public PageHolder(LinearLayout page) {
            super(page);
            word = new TextView(page.getContext());
            word.setTextSize(28);
            translation = new TextView(page.getContext());
            translation.setTextSize(18);
            options = new LinearLayout(page.getContext());
            options.addView(translation);
            page.addView(word);
            page.addView(options);
        }
    }
}
