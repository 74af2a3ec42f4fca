/*
 * Finds each child view of a task row once in the constructor and keeps it in a final field, so
 * binding code reaches it without further lookups. The getters return those same fields.
 */
package app.adapter;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.resources.ViewIds;

import com.airbnb.lottie.LottieAnimationView;

/**
 * Row holder with an icon, title, subtitle, a check box, a badge and a loading animation.
 */
public class LottieItemHolder extends RecyclerView.ViewHolder {
    public final ImageView icon;
    public final TextView title, subtitle;
    public final CheckBox checkBox;
    public final View badge;
    public final LottieAnimationView animation;

    public LottieItemHolder(View itemView) {
        super(itemView);
        // Each view is looked up by id in the inflated row; if the row lacks an id, findViewById
        // returns null and that field holds null.
        icon = itemView.findViewById(ViewIds.taskIcon);
        title = itemView.findViewById(ViewIds.taskTitle);
        subtitle = itemView.findViewById(ViewIds.taskSubtitle);
        checkBox = itemView.findViewById(ViewIds.taskCheckBox);
        badge = itemView.findViewById(ViewIds.taskBadge);
        animation = itemView.findViewById(ViewIds.taskAnimation);
    }

    public ImageView getIcon() { return icon; }
    public TextView getTitle() { return title; }
    public TextView getSubtitle() { return subtitle; }
    public CheckBox getCheckBox() { return checkBox; }
    public View getBadge() { return badge; }
    public LottieAnimationView getAnimation() { return animation; }
}
