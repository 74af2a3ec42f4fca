/*
 * Shows exercises as rows whose look depends on their star state, lets rows with 0 stars be
 * checked off, and reorders the list when an updated exercise arrives. The tasks list is handed
 * out through getTasks and edited in place: touches flip an exercise's completed flag, and
 * updateTask removes and reinserts exercises, sending the matching RecyclerView change notices.
 * The order list gives each lesson id a rank that decides where an update without progress 2 is
 * reinserted among tasks with the same perfect-star count.
 */
package app.adapters4;

import achievements.AlphaTouchListener;
import app.adapter.LottieItemHolder;
import model3.Exercise;
import app.resources.ResourceIds;
import app.resources.ResourceIdsMain;
import com.norvotix.utils.AppUtils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;

import java.util.ArrayList;

public class TaskAdapter extends RecyclerView.Adapter<LottieItemHolder> {

    private LayoutInflater inflater;
    private ArrayList<Exercise> tasks;
    /**
     * Lesson ids in rank order; a lesson's rank is its index here, and an id absent from the list
     * ranks -1.
     */
    private ArrayList<Integer> order;
    private Context context;
    private OnTaskClickListener listener;

    public interface OnTaskClickListener {
        void onTaskClick(LottieItemHolder holder, int position);
    }

    public TaskAdapter(Context context, ArrayList<Exercise> tasks, ArrayList<Integer> order) {
        this.inflater = LayoutInflater.from(context);
        this.tasks = tasks;
        this.order = order;
        this.context = context;
    }

    public void setListener(OnTaskClickListener listener) {
        this.listener = listener;
    }

