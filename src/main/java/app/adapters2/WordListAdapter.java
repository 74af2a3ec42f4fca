/*
 * Binds a list of Lesson rows to a RecyclerView and keeps that list in step with a
 * CourseItemRepository that stores the rows under one category. The mode field drives binding.
 * Mode 1 wires per-row touch targets that report to an ItemActionListener. Modes 2 to 4 strip
 * those targets and use each Lesson's done flag as a selection mark, which deleteSelected,
 * collectSelected and the count callbacks read. In mode 2, pressing a row's left container marks
 * it and hands it to the ReviewItemListener, and the holder's drag callbacks work with moveItem to
 * swap rows and store the final reorder.
 */
package app.adapters2;

import achievements.AlphaTouchListener;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.course.CourseItemRepository;
import app.course.SyncTask;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.norvotix.utils.AppUtils;

import game.model.Lesson;

import review.DragStateListener;
import review.ReviewItemListener;

import java.util.ArrayList;
import java.util.Collections;

public class WordListAdapter extends RecyclerView.Adapter {
    /**
     * Shared by every adapter instance. In mode 2, rows that are not marked get this alpha while
     * some other row is marked; otherwise rows bind at full alpha.
     */
    public static float dimAlpha = 0.6f;
    public final Context context;
    /**
     * 1 is the idle state with per-row actions. 2, 3 and 4 are selection states handled together
     * in onBindViewHolder, and only 2 marks rows on a press of the left container. setMode changes
     * this value and rebinds every row.
     */
    public int mode = 1;
    /**
     * selectedPosition, moveFrom and moveTo use -1 for unset. onItemCleared stores a reorder only
     * when all three are set, and resets all three afterwards.
     */
    public int selectedPosition = -1;
    public int moveFrom = -1;
    public int moveTo = -1;
    public ReviewItemListener callbacks;
    public CourseItemRepository wordManager;
    public LayoutInflater inflater;
    /**
     * Raw list of Lesson objects; every access casts, so any other element type fails at bind. The
     * list object passed in is kept, and loadItems clears and refills it in place.
     */
    public ArrayList items;
    /**
     * Passed to the repository on add, delete, load, reorder and rename, and set as the kind of
     * the group built by collectSelected. A value of 0 makes addItem append instead of inserting
     * after the stage-1 rows.
     */
    public int category;
    /**
     * When present with unit 3, mode 1 hides the left container of every row.
     */
    public Lesson headerItem;
    /**
     * Null until ensureListenerHolder runs. Touch callbacks read it at touch time, so a listener
     * set after binding is still reached.
     */
    public ListenerHolder listenerHolder;
    /**
     * Computed once in the constructor. onCreateViewHolder uses it to pick the layout for rows
     * whose stage is not 1.
     */
    public boolean sameLanguage;

    public WordListAdapter(Context context, int category, ArrayList items, ReviewItemListener callbacks, Lesson lesson) {

        this.context = context;

        this.category = category;

        this.items = items;

        this.callbacks = callbacks;

        // The repository is created here with the stored language id and serves every store read
        // and write below.
        this.wordManager = new CourseItemRepository(context, AppUtils.getStoredLanguageId(context));

        this.headerItem = lesson;

        this.inflater = LayoutInflater.from(context);

        this.sameLanguage = AppUtils.getStoredLanguageId(context) == AppUtils.getLanguageId(context);

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is the Lesson's stage, which lets onCreateViewHolder give stage-1 rows
        // their own layout.
        return ((Lesson) items.get(position)).getStage();
    }

