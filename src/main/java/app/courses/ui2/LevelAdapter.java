/*
 * Shows the levels of one lesson group as RecyclerView rows. Each row has a number, a title, an
 * item count, a selection checkbox or a state icon, and stacked progress bars. Binding reads each
 * level's state from LevelStateStore to choose the checked, download, downloading or locked look.
 * Checkbox changes write state 2 (selected) or 1 (deselected) and then notify the ChangeListener.
 * Tapping a row's bar either toggles the checkbox or goes through a connection check into
 * saveSelection, which starts or cancels a download through FileDownloaderUtil and re-binds the
 * row from the download callback. Mode 2 reads counts from the words database and mode 3 from the
 * phrases database.
 */
package app.courses.ui2;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import achievements.AlphaTouchListener;

import app.glide.BaseActivity;
import app.database.LearningDatabase;
import app.database.PhrasesDatabase;
import app.database.WordsDbHelper;
import app.dialog.MessageDialog2;
import app.dialog.ConfirmDialog;
import app.progress.LevelStateStore;
import app.progress.ProgressBarCalculator;
import app.progress.SubscriptionManager;
import app.resources.ColorRes;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.norvotix.activities.MainActivity;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.FileDownloaderUtil;
import com.norvotix.widgets.textview.TextViewCustom;

import events2.LessonResult;

import java.util.ArrayList;

public class LevelAdapter extends RecyclerView.Adapter<LevelAdapter.ItemViewHolder> {
    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Optional; every call site checks it for null, so the adapter works without one.
     */
    private ChangeListener listener;
    /**
     * Parent course id; passed unchanged to every LevelStateStore, ProgressBarCalculator and
     * FileDownloaderUtil call, together with the group and entry ids.
     */
    private final Integer parentId;
    private final LessonResult group;
    /**
     * Switched on in bindItem and getNumberItems, so a null value throws NullPointerException when
     * it is unboxed. Values other than 2 and 3 skip the checkbox set-up entirely.
     */
    private final Integer modeType;
    /**
     * Both colors are resolved once here rather than on every bind.
     */
    private final int checkedColor;
    private final int uncheckedColor;
    /**
     * Not final because saveSelection overwrites it from SubscriptionManager. Later calls to
     * getStateIcon, isLevelAvailable and canAddSelection then see the refreshed value.
     */
    private boolean unlockAll;
    /**
     * Shared by binding, the checkbox listeners and getStateIcon. saveSelection and
     * canAddSelection build their own LevelStateStore instead.
     */
    private final LevelStateStore progressStore;
    /**
     * Makes saveSelection hand the context to the FileDownloaderUtil singleton only on its first
     * call.
     */
    private boolean initialized= false;

