/*
 * Shows the available course languages as a checkable list and keeps the chosen course ids in
 * selectedIds, which starts from what CourseRepository has stored. A touch on a row goes through
 * onItemClicked, which raises userTapped and toggles the checkbox. The checkbox listener then
 * calls onItemChecked, which only acts while that flag is up, so checks set in code during binding
 * are ignored. Checking a row replaces the whole selection and reports the new count to the
 * listener. persistSelection writes the selection back to the repository.
 */
package app.language.ui;

import achievements.AlphaTouchListener;
import achievements.ColorThemes;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.endgame.InAppNotifier;
import app.progress.CourseRepository;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.textview.TextViewCustom;

import events2.CourseColor;

import java.util.ArrayList;
import java.util.HashSet;

import onboarding.CourseSelectFragment;

/** RecyclerView adapter for the course language picker list. */
public class CourseLanguageAdapter extends RecyclerView.Adapter {

    public final Context context;
    public final LayoutInflater inflater;
    /**
     * Rows to show, each cast to CourseColor when bound; reloadItems replaces the whole list.
     */
    public ArrayList items;
    /**
     * Chosen course ids; may be null when nothing was stored, which binding treats as nothing
     * checked.
     */
    public ArrayList selectedIds;
    public final ColorThemes colorThemes;
    /**
     * Set just before a tap toggles a checkbox and cleared once onItemChecked has handled it, so
     * user toggles can be told apart from setChecked calls made while binding.
     */
    public boolean userTapped = false;
    /**
     * Records that the user changed the selection at least once; persistSelection uses it to
     * decide whether to keep that choice.
     */
    public boolean selectionChanged = false;
    public CourseSelectFragment.CourseCountListener listener;

    public CourseLanguageAdapter(Context context, CourseSelectFragment.CourseCountListener listener) {
        this.context = context;
        this.colorThemes = new ColorThemes();
        CourseRepository repo = new CourseRepository(context);
        selectedIds = repo.loadCourseIds();
        inflater = LayoutInflater.from(context);
        items = AppUtils.getAvailableLanguages(context);
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemHolder(inflater.inflate(ResourceIdsMain.v_holder_course, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ItemHolder holder = (ItemHolder) viewHolder;

        // A new touch listener is attached on every bind, so a recycled holder toggles its own
        // checkbox.
        new AlphaTouchListener(holder.itemView, true).setTouchListener(v -> onItemClicked(holder, v));

        CourseColor item = (CourseColor) items.get(position);
        ColorThemes.ColorTheme theme = colorThemes.findThemeByLanguage(item.getId());

        holder.title.setText(item.getTitle());

        // Without a theme for this language the three bars are left as they are.
        if (theme != null) {
            holder.leftBar.setBackgroundColor(Color.parseColor(theme.getPrimaryColor()));
            holder.centerBar.setBackgroundColor(Color.parseColor(theme.getSecondaryColor()));
            holder.rightBar.setBackgroundColor(Color.parseColor(theme.getPrimaryColor()));
        }

        // Drawable names are built from the course id, for example id 7 gives "flag_7" and
        // "course_7".
        holder.flagImage.setImageResource(AppUtils.getDrawableIdOrDefault(context, "flag_" + item.getId()));
        holder.courseImage.setImageResource(AppUtils.getDrawableIdOrDefault(context, "course_" + item.getId()));

        // The listener is replaced before setChecked below, so a recycled holder reports changes
        // for this item and not the one it showed before. That setChecked call still fires the
        // listener, but userTapped is false at that point, so nothing changes.
        holder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) ->
            onItemChecked(item, buttonView, isChecked));

        holder.checkBox.setChecked(selectedIds != null && selectedIds.contains(item.getId()));
    }

    /**
     * Marks the next checkbox change as user-driven, then toggles the box, which invokes
     * onItemChecked through the checkbox listener.
     */
    public final boolean onItemClicked(ItemHolder holder, View v) {
        userTapped = true;
        holder.checkBox.toggle();
        return false;
    }

    public final void onItemChecked(CourseColor item, CompoundButton compoundButton, boolean isChecked) {
        if (userTapped) {
            selectionChanged = true;
            if (selectedIds == null) {
                selectedIds = new ArrayList<>();
            }
            // Checking clears the list first, so selecting course 3 while 5 is chosen leaves [3].
            // Unchecking removes every copy of the id, which can leave the list empty and report a
            // count of 0.
            if (isChecked) {
                selectedIds.clear();
                selectedIds.add(item.getId());
            } else {
                selectedIds.removeIf(itemId -> itemId.equals(item.getId()));
            }
            // Rebinds every row so a row whose id was just dropped shows unchecked.
            notifyDataSetChanged();
            if (listener != null) {
                listener.onCountChanged(selectedIds.size());
            }
            userTapped = false;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Refetches the language list and redraws it; selectedIds is left unchanged.
     */
    public void reloadItems() {
        items = AppUtils.getAvailableLanguages(context);
        notifyDataSetChanged();
    }

    public void persistSelection() {
        // When that flag is on and the user never changed anything, the stored selection is
        // discarded and only the default course is saved.
        if (AppUtils.isFlagEnabled(context) && !selectionChanged) {
            selectedIds = new ArrayList<>();
            selectedIds.add(AppUtils.getDefaultCourse(context));
        }

        // A null or empty selection writes nothing, leaving the stored courses as they were.
        if (selectedIds != null && selectedIds.size() > 0) {
            CourseRepository repo = new CourseRepository(context);
            repo.clearCourses();
            // The set drops duplicate ids, so each course is selected once after clearCourses.
            HashSet<Integer> persistedIds = new HashSet<>(selectedIds);
            for (Integer id : new ArrayList<>(persistedIds)) {
                repo.selectCourse(id);
            }
            new InAppNotifier().checkUnusedReminder(context);
            // The first id in the list is passed to replaceCourses; after a user tap that is the
            // single chosen course.
            repo.replaceCourses((Integer) selectedIds.get(0));
        }
    }

    /** ViewHolder for a single course item. */
    public static class ItemHolder extends RecyclerView.ViewHolder {
        public CheckBox checkBox;
        public TextViewCustom title;
        public ImageView flagImage;
        public ImageView courseImage;
        public ImageView leftBar;
        public ImageView centerBar;
        public RelativeLayout rightBar;

        public ItemHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(ViewIds.course_name);
            checkBox = itemView.findViewById(ViewIds.course_checkbox);
            flagImage = itemView.findViewById(ViewIds.course_flag);
            courseImage = itemView.findViewById(ViewIds.course_image);
            leftBar = itemView.findViewById(ViewIds.group_bar_left);
            centerBar = itemView.findViewById(ViewIds.group_bar);
            rightBar = itemView.findViewById(ViewIds.group_bar_right);
        }
    }
}