    public void setItemActionListener(ItemActionListener listener) {
        // Goes through ensureListenerHolder so the holder exists before the listener is stored on
        // it.
        ensureListenerHolder().listener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        WordViewHolder holder = (WordViewHolder) viewHolder;

        // The touch callbacks below capture this bind-time position. Methods that shift rows
        // rebind the affected rows, so the callbacks are rebuilt with current positions.
        int adapterPosition = position;

        Lesson lesson = (Lesson) items.get(adapterPosition);

        // Both counts come from the repository on every bind, keyed by the lesson's title and
        // kind. In mode 1, groups also decides whether the progress bars and the two action
        // containers appear.
        int words = wordManager.countNestedGroups(lesson.getTitle(), lesson.getKind());

        int groups = wordManager.getOrderArrays(lesson.getTitle(), lesson.getKind()).size();

        // The three possible layouts need not hold every view, so findViewById can leave fields
        // null. Most views are therefore touched only behind a null check.
        if (holder.titleText != null && holder.countText != null) {

            holder.titleText.setText(lesson.getSubtitle());

            // words, from countNestedGroups, is the first argument, which buildCountLabel formats
            // with the group-count strings. groups, the size of getOrderArrays, is formatted with
            // the item-count strings.
            holder.countText.setText(buildCountLabel(words, groups));

        }

        if (holder.subtitleText != null && holder.countLabel != null) {

            holder.subtitleText.setText(lesson.getImageName());

            holder.countLabel.setText(lesson.getAudioName());

        }

        if (holder.rightIcon != null) {

            // The background drawable is chosen from night mode at each bind, so a theme change
            // appears once rows are rebound.
            holder.rightIcon.setBackground(ContextCompat.getDrawable(context, AppUtils.isNightMode(context) ? ResourceIds.cardBackgroundDark : ResourceIds.cardBackgroundLight));

        }

        // Mode 1 restores full alpha and attaches AlphaTouchListener targets. Modes 2 to 4 set
        // null touch listeners and make the same views non-clickable. setMode rebinds all rows, so
        // switching modes swaps one wiring for the other.
        if (mode == 1) {

            if (holder.clickArea != null) {

                holder.clickArea.setAlpha(1f);

            }

            if (holder.leftContainer != null) {

                // With a header lesson, the container shows only for stage-1 rows and never when
                // the header's unit is 3. With no header lesson it is always shown. INVISIBLE
                // keeps the container's space in the row.
                if (headerItem != null && (headerItem.getUnit() == 3 || lesson.getStage() != 1)) {

                    holder.leftContainer.setVisibility(View.INVISIBLE);

                } else {

                    holder.leftContainer.setVisibility(View.VISIBLE);

                    holder.leftIcon.setImageResource(ResourceIds.iconDefault);

                    new AlphaTouchListener(holder.leftContainer, true).setTouchListener(
                            new AlphaTouchListener.AlphaTouchCallback() {

                                @Override
                                public boolean onTouched(View view) {

                                    if (listenerHolder != null) {

                                        listenerHolder.listener.onItemTapped(lesson, adapterPosition);

                                    }

                                    return false;

                                }

                            });

                }

            }

            if (holder.clickArea != null) {

                holder.clickArea.setAlpha(1f);

                if (lesson.getStage() == 1) {

                    new AlphaTouchListener(holder.clickArea, true)
                            .setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                                @Override
                                public boolean onTouched(View view) {

                                    if (listenerHolder != null) {

                                        listenerHolder.listener.onEditClicked(lesson, adapterPosition);

                                    }

                                    return false;

                                }

                            });

                }

            }

            // At 0 the progress bars and both action containers are set to GONE, so they take no
            // space.
            if (groups > 0) {

                if (holder.rightProgress != null && holder.leftProgress != null) {

                    holder.rightProgress.setVisibility(View.VISIBLE);

                    // getScores index 0 drives rightProgress and index 1 drives leftProgress, so
                    // the array needs at least two entries.
                    AppUtils.animateProgressBar(holder.rightProgress, lesson.getScores()[0]);

                    holder.rightProgress.setAlpha(1f);

                    holder.leftProgress.setVisibility(View.VISIBLE);

                    AppUtils.animateProgressBar(holder.leftProgress, lesson.getScores()[1]);

                    holder.leftProgress.setAlpha(1f);

                }

                if (holder.extraContainer != null) {

                    holder.extraContainer.setVisibility(View.VISIBLE);

                    holder.extraContainer.setAlpha(1f);

                    if (mode == 1) {

                        new AlphaTouchListener(holder.extraContainer, true)
                                .setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {

                                    @Override
                                    public boolean onTouched(View view) {

                                        if (listenerHolder != null) {

                                            listenerHolder.listener.onPlayClicked(lesson, adapterPosition);

                                        }

                                        return false;

                                    }

                                });

                    }

                }

