/*
 * Lists CourseColor entries in the course row layout that CourseLanguageAdapter's holder already
 * maps. Each bind sets the title, colours the bars from the theme matched by course id, sets flag
 * and course images looked up by name, and hides the checkbox. The callback handed to
 * AlphaTouchListener calls selectCourse and replaceCourses on a new CourseRepository with the
 * item's id, runs the unused-reminder check, then asks MainActivity to refresh its courses.
 */
package app.courses.ui2;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import achievements.AlphaTouchListener;
import achievements.ColorThemes;
import app.endgame.InAppNotifier;
import app.language.ui.CourseLanguageAdapter;
import app.progress.CourseRepository;
import app.resources.ResourceIdsMain;
import com.norvotix.activities.MainActivity;
import com.norvotix.utils.AppUtils;
import events2.CourseColor;

import java.util.ArrayList;

/**
 * Courses the user has not added yet; a tap adds the course, makes it the current one and goes
 * back to the course list.
 */
public class CoursesListAdapter extends RecyclerView.Adapter<CourseLanguageAdapter.ItemHolder> {
    public final Activity activity;
    public final ArrayList items;
    /**
     * A single ColorThemes instance, reused by every bind instead of being built per row.
     */
    public final ColorThemes colorThemes = new ColorThemes();

    public CoursesListAdapter(Activity activity, ArrayList items) {
        this.activity = activity;
        this.items = items;
    }

    @NonNull
    @Override
    public CourseLanguageAdapter.ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new CourseLanguageAdapter.ItemHolder(LayoutInflater.from(activity).inflate(ResourceIdsMain.v_holder_course, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull CourseLanguageAdapter.ItemHolder holder, int position) {
        // Items must be CourseColor, or this cast throws.
        CourseColor item = (CourseColor) items.get(position);
        ColorThemes.ColorTheme theme = colorThemes.findThemeByLanguage(item.getId());

        holder.title.setText(item.getTitle());
        holder.checkBox.setVisibility(View.GONE);
        // The bars are recoloured only when a theme is found; otherwise they keep their current
        // backgrounds.
        if (theme != null) {
            // Color.parseColor reads forms such as "#RRGGBB" or "#AARRGGBB"; a string it can't
            // parse throws IllegalArgumentException.
            holder.leftBar.setBackgroundColor(Color.parseColor(theme.getPrimaryColor()));
            holder.centerBar.setBackgroundColor(Color.parseColor(theme.getSecondaryColor()));
            holder.rightBar.setBackgroundColor(Color.parseColor(theme.getPrimaryColor()));
        }
        // The drawable names are "flag_" and "course_" followed by the item's id.
        holder.flagImage.setImageResource(AppUtils.getDrawableIdOrDefault(activity, "flag_" + item.getId()));
        holder.courseImage.setImageResource(AppUtils.getDrawableIdOrDefault(activity, "course_" + item.getId()));

        // The lambda captures this bind's item, so it acts on the course that was shown when the
        // row was bound.
        new AlphaTouchListener(holder.itemView, true).setTouchListener(v -> {
            CourseRepository repository = new CourseRepository(activity);
            // The repository changes happen before refreshCoursesAfterChange, so the refresh reads
            // the new course state.
            repository.selectCourse(item.getId());
            repository.replaceCourses(item.getId());
            new InAppNotifier().checkUnusedReminder(activity);
            ((MainActivity) activity).refreshCoursesAfterChange();
            return false;
        });
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }
}