    /**
     * The context is later cast to BaseActivity for the warning dialog. A context of any other
     * type therefore throws ClassCastException when a deselect triggers that warning.
     */
    public LevelAdapter(Context context, Integer parentId, LessonResult group, Integer modeType, boolean unlockAll) {
        this.context = context;
        this.parentId = parentId;
        this.group = group;
        this.modeType = modeType;
        this.unlockAll = unlockAll;
        this.progressStore = new LevelStateStore(context);
        this.inflater = LayoutInflater.from(context);
        this.checkedColor = ContextCompat.getColor(context, ColorRes.levelNumberChecked);
        this.uncheckedColor = ContextCompat.getColor(context, ColorRes.levelNumberUnchecked);
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View view = inflater.inflate(ResourceIdsMain.levelItemLayout, parent, false);
        return new ItemViewHolder(view);
    }


    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        bindItem(holder, position);
    }

    @Override
    public int getItemCount() {
        // A null entry list counts as zero rows, so bindItem is never reached with a null list.
        return (group.getEntries()==null?0:group.getEntries().size());
    }

    public void setListener(ChangeListener listener) { this.listener = listener; }

    /**
     * Fired after each checkbox change, once the new state has already been written to the store.
     */
    public interface ChangeListener { void onChanged(); }

    /**
     * Looks up every child view once per inflated row, so rebinding a recycled row does no view
     * searches.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        private final View container;
        private final TextViewCustom title;
        private final TextViewCustom subtitle;
        private final CheckBox checkBox;
        private final ImageView stateIcon;
        private final ImageView lockIcon;
        private final TextViewCustom numberText;
        private final ProgressBar progressFirst;
        private final ProgressBar progressSecond;
        private final ProgressBar progressThird;
        private final ProgressBar progressTotal;
        private final ProgressBar progressLocked;
        private final LinearLayout barLayout;

        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            container = itemView.findViewById(ViewIds.levelHeader);
            title = itemView.findViewById(ViewIds.levelTitle);
            subtitle = itemView.findViewById(ViewIds.levelSubtitle);
            checkBox = itemView.findViewById(ViewIds.levelCheckBox);
            stateIcon = itemView.findViewById(ViewIds.levelStateIcon);
            lockIcon = itemView.findViewById(ViewIds.levelLockIcon);
            numberText = itemView.findViewById(ViewIds.levelNumber);
            barLayout = itemView.findViewById(ViewIds.levelBar);
            progressLocked = itemView.findViewById(ViewIds.levelProgressLocked);
            progressFirst = itemView.findViewById(ViewIds.levelProgressFirst);
            progressSecond = itemView.findViewById(ViewIds.levelProgressSecond);
            progressThird = itemView.findViewById(ViewIds.levelProgressThird);
            progressTotal = itemView.findViewById(ViewIds.levelProgressTotal);
        }
    }

    /**
     * Rebuilds a row entirely from the stored level state. Rows are recycled, so every visual
     * property that differs between states is reset or set on each call. The checkbox change
     * listener, the bar touch handler and the progress bars all depend on the state read here.
     */
    public void bindItem(ItemViewHolder holder, int position) {
        LessonResult.LessonEntry entry = group.getEntries().get(position);

        // Only the first row shows the header, which avoids repeating it in later rows.
        if (position == 0) {
            holder.container.setVisibility(View.VISIBLE);
        } else {
            holder.container.setVisibility(View.GONE);
        }

        holder.title.setText(entry.getTitle());
        // The old listener is removed before setChecked runs below. Otherwise a recycled row's
        // previous listener would fire and write a state for the wrong level.
        holder.checkBox.setOnCheckedChangeListener(null);
        // These defaults apply to unselected, non-premium levels. The mode branches below
        // overwrite them only when needed.
        holder.numberText.setTextColor(uncheckedColor);
        holder.stateIcon.setImageResource(ResourceIds.levelIconDefault);
        // Row numbers are one-based, so position 0 shows 1.
        holder.numberText.setText(AppUtils.toPersianDigits(context, position + 1));
        switch(modeType) {
            case 2: {
                // Returns -1 when the level has no Category row, so both -1 and 0 leave the
                // subtitle empty.
                Integer numberItems = getNumberItems(modeType, entry.getId());
                if (numberItems > 0) {
                    holder.subtitle.setText(context.getResources().getString(ResourceIds2.wordsCountFormat, String.valueOf(numberItems)));
                } else {
                    holder.subtitle.setText("");
                }
                holder.checkBox.setButtonDrawable(ResourceIds.levelCheckBoxButton);

                // Levels reported available start checked and use the checked color and icon.
                // Premium levels get their own checked icon.
                if (progressStore.isLevelAvailable(parentId, 2, group.getId(), entry.getId(), unlockAll)) {
                    holder.checkBox.setChecked(true);
                    holder.numberText.setTextColor(checkedColor);
                    if(entry.isPremium()){
                        holder.stateIcon.setImageResource(ResourceIds.levelIconCheckedPremium);
                    }else{
                        holder.stateIcon.setImageResource(ResourceIds.levelIconChecked);
                    }
                    holder.numberText.setText(AppUtils.toPersianDigits(context, position + 1));

                } else {
                    // A non-premium unchecked level keeps the default icon set before the switch.
                    holder.checkBox.setChecked(false);
                    if (entry.isPremium()) {
                        holder.stateIcon.setImageResource(ResourceIds.levelIconPremium);
                    }
                }
                // Attached only after the initial setChecked, so only user or programmatic changes
                // after binding write to the store.
                holder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    if (isChecked) {
                        // State 2 marks the level as selected. getStateIcon maps it to 0, so the
                        // checkbox stays visible.
                        progressStore.setLevelStateDirect(parentId, 2, group.getId(), entry.getId(), 2);
                        if(entry.isPremium()){
                            holder.stateIcon.setImageResource(ResourceIds.levelIconCheckedPremium);
                        }else{
                            holder.stateIcon.setImageResource(ResourceIds.levelIconChecked);
                        }
                        holder.numberText.setTextColor(checkedColor);
                        holder.numberText.setText(AppUtils.toPersianDigits(context, position + 1));
                    } else {
                        // Too few levels would stay selected: warn and re-check on close
                        if (canAddSelection(parentId, 2)) {
                            ((BaseActivity) context).runOnUiThread(() -> {
                                // The check runs before state 1 is written, so the level being
                                // unchecked is still counted. For example, if it is the only
                                // counted level with state 2, count is 1, which is less than 2,
                                // and the warning appears. Closing the dialog re-checks the box,
                                // which runs this listener again and writes state 2 back.
                                MessageDialog2 dialog = new MessageDialog2();
                                dialog.setOnCancelListener(new MessageDialog2.MessageDialogListener() {
                                    @Override
                                    public void onClose() {
                                        holder.checkBox.setChecked(true);
                                    }
                                });
                                dialog.showDetailMessage(context, context.getString(ResourceIds2.minimumLevelsTitle), context.getString(ResourceIds2.minimumLevelsText), context.getString(ResourceIds2.minimumLevelsButton));
                            });
                        }
                        // State 1 is written even when the warning is shown. It stays until the
                        // dialog's close handler re-checks the box.
                        progressStore.setLevelStateDirect(parentId, 2, group.getId(), entry.getId(), 1);
                        if(entry.isPremium()){
                            holder.stateIcon.setImageResource(ResourceIds.levelIconPremium);
                        }else{
                            holder.stateIcon.setImageResource(ResourceIds.levelIconDefault);
                        }
                        holder.numberText.setTextColor(uncheckedColor);
                        holder.numberText.setText(AppUtils.toPersianDigits(context, position + 1));
                    }
                    if (listener != null) listener.onChanged();
                });
            }
            break;

            // Same flow as mode 2 but with the phrases count format and mode 3 in every store
            // call. Here the close listener is attached after the dialog is shown.
            case 3: {
                Integer numberItems = getNumberItems(modeType, entry.getId());
                if (numberItems > 0) {
                    holder.subtitle.setText(context.getResources().getString(ResourceIds2.phrasesCountFormat, String.valueOf(numberItems)));
                } else {
                    holder.subtitle.setText("");
                }
                holder.checkBox.setButtonDrawable(ResourceIds.levelCheckBoxButton);

                if (progressStore.isLevelAvailable(parentId, 3, group.getId(), entry.getId(), unlockAll)) {
                    holder.checkBox.setChecked(true);
                    holder.numberText.setTextColor(checkedColor);
                    if(entry.isPremium()){
                        holder.stateIcon.setImageResource(ResourceIds.levelIconCheckedPremium);
                    }else{
                        holder.stateIcon.setImageResource(ResourceIds.levelIconChecked);
                    }
                    holder.numberText.setText(AppUtils.toPersianDigits(context, position + 1));

                } else {
                    holder.checkBox.setChecked(false);
                    if (entry.isPremium()) {
                        holder.stateIcon.setImageResource(ResourceIds.levelIconPremium);
                    }
                }
                holder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    if (isChecked) {
                        progressStore.setLevelStateDirect(parentId, 3, group.getId(), entry.getId(), 2);
                        if(entry.isPremium()){
                            holder.stateIcon.setImageResource(ResourceIds.levelIconCheckedPremium);
                        }else{
                            holder.stateIcon.setImageResource(ResourceIds.levelIconChecked);
                        }
                        holder.numberText.setTextColor(checkedColor);
                        holder.numberText.setText(AppUtils.toPersianDigits(context, position + 1));
                    } else {
                        // Too few levels would stay selected: warn and re-check on close
                        if (canAddSelection(parentId, 3)) {
                            ((BaseActivity) context).runOnUiThread(() -> {
                                MessageDialog2 dialog = new MessageDialog2();
                                dialog.showDetailMessage(context, context.getString(ResourceIds2.minimumLevelsTitle), context.getString(ResourceIds2.minimumLevelsText), context.getString(ResourceIds2.minimumLevelsButton));
                                dialog.setOnCancelListener(new MessageDialog2.MessageDialogListener() {
                                    @Override
                                    public void onClose() {
                                        holder.checkBox.setChecked(true);
                                    }
                                });
                            });
                        }
                        progressStore.setLevelStateDirect(parentId, 3, group.getId(), entry.getId(), 1);
                        holder.stateIcon.setImageResource(ResourceIds.levelIconDefault);
                        if(entry.isPremium()){
                            holder.stateIcon.setImageResource(ResourceIds.levelIconPremium);
                        }else{
                            holder.stateIcon.setImageResource(ResourceIds.levelIconDefault);
                        }
                        holder.numberText.setTextColor(uncheckedColor);
                        holder.numberText.setText(AppUtils.toPersianDigits(context, position + 1));
                    }
                    if (listener != null) listener.onChanged();
                });
            }
            break;
        }
        // Runs after the mode branch so the checkbox and lock icon visibility always match the
        // stored state, whatever the mode.
        updateStateIcons(holder.checkBox, holder.lockIcon, group, entry);
        // The tag encodes mode, parent, group and level. For example, mode 2, parent 7, group 3
        // and level 15 give "2_7_3_15_bar".
        holder.progressTotal.setTag(modeType + "_" + parentId + "_" + group.getId() + "_" + entry.getId() + "_bar");
        (new AlphaTouchListener(holder.barLayout, true)).setTouchListener(new AlphaTouchListener.AlphaTouchCallback(){
            @Override
            public boolean onTouched(View view) {
                // Icon 0 means the checkbox is showing. Toggling it fires the checkbox listener,
                // which writes the new state and notifies the ChangeListener.
                if (getStateIcon(group, entry) == 0) {
                    holder.checkBox.toggle();
                } else {
                    // Connection type 1 asks before downloading and type 0 shows that downloading is
                    // unavailable. Any other value starts or cancels the download at once.
                    int promptState = AppUtils.getConnectionType(context);
                    if (promptState == 1) {
                        ConfirmDialog dialog = new ConfirmDialog(context);
                        dialog.showSimple(context.getResources().getString(ResourceIds2.downloadPromptTitle),
                                context.getResources().getString(ResourceIds2.downloadPromptText),
                                context.getResources().getString(ResourceIds2.downloadPromptAccept),
                                context.getResources().getString(ResourceIds2.downloadPromptDecline), true);
                        dialog.setChoiceListeners(new ConfirmDialog.ChoiceListener() {
                            @Override
                            public boolean onPositive() {
                                // Uses the holder's current adapter position at tap time rather
                                // than the position captured when the row was bound, because rows
                                // may have moved since.
                                saveSelection(parentId, modeType, group.getId(), entry.getId(), holder.getBindingAdapterPosition());
                                return false;
                            }

                            @Override
                            public boolean onNegative() {
                                return false;
                            }
                        });
                    } else if (promptState == 0) {
                        MessageDialog2 dialog = new MessageDialog2();
                        dialog.showMessage(context, context.getString(ResourceIds2.downloadUnavailableTitle), context.getString(ResourceIds2.downloadUnavailableText));
                    } else {
                        // Any connection type other than 0 or 1 goes straight to saveSelection
                        // without a prompt.
                        saveSelection(parentId, modeType, group.getId(), entry.getId(), holder.getBindingAdapterPosition());
                    }
                }
                // Re-reads the stored state after the tap so the checkbox and icon reflect it.
                updateStateIcons(holder.checkBox, holder.lockIcon, group, entry);
                return false;
            }

        });

        // Only rows showing the checkbox get real progress. Every other state shows the single
        // locked bar.
        if(getStateIcon(group, entry)==0){
            holder.progressLocked.setVisibility(View.GONE);
            holder.progressFirst.setVisibility(View.VISIBLE);
            holder.progressSecond.setVisibility(View.VISIBLE);
            holder.progressThird.setVisibility(View.VISIBLE);
            // The bars are stacked. For values {20, 10, 30}, the first bar shows 50, the second 40
            // and the third 30, so each shorter bar is drawn over the longer one.
            float[] values = new ProgressBarCalculator().calculateProgress(context, parentId, modeType, String.valueOf(entry.getId()));
            AppUtils.animateProgressBar(holder.progressFirst, values[0] + values[2]);
            AppUtils.animateProgressBar(holder.progressSecond, values[1] + values[2]);
            AppUtils.animateProgressBar(holder.progressThird, values[2]);
        }else{
            holder.progressLocked.setVisibility(View.VISIBLE);
            holder.progressFirst.setVisibility(View.GONE);
            holder.progressSecond.setVisibility(View.GONE);
            holder.progressThird.setVisibility(View.GONE);
        }

        // Only locked levels (state 4) get this handler. It is attached to the same bar after the
        // general handler above.
        if (getStateIcon(group, entry) == ResourceIds.levelStateLockedIcon) {
            (new AlphaTouchListener(holder.barLayout, true)).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View view) {
                    ConfirmDialog dialog = new ConfirmDialog(context);
                    dialog.showSimple(context.getString(ResourceIds2.lockedLevelTitle), context.getString(ResourceIds2.lockedLevelText), context.getString(ResourceIds2.lockedLevelAccept), context.getString(ResourceIds2.lockedLevelDecline), true);
                    dialog.setChoiceListeners(new ConfirmDialog.ChoiceListener() {
                        @Override
                        public boolean onPositive() {
                            // The topics screen opens only when the context is a MainActivity. Any
                            // other context just gets the dialog.
                            if (context instanceof MainActivity) {
                                ((MainActivity) context).openTopicsFragment();
                            }
                            return false;
                        }

                        @Override
                        public boolean onNegative() {
                            return false;
                        }
                    });
                    return false;
                }
            });
        }
    }

    /**
     * Starts or cancels the download for one level, depending on its current stored state.
     * position is the row to refresh once a started download reports back through its callback.
     */
    public void saveSelection(int parentId, Integer modeType, Integer id, Integer id1, int position) {
        if(!initialized) {
            initialized = true;
            FileDownloaderUtil.getInstance(context, this.unlockAll).setContext(context);
        }
        // Recomputes unlockAll for the stored language before reading the state. getLevelState
        // below and all later binds use this value.
        this.unlockAll= SubscriptionManager.getInstance(context).isActiveForCourse(AppUtils.getStoredLanguageId(context));
        LevelStateStore store = (new LevelStateStore(context));
        // Only states 5 and 3 act here. Any other state returns without contacting the downloader.
        int level = store.getLevelState(parentId, modeType, id, id1, this.unlockAll);
        // State 5 starts the level download, state 3 cancels the running one
        switch(level) {
            case 5:
                FileDownloaderUtil.getInstance(context, this.unlockAll).startLevelDownloadWithCallback(
                        modeType, parentId, id, id1,
                        () -> {
                            // Calls notifyItemChanged, so the row is rebound and reads the state
                            // anew once the download callback runs.
                            refreshItem(position);
                        }
                );
                break;
            // State 3 is the downloading state, so a tap during a download cancels the task for
            // this mode, parent, group and level.
            case 3:
                FileDownloaderUtil.getInstance(context, this.unlockAll).cancelTask(modeType, parentId, id, id1);
        }
    }

    /**
     * Shows exactly one of the checkbox and the state icon. Icon 0 means the checkbox is shown.
     */
    private void updateStateIcons(CheckBox checkBox, ImageView iconView, LessonResult group, LessonResult.LessonEntry entry) {
        int stateIcon = getStateIcon(group, entry);
        if (stateIcon == 0) {
            checkBox.setVisibility(View.VISIBLE);
            // Clearing the image stops a recycled row from keeping the icon of an earlier level.
            iconView.setImageResource(0);
            iconView.setVisibility(View.GONE);
        } else {
            checkBox.setVisibility(View.GONE);
            iconView.setImageResource(stateIcon);
            iconView.setVisibility(View.VISIBLE);
        }
    }

    // Icon for the level's state, 0 when the checkbox is shown instead
    private int getStateIcon(LessonResult group, LessonResult.LessonEntry entry) {
        // State 5 maps to the download icon, 4 to locked and 3 to downloading. Every other state,
        // including 1 and 2, maps to 0 and keeps the checkbox.
        int state = progressStore.getLevelState(parentId, modeType, group.getId(), entry.getId(), this.unlockAll);
        switch (state) {
            case 5:
                return ResourceIds.levelStateDownloadIcon;
            case 4:
                return ResourceIds.levelStateLockedIcon;
            case 3:
                return ResourceIds.levelStateDownloadingIcon;
            default:
                return 0;
        }
    }

    /**
     * Reads the item count for a level from the database that matches the mode. Mode 2 uses words
     * and mode 3 uses phrases, while any other mode opens no database and returns -1.
     */
    private Integer getNumberItems(Integer modeType, Integer levelId) {
        Integer ret = -1;
        LearningDatabase database = null;
        switch (modeType) {
            case 2:
                database = WordsDbHelper.getWordsInstance(context);
                break;
            case 3:
                database = PhrasesDatabase.getInstance(context);
                break;
        }
        if (database != null) {
            // Only the first matching row is read. If the query returns no rows, the result stays
            // -1.
            Cursor c = database.query("Select NumberItems from Category where LevelID = " + levelId);
            if (c != null) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    ret = c.getInt(0);
                }
                // The cursor is closed whether or not a row was read.
                c.close();
            }
        }
        return ret;
    }

    // True when fewer than two levels are selected
    private boolean canAddSelection(int parentId, int modeType) {
        // Counts levels with state 2 whose levelId is 1, or every state-2 level once unlockAll is
        // set. For example, with unlockAll set and two levels at state 2, count is 2 and the
        // method returns false. With one such level it returns true.
        final int maxSelected = 2;
        int count = 0;
        LevelStateStore store = new LevelStateStore(context);
        ArrayList<LevelStateStore.LevelState> states = store.getAllLevelsState(parentId, modeType);
        for (LevelStateStore.LevelState s : states) {
            if (s.getState() == 2 &&
                    (s.getLevelId() == 1 || (unlockAll))
            ) {
                count++;
            }
        }
        return count < maxSelected;
    }

    /**
     * notifyItemChanged makes RecyclerView call onBindViewHolder again for that position, which
     * re-reads all state.
     */
    private void refreshItem(int position) {
        notifyItemChanged(position);
    }

}
