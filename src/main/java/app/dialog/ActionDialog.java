/*
 * Shows a themed, title-less action dialog built from a layout resource, and wires its cancel
 * action, a reset-skills button, a dismiss button and a "don't show" checkbox. A DismissCallback,
 * kept in a lazily created holder, fires on cancel and on both buttons before any closing.
 * showDialog can run again on the same instance because it swaps in a new Dialog once the current
 * one has a window decor. createRecreator relies on this to rebuild the dialog a second after
 * tearing it down. The context must be an Activity, since each path casts it to check isFinishing.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import achievements.AlphaTouchListener;

import app.games.model.RangeInfo;
import app.resources.ResourceIdsBatch;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.norvotix.utils.AppPreferences;

public class ActionDialog extends BaseDialog {

    public interface DismissCallback {
        void onDismiss();
    }

    /**
     * Handlers read listenerHolder.callback only when they fire, so a callback set after
     * showDialog is still used. The holder and the callback may both be null.
     */
    public static class DismissListenerHolder {
        public DismissCallback callback;
    }

    public final Context context;
    public DismissListenerHolder listenerHolder;


    public ActionDialog(Context context) {
        this.dialog = new Dialog(context, ResourceIdsBatch.dialogTheme);
        this.context = context;
    }

    /**
     * Must be called on a thread with a Looper, since new Handler() binds to that thread. The
     * listener closes a showing dialog and, unless the activity is finishing, rebuilds it after
     * postDelayed's 1000 ms, which is one second.
     */
    public DismissListener createRecreator() {
        return new DismissListener() {
            @Override
            public void onDismiss() {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                if (!((Activity) context).isFinishing()) {

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again because the activity may begin finishing during the
                            // one-second wait.
                            if (!((Activity) context).isFinishing()) {

                                // A new Dialog has no decor view yet, so showDialog skips its
                                // replace step and can set content on this one.
                                dialog = new Dialog(context, ResourceIdsBatch.dialogTheme);

                                showDialog(false);
                            }
                        }
                    }, 1000);
                }
            }
        };
    }

    public final DismissListenerHolder ensureListenerHolder() {
        if (listenerHolder != null) return listenerHolder;
        listenerHolder = new DismissListenerHolder();
        return listenerHolder;
    }

    public void setListener(DismissCallback callback) {
        ensureListenerHolder().callback = callback;
    }

    public void showDialog(boolean animated) {
        if (!((Activity) this.context).isFinishing()) {

            // A dialog shown before (on screen or dismissed) is replaced by a new one, since
            // content and window features cannot be set again once its content is set.
            if (dialog != null && dialog.getWindow().peekDecorView() != null) {
                dialog.dismiss();

                dialog = new Dialog(context, ResourceIdsBatch.dialogTheme);
            }

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(ResourceIdsMain.actionDialogLayout);

            setupWindow();

            // Cancelling only fires the callback: no event is posted and no animation runs.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if (listenerHolder != null && listenerHolder.callback != null)
                        listenerHolder.callback.onDismiss();
                }
            });

            LinearLayout resetSkills = dialog.findViewById(ViewIds.resetSkillsButton);
            new AlphaTouchListener(resetSkills, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View view) {

                    if (listenerHolder != null && listenerHolder.callback != null)
                        listenerHolder.callback.onDismiss();

                    ActionDialog.this.dismissAnimated();
                    return false;
                }
            });

            LinearLayout dismiss = dialog.findViewById(ViewIds.dismissButton);
            new AlphaTouchListener(dismiss, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View view) {

                    if (listenerHolder != null && listenerHolder.callback != null)
                        listenerHolder.callback.onDismiss();

                    // Only the dismiss path posts this RangeInfo(10) to the default EventBus,
                    // after the callback and before the dialog closes.
                    org.greenrobot.eventbus.EventBus.getDefault().post(new RangeInfo(10));

                    ActionDialog.this.dismissAnimated();

                    return false;
                }
            });

            final CheckBox checkDontShow = dialog.findViewById(ViewIds.dontShowCheckBox);
            checkDontShow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton choice, boolean isChecked) {
                    // Stores the inverse of the tick: a checked box saves false and an unchecked
                    // box saves true.
                    AppPreferences.setLevelWarningShow(context, !isChecked);
                }
            });

            final LinearLayout dontShowAgain = dialog.findViewById(ViewIds.dontShowAgainLayout);
            // The row is optional in the layout. When it is present, tapping it toggles the
            // checkbox, which fires the listener above and so updates the preference.
            if (dontShowAgain != null) {
                dontShowAgain.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (checkDontShow != null) {
                            checkDontShow.toggle();
                        }
                    }
                });
            }

            if (animated) {
                showAnimated();
            } else {
                dialog.show();
            }
        }
    }
}
