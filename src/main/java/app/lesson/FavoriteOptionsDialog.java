/*
 * Builds an options dialog for a list entry: it works out from the list type and repository checks
 * which actions to offer, shows them as a list, and forwards the chosen one to a registered
 * listener. show must run to build the content; it first computes the two gating flags that
 * buildOptions reads, so the offered options reflect the latest show call. Each option carries a
 * numeric id that onOptionSelected maps to one listener method, and a selection, the cancel view
 * or a tap on the main layout each close the dialog. The listener sits in a lazily created holder
 * and can be set before or after show.
 */
package app.lesson;

import achievements.AlphaTouchListener;
import achievements.RemoteConfigReader;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters2.LessonAdapter;
import app.course.CourseItemRepository;
import app.dialog.BaseDialog;
import app.games.model.GameSettings;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsBatch;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.norvotix.utils.AppUtils;

import game.model.ListItem;

import java.util.ArrayList;

public class FavoriteOptionsDialog extends BaseDialog {

    public final Context context;
    /**
     * Recomputed on every show; gates the id-7 entry in list types 5 and 8.
     */
    public boolean showDeleteOption = true;
    /**
     * Recomputed on every show; gates the two sort entries, ids 8 and 9, in list types 5 and 8.
     */
    public boolean showMoveOptions = true;
    /**
     * Null until setListener or getListenerHolder runs; onOptionSelected reads the field directly
     * and dispatches nothing while it is null.
     */
    public DialogHolder listenerHolder;

    public FavoriteOptionsDialog(Context context) {
        this.context = context;
        // Only the themed dialog is created here; its content is set in show.
        dialog = new Dialog(context, ResourceIdsBatch.dialogTheme);
    }

    public void show(final String table_name, int currentFragment, int listType, int rootItemsCount, int itemId, int stage) {
        // The context must be an Activity; nothing is shown while that activity is finishing.
        if (((Activity) context).isFinishing()) return;

        // The no-title feature has to be requested before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(ResourceIdsMain.favoriteOptionsDialog);
        setupWindow();

        CourseItemRepository dbHelper = new CourseItemRepository(context, AppUtils.getStoredLanguageId(context));
        // Limits come from the remote config reader rather than a default GameSettings.
        GameSettings gameSettings = new RemoteConfigReader().getFavoriteLimits(context);

        // Example: with columnCount 3 and canAddItem true, stage 3 keeps the id-7 entry while
        // stage 4 drops it.
        showDeleteOption = dbHelper.canAddItem(table_name, itemId) && stage <= gameSettings.columnCount;
        // Both flags are set before buildOptions is called below, which reads them.
        showMoveOptions = dbHelper.canAddLeaf(table_name, itemId);

        View cancel = dialog.findViewById(ViewIds.dialogCancel);
        LinearLayout mainLayout = dialog.findViewById(ViewIds.dialogMainLayout);
        RecyclerView recyclerView = dialog.findViewById(ViewIds.optionsRecyclerView);
        LessonAdapter adapter = new LessonAdapter(
                context,
                buildOptions(currentFragment, listType, rootItemsCount)
        );

        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        // Item taps go to onOptionSelected, which dispatches first and then closes the dialog.
        adapter.setOnItemClickListener(this::onOptionSelected);

        cancel.setOnClickListener(v -> dismissAnimated());

        // A touch on the main layout closes the dialog just as the cancel view does.
        new AlphaTouchListener(mainLayout, true).setTouchListener(view -> {
            dismissAnimated();
            return false;
        });

        showAnimated();
    }

    public void setListener(OptionListener optionListener) {
        // Goes through getListenerHolder so the holder exists before the listener is stored; a
        // later call replaces the earlier listener.
        DialogHolder.setListener(getListenerHolder(), optionListener);
    }

    public final DialogHolder getListenerHolder() {
        return listenerHolder != null ? listenerHolder : (
                listenerHolder = new DialogHolder());
    }

