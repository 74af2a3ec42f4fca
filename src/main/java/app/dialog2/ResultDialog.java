/*
 * Shows a one-button result dialog and reports each dismissal to an optional listener. initViews
 * inflates the layout, attaches the dismiss listener, wires the close button to dismiss, then
 * shows the dialog. The listener lives in a lazily created holder that is read only at dismissal,
 * so it can be set before or after initViews.
 */
package app.dialog2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.norvotix.widgets.textview.TextViewCustom;

import achievements.AlphaTouchListener;
import app.dialog.BaseDialog;
import app.resources.ResourceIdsBatch;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

public class ResultDialog extends BaseDialog {

    public final Context context;
    /**
     * Null until ensureHolder runs; the dismiss listener checks it when the dialog closes, not
     * when initViews runs.
     */
    public ListenerHolder holder;

    /**
     * Separate from app.dialog.DismissListener; this one is called after the dialog has closed.
     */
    public interface DismissListener {
        void onDismissed();
    }

    public ResultDialog(Context context) {
        super();
        this.dialog = new Dialog(context, ResourceIdsBatch.dialogTheme);
        this.context = context;
    }

    public ListenerHolder ensureHolder() {
        return this.holder != null ? this.holder : (this.holder = new ListenerHolder());
    }

    public void setListener(DismissListener listener) {
        ensureHolder().listener = listener;
    }

    public void initViews() {
        // The cast assumes context is an Activity; while it is finishing nothing is built or
        // shown.
        if (!((Activity) context).isFinishing()) {
            // Requested before setContentView, as Android requires for window features.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(ResourceIdsMain.resultDialogLayout);

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (holder != null && holder.listener != null) {
                        holder.listener.onDismissed();
                    }
                }
            });

            setupWindow();

            TextViewCustom firstValue = dialog.findViewById(ViewIds.firstValueText);
            TextViewCustom secondValue = dialog.findViewById(ViewIds.secondValueText);
            TextView thirdValue = (TextViewCustom) dialog.findViewById(ViewIds.thirdValueText);
            TextView fourthValue = (TextViewCustom) dialog.findViewById(ViewIds.fourthValueText);
            View btnPositive = dialog.findViewById(ViewIds.closeButton);

            firstValue.setText("" + 20);
            secondValue.setText("" + 40);
            thirdValue.setText("" + 1);
            fourthValue.setText("" + 1);

            AlphaTouchListener listener = new AlphaTouchListener(btnPositive, true);
            listener.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View view) {
                    // Nothing to record here, because the dismiss listener does all reporting.
                    dismissDialog();
                    return false;
                }
            });

            showAnimated();
        }
    }

    public static class ListenerHolder {
        public DismissListener listener;
    }
}