    /**
     * First task with no perfect stars, or -1 when every task has some.
     */
    private int indexOfFirstPending() {
        for (int i = 0; i < tasks.size(); i++) {
            if (tasks.get(i).getPerfectStars() == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the first task with the same perfect-star count whose lesson ranks after lessonId,
     * so the update lands just before it. Example: order [10, 20, 30] and tasks for lessons 10 and
     * 30, both with 3 perfect stars; inserting lesson 20 with 3 gives rank 1, skips lesson 10 at
     * rank 0 and returns index 1, the slot of lesson 30.
     */
    private int findInsertIndex(int lessonId, int perfectStars) {
        int targetIndex = order.indexOf(lessonId);
        for (int i = 0; i < tasks.size(); i++) {
            if (tasks.get(i).getPerfectStars() == perfectStars && order.indexOf(tasks.get(i).getLessonId()) > targetIndex) {
                return i;
            }
        }
        // With no later peer, only a 3-star update on a non-empty list falls back to the first
        // task with no perfect stars; every other case returns -1 and the caller appends.
        if(tasks.isEmpty() || perfectStars != 3){
            return -1;
        }
        for (int i = 0; i < tasks.size(); i++) {
            if (tasks.get(i).getPerfectStars() == 0) {
                return i;
            }
        }
        return -1;
    }

    private int indexOfTaskId(int lessonId) {
        for (int i = 0; i < tasks.size(); i++) {
            if (tasks.get(i).getLessonId() == lessonId) {
                return i;
            }
        }
        return -1;
    }

    @NonNull
    @Override
    public LottieItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = inflater.inflate(ResourceIdsMain.itemTask, parent, false);
        return new LottieItemHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull LottieItemHolder holder, int position) {
        Exercise task = tasks.get(holder.getBindingAdapterPosition());

        holder.getIcon().setImageResource(task.getUnitId());
        holder.getTitle().setText(task.getTitle());
        holder.getSubtitle().setText(task.getDescription());
        // Badge and animation start hidden on every bind so a recycled row does not keep the look
        // of the exercise it showed before.
        holder.getBadge().setVisibility(View.INVISIBLE);
        holder.getAnimation().setVisibility(View.INVISIBLE);

        // The star value picks the row's look: 0 shows the checkbox, 2 shows nothing extra, 1
        // plays the loading animation and any other value shows the badge.
        if (task.getStars() == 0) {
            holder.getCheckBox().setVisibility(View.VISIBLE);
            @SuppressLint("UseCompatLoadingForDrawables")
            Drawable checkboxDrawable = ContextCompat.getDrawable(context, ResourceIds.checkboxButton);
            holder.getCheckBox().setButtonDrawable(checkboxDrawable);
            // The old listener is cleared before setChecked so binding does not report a change.
            holder.getCheckBox().setOnCheckedChangeListener(null);
            holder.getCheckBox().setChecked(task.isCompleted());
        }else if(task.getStars() == 2) {
            holder.getCheckBox().setVisibility(View.GONE);
        } else{
            holder.getCheckBox().setVisibility(View.GONE);
            if (task.getStars() == 1) {
                showLoading(holder.getAnimation());
            } else {
                holder.getBadge().setVisibility(View.VISIBLE);
                holder.getAnimation().setVisibility(View.INVISIBLE);
                holder.getBadge().setBackground(ContextCompat.getDrawable(context, ResourceIds.badgeBackground));
            }
        }

        // An exercise with progress 2 and order 0 hides its checkbox even with 0 stars; the row
        // still gets the touch handling below.
        if(task.getProgress() == 2 && task.getOrder() == 0 && task.getStars() == 0){
            holder.getCheckBox().setVisibility(View.GONE);
        }
        if(task.getStars() == 0) {
            holder.itemView.setClickable(true);
            AlphaTouchListener touchListener = new AlphaTouchListener(holder.itemView, true);
            touchListener.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View view) {
                    // Flips the model first and mirrors it into the checkbox; that change fires
                    // the checked listener below, which writes the same value and notifies the
                    // click listener.
                    getTasks().get(holder.getBindingAdapterPosition()).setCompleted(!getTasks().get(holder.getBindingAdapterPosition()).isCompleted());
                    holder.getCheckBox().setChecked(getTasks().get(holder.getBindingAdapterPosition()).isCompleted());
                    return false;
                }
            });

            holder.getCheckBox().setClickable(true);
            holder.getCheckBox().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    getTasks().get(holder.getBindingAdapterPosition()).setCompleted(isChecked);
                    if (listener != null) {
                        listener.onTaskClick(holder, holder.getBindingAdapterPosition());
                    }
                }
            });
        }else{
            // Rows with stars clear the row's touch listener and make the checkbox unclickable.
            holder.itemView.setOnTouchListener(null);
            holder.getCheckBox().setClickable(false);
        }
    }

    /**
     * Returns the list this adapter draws from, so edits made through it need a matching notify
     * call to appear.
     */
    public ArrayList<Exercise> getTasks() {
        return tasks;
    }

    // Finished tasks (progress 2) move to the top when perfect, otherwise ahead of the first pending one
    public void updateTask(Exercise updatedTask) {
        // Looked up before any removal; oldIndex is -1 when the exercise is not in the list yet.
        int targetId = updatedTask.getLessonId();
        int oldIndex = indexOfTaskId(targetId);

        if (updatedTask.getProgress() == 2) {
            if (oldIndex != -1 && oldIndex < tasks.size()) {
                tasks.remove(oldIndex);
                // A perfect finish goes to index 0; if it was already there only that row is
                // redrawn.
                if (updatedTask.getPerfectStars() == 3) {

                    if (oldIndex > 0) {
                        tasks.add(0, updatedTask);
                        notifyItemMoved(oldIndex, 0);

                        notifyItemChanged(0);
                        notifyItemChanged(oldIndex);
                    } else {
                        tasks.add(0, updatedTask);
                        notifyItemChanged(0);
                    }
                } else {
                    // Computed after the removal, so indices refer to the shortened list. Example:
                    // old index 3 and the first task without perfect stars now at index 1, so the
                    // update is inserted at 1 and row 3 is reported as moved to 1.
                    int firstPendingIndex = indexOfFirstPending();

                    if(firstPendingIndex != -1){

                        if(oldIndex != firstPendingIndex){
                            tasks.add(firstPendingIndex, updatedTask);
                            notifyItemMoved(oldIndex, firstPendingIndex);

                            notifyItemChanged(oldIndex);
                            notifyItemChanged(firstPendingIndex);
                        }else{
                            tasks.add(oldIndex, updatedTask);
                            notifyItemChanged(oldIndex);
                        }

                    }else{
                        // With no task lacking perfect stars, the update is appended and the whole
                        // list is redrawn.
                        tasks.add(updatedTask);
                        notifyDataSetChanged();
                    }
                }
            } else {
                tasks.add(updatedTask);
                notifyDataSetChanged();
            }
            // Updates with progress 2 never reach the rank-based placement below.
            return;
        }

        // Removed before findInsertIndex so the exercise cannot be matched against its own old
        // entry.
        if (oldIndex != -1) {
            tasks.remove(oldIndex);
        }

        int insertPos = findInsertIndex(updatedTask.getLessonId(), updatedTask.getPerfectStars());

        if (insertPos != -1) {
            tasks.add(insertPos, updatedTask);
            if (oldIndex != -1) {
                notifyItemMoved(oldIndex, insertPos);
                notifyItemChanged(insertPos);
                notifyItemChanged(oldIndex);
            } else {
                // An exercise that was not in the list is reported as an insertion rather than a
                // move.
                notifyItemInserted(insertPos);
            }
        } else {
            // No slot found: append at the end and redraw everything.
            tasks.add(updatedTask);
            notifyDataSetChanged();
        }
    }

    /**
     * Picks the dark or light asset from the current theme, starts it and fades the view in from
     * transparent over 450 ms; a null view is skipped.
     */
    private void showLoading(LottieAnimationView animationView) {
        if (animationView == null) return;
        animationView.setAnimation(AppUtils.isDarkModeEnabled(context) ? "loading_data_cloud_dark.json" : "loading_data_cloud_light.json");
        animationView.playAnimation();
        animationView.setVisibility(View.VISIBLE);
        animationView.setAlpha(0f);
        animationView.animate().alpha(1f).setDuration(450).start();
    }

    @Override
    public int getItemCount() {
        return tasks.size();
    }

}
