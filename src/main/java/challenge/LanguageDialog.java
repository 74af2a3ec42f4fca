/*
 * Builds and shows a blurred confirm-or-cancel dialog whose text includes the time until the next
 * challenge, and reports the choice to an optional ChoiceListener. Both buttons dismiss the dialog
 * with animation before calling the listener. A cancel made without the buttons also reports
 * onCancelled. createDismissCallback returns a hook that closes the current dialog and, while the
 * activity is not finishing, rebuilds a fresh one shown without animation.
 */
package challenge;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;

import achievements.AlphaTouchListener;

import app.dialog.BaseDialog;
import app.dialog.DismissListener;

import app.resources.ResourceIds2;
import app.resources.ResourceIdsBatch;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.norvotix.widgets.textview.TextViewCustom;

public class LanguageDialog extends BaseDialog {

    /**
     * Must be an Activity, since it is cast to one to check isFinishing.
     */
    private final Context context;
    /**
     * Created lazily by setCallback. It stays on this object across dialog rebuilds, so the
     * listener is kept.
     */
    private CallbackHolder holder;

    public interface ChoiceListener {
        void onConfirmed();
        void onCancelled();
    }

    public LanguageDialog(Context context) {
        this.context = context;
        dialog = new Dialog(context, ResourceIdsBatch.BlurDialog);
    }

    private static class CallbackHolder {
        private ChoiceListener callback;
    }

    public void show() {
        showDialog(true);
    }

    private void showDialog(final boolean showAnimated) {
        // Returns early for a finishing activity, so no window is added for an activity that is
        // closing.
        if (context == null || ((Activity) context).isFinishing()) {
            return;
        }
        // requestWindowFeature is only allowed before setContentView, so each call needs a Dialog
        // that has no content yet.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(ResourceIdsMain.dialog_language_layout);
        setupWindow();

        View tvConfirm = dialog.findViewById(ViewIds.btnOk);
        View tvCancel = dialog.findViewById(ViewIds.btnCancel);
        TextViewCustom tvContent = dialog.findViewById(ViewIds.uuidTextView);

        ChallengeManager challengeManager = new ChallengeManager();
        // Only the first two entries are read, as the two arguments of the content string.
        String[] time = challengeManager.getTimeUntilNext();

        tvContent.setTextHtml(context.getResources().getString(ResourceIds2.language_dialog_content, time[0], time[1]));

        new AlphaTouchListener(tvConfirm, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View anotherView) {
                dismissAnimated();

                if (holder != null && holder.callback != null) {
                    holder.callback.onConfirmed();
                }

                return false;
            }
        });

        new AlphaTouchListener(tvCancel, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View anotherView) {
                dismissAnimated();

                if (holder != null && holder.callback != null) {
                    holder.callback.onCancelled();
                }

                return false;
            }
        });

        // Covers cancels not made through the buttons, such as a back press.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (holder != null && holder.callback != null) {
                    holder.callback.onCancelled();
                }
            }
        });

        if (showAnimated) {
            showAnimated();
        } else {
            dialog.show();
        }
    }

    public DismissListener createDismissCallback() {
        return new DismissListener() {
            @Override
            public void onDismiss() {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                if (!((Activity)context).isFinishing()) {
                    // A new Dialog is built because showDialog requests a window feature again,
                    // which the old dialog, already holding content, cannot accept.
                    dialog = new Dialog(context, ResourceIdsBatch.BlurDialog);
                    showDialog(false);
                }
            }
        };
    }

    private CallbackHolder getOrCreateHolder() {
        if (holder != null) {
            return holder;
        }
        holder = new CallbackHolder();
        return holder;
    }

    public void setCallback(ChoiceListener callback) {
        getOrCreateHolder().callback = callback;
    }
}