                if (holder.overlayLayout != null) {

                    holder.overlayLayout.setVisibility(View.VISIBLE);

                    holder.overlayLayout.setAlpha(1f);

                    if (mode == 1) {

                        new AlphaTouchListener(holder.overlayLayout, true)
                                .setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {

                                    @Override
                                    public boolean onTouched(View view) {

                                        if (listenerHolder != null) {

                                            listenerHolder
                                                    .listener
                                                    .onDeleteClicked(lesson, adapterPosition);

                                        }

                                        return false;

                                    }

                                });

                    }

                }

            } else {

                if (holder.rightProgress != null && holder.leftProgress != null) {

                    holder.rightProgress.setVisibility(View.GONE);

                    holder.leftProgress.setVisibility(View.GONE);

                }

                if (holder.extraContainer != null) {

                    holder.extraContainer.setVisibility(View.GONE);

                }

                if (holder.overlayLayout != null) {

                    holder.overlayLayout.setVisibility(View.GONE);

                }

            }

            // Alpha is raised only when an earlier selection-mode bind on this recycled holder had
            // dimmed these labels.
            if (holder.subtitleText != null && holder.subtitleText.getAlpha() < 1f) {

                holder.subtitleText.setAlpha(1f);

            }

            if (holder.countLabel != null && holder.countLabel.getAlpha() < 1f) {

                holder.countLabel.setAlpha(1f);

            }

        } else if (mode == 2 || mode == 3 || mode == 4) { // Active State

            // Example: with three rows and the second marked, rows 1 and 3 bind at 0.6 and row 2
            // at 1. Modes 3 and 4 always bind at 1.
            float animFactor = 1f;

            // While an item is selected in mode 2, the other items are dimmed
            if (this.mode == 2 && hasSelection() && !lesson.isDone()) {
                animFactor = dimAlpha;
            }

            if (holder.clickArea != null) {

                holder.clickArea.setAlpha(animFactor);

                holder.clickArea.setClickable(false);

                holder.clickArea.setFocusable(false);

                holder.clickArea.setOnTouchListener(null);

            }

            if (holder.leftContainer != null) {

                holder.leftContainer.setVisibility(View.VISIBLE);

                holder.leftContainer.setClickable(false);

                holder.leftContainer.setFocusable(false);

                holder.leftContainer.setOnTouchListener(null);

            }

            if (holder.leftIcon != null) {

                // Mode 2 always shows the selection-mode icon. Modes 3 and 4 show the selected or
                // unselected icon from the done flag.
                holder.leftIcon.setImageResource(mode == 2 ? ResourceIds.iconSelectionMode :
                        (lesson.isDone() ? ResourceIds.iconSelected : ResourceIds.iconUnselected));

            }

            if (holder.subtitleText != null) {

                holder.subtitleText.setAlpha(animFactor);

            }

            if (holder.countLabel != null) {

                holder.countLabel.setAlpha(animFactor);

            }

            // Unlike mode 1, visibility here depends on the lesson's own item list rather than on
            // the repository's order arrays.
            if (lesson.getItems().size() > 0) {

                if (holder.rightProgress != null && holder.leftProgress != null) {

                    holder.rightProgress.setVisibility(View.VISIBLE);

                    AppUtils.animateProgressBar(holder.rightProgress, lesson.getScores()[0]);

                    holder.rightProgress.setAlpha(animFactor);

                    holder.leftProgress.setVisibility(View.VISIBLE);

                    AppUtils.animateProgressBar(holder.leftProgress, lesson.getScores()[1]);

                    holder.leftProgress.setAlpha(animFactor);

                }

                if (holder.extraContainer != null) {

                    holder.extraContainer.setVisibility(View.VISIBLE);

                    holder.extraContainer.setAlpha(animFactor);

                    holder.extraContainer.setClickable(false);

                    holder.extraContainer.setFocusable(false);

                    holder.extraContainer.setOnTouchListener(null);

                }

                if (holder.overlayLayout != null) {

                    holder.overlayLayout.setVisibility(View.VISIBLE);

                    holder.overlayLayout.setAlpha(animFactor);

                    holder.overlayLayout.setClickable(false);

                    holder.overlayLayout.setFocusable(false);

                    holder.overlayLayout.setOnTouchListener(null);

                }

            } else {

                if (holder.rightProgress != null && holder.leftProgress != null) {

                    holder.rightProgress.setVisibility(View.GONE);

                    holder.leftProgress.setVisibility(View.GONE);

                }

                if (holder.extraContainer != null) {

                    holder.extraContainer.setVisibility(View.GONE);

                    holder.extraContainer.setClickable(false);

                    holder.extraContainer.setFocusable(false);

                    holder.extraContainer.setOnTouchListener(null);

                }

                if (holder.overlayLayout != null) {

                    holder.overlayLayout.setVisibility(View.GONE);

                    holder.overlayLayout.setClickable(false);

                    holder.overlayLayout.setFocusable(false);

                    holder.overlayLayout.setOnTouchListener(null);

                }

            }

            // rootLayout is used without a null check, so every layout must contain it. Both
            // listeners are cleared first so a recycled holder does not keep the wiring of the
            // previous mode.
            holder.rootLayout.setOnTouchListener(null);

            holder.rootLayout.setOnClickListener(null);

            // Mode 2 marks a row on a press of its left container. Modes 3 and 4 toggle a row on a
            // tap anywhere on it.
            if (mode == 2) {

                if (callbacks != null) {

                    if (holder.leftContainer != null) {

                        holder.leftContainer.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {

                                // The row is marked on ACTION_DOWN and the holder is handed to
                                // callbacks.onItemBound. Returning false lets the view's own touch
                                // handling continue.
                                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {

                                    lesson.setDone(true);

                                    callbacks.onItemBound(holder);

                                }

                                return false;

                            }
                        });

                    }

                }

            } else {

                holder.rootLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // mode and the row position are read at click time, not bind time, so the
                        // toggle follows the row after moves.
                        if (mode != 1) {

                            ((Lesson) items.get(holder.getBindingAdapterPosition()))
                                    .setDone(!((Lesson) items.get(holder.getBindingAdapterPosition())).isDone());

                            WordListAdapter.this.notifyItemChanged(holder.getBindingAdapterPosition());

                            if (listenerHolder != null && listenerHolder.listener != null) {

                                // Marked rows are recounted over the whole list on each tap rather
                                // than kept as a running total. Example: toggling the third of
                                // four rows on while one other is marked reports 2.
                                int count = 0;

                                for (int i = 0; i < items.size(); i++) {
                                    if (((Lesson) items.get(i)).isDone()) {
                                        count++;
                                    }
                                }

                                listenerHolder.listener.onSelectionCountChanged(count);

                            }

                        }

                    }
                });

            }

        }

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Stage-1 rows (view type 1) get their own layout. Other rows get one of two layouts
        // chosen by sameLanguage.
        int layout = viewType == 1 ? ResourceIdsMain.itemStageOneLayout : (sameLanguage ? ResourceIdsMain.itemSameLanguageLayout : ResourceIdsMain.itemLayout);

        View v = inflater.inflate(layout, parent, false);

        return new WordViewHolder(v);

    }

    public void loadItems(String sql, int stage, ArrayList order) {

        // The batch is written to the store before the read-back, so the reloaded list already
        // includes it. items is refilled in place, so the caller's reference sees the new rows.
        wordManager.addItemsBatch(sql, category, stage, order);

        items.clear();

        items.addAll(wordManager.loadChildren(sql, category));

        // Every row is rebound because the contents may differ entirely.
        notifyDataSetChanged();

        if (listenerHolder != null && listenerHolder.listener != null) {
            listenerHolder.listener.onItemsReloaded();
        }

    }

    public void setMode(int mode) {

        this.mode = mode;

        if (items == null) {
            return;
        }

        // Leaving selection mode unmarks every row. Entering an active mode keeps existing marks
        // and rebinds every row so the new wiring takes effect.
        if (mode == 1) { // DeActive State

            for (int i = 0; i < items.size(); i++) {
                ((Lesson) items.get(i)).setDone(false);
                notifyItemChanged(i, items.get(i));
            }

        } else { // Active State

            for (int i = 0; i < items.size(); i++) {
                notifyItemChanged(i, items.get(i));
            }

        }

    }


    public void addItem(String dest, String type) {

        // Category 0 appends at the end. Other categories insert right after the last stage-1 row.
        // Example: stages [1, 1, 2, 2] give index 2, and with no stage-1 row the new lesson goes
        // first.
        if (category == 0) {

            Lesson lesson = wordManager.addItem(dest, category, type);

            items.add(lesson);

            notifyItemInserted(items.size() - 1);

        } else {

            int index = 0;

            for (int i = 0; i < items.size(); i++) {
                if (((Lesson) items.get(i)).getStage() == 1) {
                    index = i + 1;
                }
            }

            Lesson lesson = wordManager.addItem(dest, category, type);

            items.add(index, lesson);

            notifyItemInserted(index);

            // Rows after the insert moved down by one, so they are rebound to refresh positions
            // captured by their callbacks. Example: with five rows after an insert at 2, rows 3
            // and 4 are rebound.
            if (index + 1 < items.size()) {
                notifyItemRangeChanged(index + 1, items.size() - (index + 1));
            }

        }

        if (listenerHolder != null && listenerHolder.listener != null) {
            listenerHolder.listener.onItemsChanged();
        }

    }

    /**
     * index is where the lesson sits in items. Nothing is removed when index is at or past the
     * end, but the listener still receives onSelectionCleared.
     */
    public void removeItem(Lesson lesson, int index) {

        if (items != null) {

            if (index < items.size()) {

                // Unit-3 lessons are removed by title through SyncTask.removeFavorite. All others
                // are deleted from the repository under this category.
                if (lesson.getUnit() != 3) {

                    wordManager.deleteItem(this.category, lesson);

                } else {

                    new SyncTask(context)
                            .removeFavorite(lesson.getTitle());

                }

                items.remove(index);

                notifyItemRemoved(index);

                // Every remaining row is rebound so positions captured at bind match the shifted
                // list.
                for (int i = 0; i < items.size(); i++) {
                    notifyItemChanged(i);
                }

            }

        }

        if (listenerHolder != null && listenerHolder.listener != null) {
            listenerHolder.listener.onSelectionCleared();
        }

    }

    public void deleteSelected() {

        if (items != null) {

            // Walks from the end so removing row i never shifts a row not yet visited. Example:
            // with marks at 1 and 3 of five rows, 3 is removed before 1, and both indices still
            // point at the intended rows.
            for (int i = (items.size() - 1); i >= 0; i--) {

                if (((Lesson) items.get(i)).isDone()) {

                    // Rows with unit 3 are removed through the sync task rather than the repository.
                    if (((Lesson) items.get(i)).getUnit() != 3) {

                        wordManager.deleteItem(category, (Lesson) items.get(i));

                    } else {

                        new SyncTask(context)
                                .removeFavorite(((Lesson) items.get(i)).getTitle());

                    }

                    // Removes by object rather than by index.
                    items.remove(items.get(i));

                    notifyItemRemoved(i);

                }

            }

            for (int i = 0; i < items.size(); i++) {
                notifyItemChanged(i);
            }

            // setMode(1) clears the done flags of the remaining rows and rebinds them into idle
            // mode.
            setMode(1);

            if (listenerHolder != null && listenerHolder.listener != null) {
                listenerHolder.listener.onSelectionCleared();
            }

        }

    }

    public int getCurrentMode() {
        return mode;
    }

    public void clearSelection() {

        // Only rows that were marked are rebound, and the mode is left unchanged.
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                if (((Lesson) items.get(i)).isDone()) {
                    ((Lesson) items.get(i)).setDone(false);
                    notifyItemChanged(i, items.get(i));
                }
            }
        }

    }

    public void updateItem(Lesson lesson) {

        if (items != null) {

            for (int i = 0; i < items.size(); i++) {

                // A row matches on a case-insensitive title and an equal kind. Only the first
                // match is replaced, and the repository rename is keyed by the incoming lesson's
                // title.
                if (lesson.getTitle().equalsIgnoreCase(((Lesson) items.get(i)).getTitle())) {
                    if (lesson.getKind() == ((Lesson) items.get(i)).getKind()) {

                        items.set(i, lesson);
                        notifyItemChanged(i, lesson);
                        wordManager.renameItem(lesson.getTitle(), category, lesson);
                        break;
                    }
                }

            }

        }

    }

    /**
     * The first four callbacks come from mode-1 touch targets, with the lesson and its bind-time
     * position. The others report selection counts, reloads, removals and inserts.
     */
    public interface ItemActionListener {
        void onItemTapped(Lesson item, int position);

        void onPlayClicked(Lesson item, int position);

        void onEditClicked(Lesson item, int position);

        void onDeleteClicked(Lesson item, int position);

        void onSelectionCountChanged(int count);

        void onItemsReloaded();

        void onSelectionCleared();

        void onItemsChanged();
    }

    /**
     * The DragStateListener callbacks use the enclosing adapter's mode, items and move fields, and
     * act only in mode 2.
     */
    public class WordViewHolder extends RecyclerView.ViewHolder
            implements DragStateListener {

        public ConstraintLayout rootLayout;
        public TextView titleText;
        public LinearLayout leftContainer;
        public ImageView leftIcon;
        public LinearLayout clickArea;
        public TextView countText;
        public ImageView rightIcon;
        public ProgressBar rightProgress;
        public ProgressBar leftProgress;
        public LinearLayout extraContainer;
        public LinearLayout overlayLayout;
        public TextView subtitleText;
        public TextView countLabel;

        public WordViewHolder(@NonNull View itemView) {

            super(itemView);

            // Any id absent from the inflated layout leaves its field null.
            rootLayout = itemView.findViewById(ViewIds.rootLayout);

            titleText = itemView.findViewById(ViewIds.titleText);

            leftContainer = itemView.findViewById(ViewIds.leftContainer);

            leftIcon = itemView.findViewById(ViewIds.leftIcon);

            clickArea = itemView.findViewById(ViewIds.clickArea);

            countText = itemView.findViewById(ViewIds.countText);

            rightIcon = itemView.findViewById(ViewIds.rightIcon);

            rightProgress = itemView.findViewById(ViewIds.rightProgress);

            leftProgress = itemView.findViewById(ViewIds.leftProgress);

            extraContainer = itemView.findViewById(ViewIds.extraContainer);

            overlayLayout = itemView.findViewById(ViewIds.overlayLayout);

            subtitleText = itemView.findViewById(ViewIds.subtitleText);

            countLabel = itemView.findViewById(ViewIds.countLabel);

        }

        @Override
        public void onItemSelected(RecyclerView.ViewHolder viewHolder) {

            if (mode == 2) {

                // Records where the drag started. Unmarked rows are then rebound so they pick up
                // dimAlpha, since hasSelection now finds a marked row.
                selectedPosition = viewHolder.getBindingAdapterPosition();

                for (int i = 0; i < items.size(); i++) {
                    if (!((Lesson) items.get(i)).isDone()) {
                        notifyItemChanged(i);
                    }
                }

            }

        }

        @Override
        public void onItemCleared(RecyclerView.ViewHolder viewHolder) {

            if (mode == 2) {

                if (moveFrom != -1 && moveTo != -1 && selectedPosition != -1) {
                    // Persists only when the final target differs from the row picked up.
                    // Otherwise the drag ends without a store write. moveFrom, moveTo and
                    // selectedPosition are reset either way.
                    if (moveTo != selectedPosition) {

                        // After moveItem's swaps, moveFrom and moveTo hold the last pair swapped.
                        // reorderItems receives the lessons now at those two positions.
                        wordManager.reorderItems(category, (Lesson) items.get(moveFrom), (Lesson) items.get(moveTo));

                    }
                }

                moveFrom = -1;

                moveTo = -1;

                selectedPosition = -1;

                // Unmarking and rebinding every row ends the dimming set up by onItemSelected.
                for (int i = 0; i < items.size(); i++) {

                    ((Lesson) items.get(i)).setDone(false);

                    notifyItemChanged(i);

                }

            }

        }

    }

    public static class ListenerHolder {
        public ItemActionListener listener;
    }

    /**
     * Creates the holder on first use and returns the same one afterwards.
     */
    public final ListenerHolder ensureListenerHolder() {
        if (listenerHolder == null) {
            listenerHolder = new ListenerHolder();
        }
        return listenerHolder;
    }

    /**
     * Builds a new Lesson that holds the marked rows in list order, with its kind set to category.
     * setItems is skipped when nothing is marked, so the group keeps whatever items a new Lesson
     * starts with.
     */
    public Lesson collectSelected() {

        Lesson group = new Lesson();

        group.setKind(category);

        ArrayList words = new ArrayList();

        for (Lesson l : (ArrayList<Lesson>) items) {
            if (l.isDone()) {
                words.add(l);
            }
        }

        if (!words.isEmpty()) {
            group.setItems(words);
        }

        return group;

    }

    /**
     * Returns true for an empty list, since no row fails the check.
     */
    public boolean allSelected() {

        for (Lesson l : (ArrayList<Lesson>) items) {
            if (!l.isDone()) {
                return false;
            }
        }

        return true;

    }

    /**
     * Records the pair so onItemCleared can persist the move. The two rows trade their order values,
     * then swap places in the list. Example: moving from 2 (order 5) to 3 (order 7) gives the
     * first row 7 and the second 5, so the order values stay a permutation. Both indices must be
     * within items.
     */
    public boolean moveItem(int from, int to) {

        moveFrom = from;

        moveTo = to;

        int prevPos = ((Lesson) items.get(from)).getOrder();

        int nextPos = ((Lesson) items.get(moveTo)).getOrder();

        ((Lesson) items.get(moveFrom)).setOrder(nextPos);

        ((Lesson) items.get(moveTo)).setOrder(prevPos);

        Collections.swap(items, moveFrom, moveTo);

        notifyItemMoved(moveFrom, moveTo);

        return true;

    }

    /**
     * Returns false for an empty list. onBindViewHolder calls it for each row in mode 2, so every
     * such bind scans the whole list.
     */
    public final boolean hasSelection() {

        for (Lesson l : (ArrayList<Lesson>) items) {
            if (l.isDone()) return true;
        }

        return false;

    }

    /**
     * Marks every row and rebinds only the rows whose flag changed.
     */
    public void enableSelection() {

        if (items != null) {

            for (int i = 0; i < items.size(); i++) {

                if (!((Lesson) items.get(i)).isDone()) {
                    ((Lesson) items.get(i)).setDone(true);
                    notifyItemChanged(i, items.get(i));
                }

            }

        }

    }

    /**
     * Each count uses the singular string only at exactly 1 and the plural otherwise, 0 included;
     * the number is passed as a string. Example: (2, 5) gives the plural group text, a comma and
     * space, then the plural item text. (0, 5) gives the item text alone, and (3, 0) gives the
     * group text alone.
     */
    private String buildCountLabel(int groups, int words) {

        Resources res = context.getResources();

        String groupText = groups == 1 ? res.getString(ResourceIds2.groupCountOne, String.valueOf(groups)) :
                res.getString(ResourceIds2.groupCountMany, String.valueOf(groups));

        String wordText = words == 1 ? res.getString(ResourceIds2.itemCountOne, String.valueOf(words)) :
                res.getString(ResourceIds2.itemCountMany, String.valueOf(words));

        if (groups > 0) return groupText + (words > 0 ? ", " + wordText : "");

        return wordText;

    }

}
