/*
 * Shows a confirm-or-cancel dialog and, however it closes, stores a skip day and step in
 * preferences before telling the registered ChoiceListener the outcome. showItems saves the list,
 * inflates the layout, attaches the dismiss listener and both button handlers, then shows the
 * dialog. The buttons only set state and dismiss, and all reporting happens in the dismiss
 * listener, which reads isOk to pick the branch. createReloadCallback returns a DismissListener
 * that closes the current dialog silently and rebuilds it from the saved list.
 */
package app.dialog2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import app.dialog.BaseDialog;
import app.dialog.DismissListener;
import app.progress.StudyTimeTracker;
import app.resources.ResourceIdsBatch;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;
import achievements.AlphaTouchListener;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.textview.TextViewCustom;

import java.util.ArrayList;

public class ChoiceDialog extends BaseDialog {

    public final Context context;
    /**
     * Starts false and is set true only by the confirm handler; the dismiss listener reads it to
     * choose between onConfirmed and onCancelled.
     */
    public boolean isOk = false;
    /**
     * Last list given to showItems, kept so the reload callback can rebuild the dialog with it.
     */
    public ArrayList arr;
    /**
     * Null until ensureCallbackHolder runs, which is why the dismiss listener checks it before
     * use.
     */
    public CallbackHolder callbackHolder;

    public interface ChoiceListener {
        void onConfirmed();
        void onCancelled();
    }

    public ChoiceDialog(Context context) {
        super();
        this.dialog = new Dialog(context, ResourceIdsBatch.dialogTheme);
        this.context = context;
    }

    /**
     * hideDialog detaches the dismiss listener first, so a reload neither writes preferences nor
     * calls the ChoiceListener. A fresh Dialog is needed because showItems requests a window
     * feature, which must happen before content is set.
     */
    public DismissListener createReloadCallback() {
        return new DismissListener() {
            @Override
            public void onDismiss() {
                if (dialog != null && dialog.isShowing())
                    hideDialog();
                // The cast assumes context is an Activity, and nothing is rebuilt once that
                // Activity is finishing.
                if (!((Activity) context).isFinishing()) {
                    dialog = new Dialog(context, ResourceIdsBatch.dialogTheme);
                    showItems(arr);
                }
            }
        };
    }

    public CallbackHolder ensureCallbackHolder() {
        return this.callbackHolder != null ? this.callbackHolder : (this.callbackHolder = new CallbackHolder());
    }

    public void setChoiceListener(ChoiceListener listener) {
        ensureCallbackHolder().listener = listener;
    }

    public void showItems(ArrayList items) {
        this.arr = items;
        if (!((Activity) context).isFinishing()) {
            setDismissOnTap(false);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(ResourceIdsMain.choiceDialogLayout);

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Preferences are keyed by the stored language id, so each language keeps its
                    // own skip state.
                    int currentLang = AppUtils.getStoredLanguageId(context);

                    int todaysAppDaysCount = new StudyTimeTracker().getTotalDays(context, currentLang);

                    AppPreferences.setFindPairsSkipTimestamp(context, currentLang, todaysAppDaysCount);
                    // Passes true when the dialog closed any way other than through the confirm
                    // button.
                    AppPreferences.updateFindPairsSkipStep(context, currentLang, !isOk);

                    if (isOk) {
                        if (callbackHolder != null && callbackHolder.listener != null) {
                            callbackHolder.listener.onConfirmed();
                        }
                    } else {
                        if (callbackHolder != null && callbackHolder.listener != null) {
                            callbackHolder.listener.onCancelled();
                        }
                    }
                }
            });

            setupWindow();

            TextViewCustom firstValue = dialog.findViewById(ViewIds.firstValueText);
            TextViewCustom secondValue = dialog.findViewById(ViewIds.secondValueText);
            TextView thirdValue = (TextViewCustom) dialog.findViewById(ViewIds.thirdValueText);
            TextView fourthValue = (TextViewCustom) dialog.findViewById(ViewIds.fourthValueText);
            View btnPositive = dialog.findViewById(ViewIds.confirmButton);
            View btnNegative = dialog.findViewById(ViewIds.cancelButton);

            firstValue.setText("" + 20);
            secondValue.setText("" + 40);
            thirdValue.setText("" + 1);
            fourthValue.setText("" + 1);

            AlphaTouchListener listener = new AlphaTouchListener(btnPositive, true);
            listener.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View view) {
                    // Must be set before dismissDialog so the dismiss listener sees the
                    // confirmation.
                    isOk = true;
                    dismissDialog();
                    return false;
                }
            });

            AlphaTouchListener cancelListener = new AlphaTouchListener(btnNegative, true);
            cancelListener.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View view) {
                    // Leaves isOk as it is, so the dismiss listener takes the cancel branch unless
                    // isOk was already true.
                    dismissDialog();
                    return false;
                }
            });

            showAnimated();
        }
    }

    private void hideDialog() {
        // Cleared before dismiss so this close skips the preference writes and the listener calls.
        dialog.setOnDismissListener(null);
        dialog.dismiss();
    }

    public static class CallbackHolder {
        public ChoiceListener listener;
    }
}