    /**
     * Returns a raw list of ListItem entries in display order, whose ids must match the cases in
     * onOptionSelected; a list type not handled by the switch yields an empty list.
     */
    public final ArrayList buildOptions(int currentFragment, int listType, int rootItemsCount) {
        ArrayList list = new ArrayList<>();
        Resources res = context.getResources();

        switch (listType) {
            case 5:
                // Example: both flags true with rootItemsCount 2 give ids 7, 8, 9, 3, 5, 6; both
                // flags false with rootItemsCount 1 leave only id 3.
                if (showDeleteOption) {
                    list.add(new ListItem(7,
                            ResourceIds.iconShare,
                            res.getString(ResourceIds2.addGroupTitle))
                    );
                }

                if (showMoveOptions) {
                    list.add(new ListItem(8,
                            ResourceIds.iconSortSecond,
                            res.getString(ResourceIds2.sortSecondTitle))
                    );
                    list.add(new ListItem(9,
                            ResourceIds.iconSortThird,
                            res.getString(ResourceIds2.sortThirdTitle))
                    );
                }

                // Id 3 dispatches onDelete and is offered only in this type.
                list.add(new ListItem(3,
                        ResourceIds.iconEdit,
                        res.getString(ResourceIds2.editTitle),
                        res.getString(ResourceIds2.editDescription)));

                // Copy and close appear only when there is more than one root item; type 1 follows
                // the same rule.
                if (rootItemsCount > 1) {
                    list.add(new ListItem(5,
                            ResourceIds.iconCopy,
                            res.getString(ResourceIds2.copyTitle),
                            res.getString(ResourceIds2.copyDescription)));
                    list.add(new ListItem(6,
                            ResourceIds.iconCloseOption,
                            res.getString(ResourceIds2.closeTitle),
                            res.getString(ResourceIds2.closeDescription)));
                }
                break;

            case 1:
                // Type 1 offers remove, rename and edit, then copy and close under the root-count
                // rule.
                list.add(new ListItem(10,
                        ResourceIds.iconRemove,
                        res.getString(ResourceIds2.removeTitle),
                        res.getString(ResourceIds2.removeDescription)));
                // Id 1 dispatches to onRename.
                list.add(new ListItem(1,
                        ResourceIds.iconRename,
                        res.getString(ResourceIds2.renameTitle),
                        res.getString(ResourceIds2.renameDescription)));
                list.add(new ListItem(2,
                        ResourceIds.iconEdit,
                        res.getString(ResourceIds2.editTitle),
                        res.getString(ResourceIds2.editDescription)));

                if (rootItemsCount > 1) {
                    list.add(new ListItem(5,
                            ResourceIds.iconCopy,
                            res.getString(ResourceIds2.copyTitle),
                            res.getString(ResourceIds2.copyDescription)));
                    list.add(new ListItem(6,
                            ResourceIds.iconCloseOption,
                            res.getString(ResourceIds2.closeTitle),
                            res.getString(ResourceIds2.closeDescription)));
                }
                break;

            // Types 2 and 3 share remove, favorite and rename; type 2 then lists move before
            // restore, type 3 restore before move plus an edit entry with the subgroup
            // description.
            case 2:
                list.add(new ListItem(10,
                        ResourceIds.iconRemove,
                        res.getString(ResourceIds2.removeTitle),
                        res.getString(ResourceIds2.removeDescription)));
                list.add(new ListItem(4,
                        ResourceIds.iconFavorite,
                        res.getString(ResourceIds2.favoriteTitle),
                        res.getString(ResourceIds2.favoriteDescription)));
                list.add(new ListItem(1,
                        ResourceIds.iconRename,
                        res.getString(ResourceIds2.renameTitle),
                        res.getString(ResourceIds2.renameDescription)));
                list.add(new ListItem(12,
                        ResourceIds.iconMove,
                        res.getString(ResourceIds2.moveTitle),
                        res.getString(ResourceIds2.moveDescription)));
                list.add(new ListItem(11,
                        ResourceIds.iconRestore,
                        res.getString(ResourceIds2.restoreTitle),
                        res.getString(ResourceIds2.restoreDescription)));
                break;

            case 3:
                list.add(new ListItem(10,
                        ResourceIds.iconRemove,
                        res.getString(ResourceIds2.removeTitle),
                        res.getString(ResourceIds2.removeDescription)));
                list.add(new ListItem(4,
                        ResourceIds.iconFavorite,
                        res.getString(ResourceIds2.favoriteTitle),
                        res.getString(ResourceIds2.favoriteDescription)));
                list.add(new ListItem(1,
                        ResourceIds.iconRename,
                        res.getString(ResourceIds2.renameTitle),
                        res.getString(ResourceIds2.renameDescription)));
                list.add(new ListItem(11,
                        ResourceIds.iconRestore,
                        res.getString(ResourceIds2.restoreTitle),
                        res.getString(ResourceIds2.restoreDescription)));
                list.add(new ListItem(12,
                        ResourceIds.iconMove,
                        res.getString(ResourceIds2.moveTitle),
                        res.getString(ResourceIds2.moveDescription)));
                list.add(new ListItem(2,
                        ResourceIds.iconEdit,
                        res.getString(ResourceIds2.editTitle),
                        res.getString(ResourceIds2.editSubgroupDescription)));
                break;

            // Type 6 offers remove, rename and edit with the subgroup description, with no
            // favorite, move or restore.
            case 6:
                list.add(new ListItem(10,
                        ResourceIds.iconRemove,
                        res.getString(ResourceIds2.removeTitle),
                        res.getString(ResourceIds2.removeDescription)));
                list.add(new ListItem(1,
                        ResourceIds.iconRename,
                        res.getString(ResourceIds2.renameTitle),
                        res.getString(ResourceIds2.renameDescription)));
                list.add(new ListItem(2,
                        ResourceIds.iconEdit,
                        res.getString(ResourceIds2.editTitle),
                        res.getString(ResourceIds2.editSubgroupDescription)));
                break;

            // Type 7 offers edit alone.
            case 7:
                list.add(new ListItem(2,
                        ResourceIds.iconEdit,
                        res.getString(ResourceIds2.editTitle),
                        res.getString(ResourceIds2.editDescription)));
                break;

            // Type 4 offers restore, move and edit with a restore-specific description, without
            // remove.
            case 4:
                list.add(new ListItem(11,
                        ResourceIds.iconRestore,
                        res.getString(ResourceIds2.restoreTitle),
                        res.getString(ResourceIds2.restoreDescription)));
                list.add(new ListItem(12,
                        ResourceIds.iconMove,
                        res.getString(ResourceIds2.moveTitle),
                        res.getString(ResourceIds2.moveDescription)));
                list.add(new ListItem(2,
                        ResourceIds.iconEdit,
                        res.getString(ResourceIds2.editTitle),
                        res.getString(ResourceIds2.editRestoreDescription)));
                break;

            // Type 8 is the flag-gated head of type 5 without edit, copy or close, so it is empty
            // when both flags are false.
            case 8:
                if (showDeleteOption) {
                    list.add(new ListItem(7,
                            ResourceIds.iconShare,
                            res.getString(ResourceIds2.addGroupTitle)));
                }
                if (showMoveOptions) {
                    list.add(new ListItem(8,
                            ResourceIds.iconSortSecond,
                            res.getString(ResourceIds2.sortSecondTitle)));
                    list.add(new ListItem(9,
                            ResourceIds.iconSortThird,
                            res.getString(ResourceIds2.sortThirdTitle)));
                }
                break;
        }
        return list;
    }

