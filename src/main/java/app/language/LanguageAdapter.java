/*
 * Builds the RecyclerView rows of a language picker. Each row shows a course name, a flag and a
 * course image looked up by drawable name from the language id, plus two colour bars taken from a
 * theme matched to that language. The list comes from AppUtils.getFilteredLanguages: the
 * constructor passes whether the native language is missing, and reload passes false and rebinds
 * all rows. Pressing a row grows it slightly; when that animation ends, the row shrinks back and
 * the language id goes to the click listener.
 */
package app.language;

import achievements.AlphaTouchListener;
import achievements.ColorThemes;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import app.onboarding2.ScrollableListFragment;
import app.resources.LayoutResourceIds;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.textview.TextViewCustom;
import events2.CourseColor;

import java.util.ArrayList;

public class LanguageAdapter extends RecyclerView.Adapter {
    public final Context context;
    public final ScrollableListFragment.ItemClickListener listener;
    public final ColorThemes colorProvider;
    public final LayoutInflater inflater;
    /**
     * Raw list whose elements onBindViewHolder casts to CourseColor; reload replaces it as a
     * whole.
     */
    public ArrayList items;

    public LanguageAdapter(Context context, ScrollableListFragment.ItemClickListener itemClickListener) {
        this.context = context;
        this.colorProvider = new ColorThemes();
        this.inflater = LayoutInflater.from(context);
        this.items = AppUtils.getFilteredLanguages(context, AppPreferences.isNativeLanguageMissing(context));
        this.listener = itemClickListener;
    }

    /**
     * Always passes false as the filter flag, unlike the constructor, so the reloaded list can
     * differ from the first one; notifyDataSetChanged rebinds every visible row.
     */
    public void reload() {
        this.items = AppUtils.getFilteredLanguages(this.context, false);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CourseColor course = (CourseColor) this.items.get(position);
        RowHolder row = (RowHolder) holder;
        // A fresh touch listener is attached on every bind, so a recycled row's press reports the
        // course now bound at its position.
        new AlphaTouchListener(row.itemView, true).setTouchListener(view -> onItemPressed(row, course, view));
        ColorThemes.ColorTheme colorTheme = this.colorProvider.findThemeByLanguage(course.getLanguageId());
        row.label.setText(course.getName());
        // When no theme matches the language id, the bar colours are left as they were.
        if (colorTheme != null) {
            // Color.parseColor throws IllegalArgumentException if the theme string is not a valid
            // colour.
            row.primaryBar.setBackgroundColor(Color.parseColor(colorTheme.getPrimaryColor()));
            row.secondaryBar.setBackgroundColor(Color.parseColor(colorTheme.getSecondaryColor()));
        }
        // Resource names are built from the language id; for example, an id of es asks for flag_es
        // here and course_es on the next line.
        row.flagImage.setImageResource(AppUtils.getDrawableIdOrDefault(this.context, "flag_" + course.getLanguageId()));
        row.courseImage.setImageResource(AppUtils.getDrawableIdOrDefault(this.context, "course_" + course.getLanguageId()));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // attachToRoot is false so the RecyclerView adds the row itself, while the parent still
        // supplies layout params.
        return new RowHolder(this.inflater.inflate(ResourceIdsMain.languageRowLayout, viewGroup, false));
    }

    /**
     * Selection is reported only after the grow animation finishes through withEndAction, one
     * integer-resource duration after the touch.
     */
    public final boolean onItemPressed(RowHolder holder, CourseColor item, View view) {
        holder.itemView.animate().scaleX(1.05f).scaleY(1.05f).setDuration(this.context.getResources().getInteger(LayoutResourceIds.seventhLayoutId)).withEndAction(() -> {
            onItemReleased(holder, item);
        }).start();
        return false;
    }

    public final void onItemReleased(RowHolder holder, CourseColor item) {
        // The shrink animation starts and the listener is notified right away without waiting for
        // it to finish.
        holder.itemView.animate().scaleX(1.0f).scaleY(1.0f).setDuration(this.context.getResources().getInteger(LayoutResourceIds.seventhLayoutId));
        // With a null listener, rows only animate and nothing is selected.
        if (this.listener != null) {
            this.listener.onItemSelected(item.getLanguageId());
        }
    }

    /**
     * Looks up the row's subviews once per inflated view so that binding does not search the view
     * tree again.
     */
    public static class RowHolder extends RecyclerView.ViewHolder {
        public TextViewCustom label;
        public ImageView flagImage;
        public ImageView courseImage;
        public ImageView primaryBar;
        public ImageView secondaryBar;

        public RowHolder(View view) {
            super(view);
            this.label = view.findViewById(ViewIds.languageNameText);
            this.flagImage = view.findViewById(ViewIds.flagImage);
            this.courseImage = view.findViewById(ViewIds.courseImage);
            this.primaryBar = view.findViewById(ViewIds.primaryColorBar);
            this.secondaryBar = view.findViewById(ViewIds.secondaryColorBar);
        }
    }
}