    /**
     * Ids map as 1 rename, 2 edit, 3 delete, 4 favorite, 5 copy, 6 close, 7 share, 8 and 9 sort
     * change, 10 remove, 11 restore and 12 move.
     */
    public final void onOptionSelected(ListItem listItem) {
        // Without a listener nothing is dispatched, yet the dialog still closes below.
        if (listenerHolder != null && DialogHolder.getListener(listenerHolder) != null) {
            switch (listItem.getId()) {
                case 2:
                    DialogHolder.getListener(listenerHolder).onEdit();
                    break;
                case 12:
                    DialogHolder.getListener(listenerHolder).onMove();
                    break;
                case 3:
                    DialogHolder.getListener(listenerHolder).onDelete();
                    break;
                case 6:
                    DialogHolder.getListener(listenerHolder).onClose();
                    break;
                case 5:
                    DialogHolder.getListener(listenerHolder).onCopy();
                    break;
                case 4:
                    DialogHolder.getListener(listenerHolder).onFavorite();
                    break;
                case 11:
                    DialogHolder.getListener(listenerHolder).onRestore();
                    break;
                case 7:
                    DialogHolder.getListener(listenerHolder).onShare();
                    break;
                case 1:
                    DialogHolder.getListener(listenerHolder).onRename();
                    break;
                case 8:
                    // Sort ids become sort types here: id 8 passes 2 and id 9 passes 3.
                    DialogHolder.getListener(listenerHolder).onSortChanged(2);
                    break;
                case 9:
                    DialogHolder.getListener(listenerHolder).onSortChanged(3);
                    break;
                case 10:
                    DialogHolder.getListener(listenerHolder).onRemove();
                    break;
                // Unknown ids only close the dialog.
                default:
                    break;
            }
        }
        // Closing follows the callback, so the listener runs while the dialog is still open.
        dismissAnimated();
    }

    /**
     * Mutable box for the option listener, reached through static helpers that take the holder as
     * an argument; the holder must not be null.
     */
    public static class DialogHolder {
        public OptionListener listener;

        public static OptionListener getListener(DialogHolder holder) {
            return holder.listener;
        }

        public static void setListener(DialogHolder holder, OptionListener listener) {
            holder.listener = listener;
        }
    }

    /**
     * One method per option id; only onSortChanged carries a value, the sort type derived from ids
     * 8 and 9.
     */
    public interface OptionListener {
        void onSortChanged(int sortType);
        void onRestore();
        void onEdit();
        void onDelete();
        void onMove();
        void onFavorite();
        void onCopy();
        void onRename();
        void onRemove();
        void onClose();
        void onShare();
    }
}
