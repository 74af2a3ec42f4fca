/*
 * Shows a themed, title-less rating prompt with a rate button and a no-thanks button, and records
 * the answer for the numeric source given at construction. A ConfirmCallback, kept in a lazily
 * created holder, fires on cancel and on both buttons. Rating closes the dialog and hands off to
 * openRatingScreen. Declining or cancelling writes rate state for the source, and source 100 also
 * writes the general rate state. The context must be an Activity because each show path casts it.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import achievements.AlphaTouchListener;

import app.endgame.InAppNotifier;
import app.resources.ResourceIdsBatch;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

public class RatePromptDialog extends BaseDialog {

    public interface ConfirmCallback {
        void onConfirm();
    }

    public static class ConfirmListenerHolder {
        public ConfirmCallback callback;
    }

    public final Context context;
    public final int source;

    public ConfirmListenerHolder listenerHolder;

    public RatePromptDialog(Context context, int source) {
        this.dialog = new Dialog(context, ResourceIdsBatch.dialogTheme);
        this.context = context;
        this.source = source;
    }

    /**
     * Creates the holder on first use and reuses it afterwards, so setListener never finds a null
     * holder.
     */
    public final ConfirmListenerHolder ensureListenerHolder() {
        if (this.listenerHolder != null) return this.listenerHolder;
        this.listenerHolder = new ConfirmListenerHolder();
        return this.listenerHolder;
    }

    private void closeDialog() {
        this.dialog.dismiss();
    }

    /**
     * Dismisses a showing dialog and, unless the activity is finishing, shows a fresh Dialog at
     * once without animation and without any delay.
     */
    public DismissListener createRetryCallback() {
        return new DismissListener() {
            @Override
            public void onDismiss() {
                if (RatePromptDialog.this.dialog != null && RatePromptDialog.this.dialog.isShowing()) {
                    RatePromptDialog.this.closeDialog();
                }

                if (!((Activity) RatePromptDialog.this.context).isFinishing()) {
                    RatePromptDialog.this.dialog = new Dialog(RatePromptDialog.this.context, ResourceIdsBatch.dialogTheme);
                    RatePromptDialog.this.showDialog(false);
                }
            }
        };
    }

    /**
     * Logs the rating event only when hosted by a BaseAuthActivity, records the run time, then
     * asks the hosting activity for the in-app review.
     */
    public final void openRatingScreen() {
        if (this.context instanceof BaseAuthActivity) {
            ((BaseAuthActivity) this.context).logRateApp("Dialog");
        }
        AppUtils.recordFirstRunTime(this.context);
        if (this.context instanceof app.glide.BaseActivity) {
            ((app.glide.BaseActivity) this.context).requestInAppReview();
        }
    }

    public void setListener(ConfirmCallback callback) {
        ensureListenerHolder().callback = callback;
    }

    /**
     * Needs a Dialog with no content yet, because Android accepts window feature requests only
     * before content is set. The constructor and createRetryCallback each supply such a Dialog.
     */
    public void showDialog(boolean animated) {
        if (!((Activity) this.context).isFinishing()) {
            super.setDismissOnTap(false);

            this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.dialog.setContentView(ResourceIdsMain.ratePromptDialogLayout);

            setupWindow();

            final LinearLayout rateBut = this.dialog.findViewById(ViewIds.rateButton);
            final LinearLayout noThanksBut = this.dialog.findViewById(ViewIds.noThanksButton);

            // Cancelling counts as declining: the same preferences as the no-thanks button are
            // written, but no reminder is scheduled.
            this.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    AppPreferences.setRateAppStateFor(context, source);
                    if (source == 100) {
                        AppPreferences.setRateAppState(context);
                    }

                    if (listenerHolder != null && listenerHolder.callback != null) {
                        listenerHolder.callback.onConfirm();
                    }
                }
            });

            // The rating path writes no rate-state preference here. It fires the callback, starts
            // the animated close and then calls openRatingScreen.
            new AlphaTouchListener(rateBut, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View view) {

                    if (listenerHolder != null && listenerHolder.callback != null)
                        listenerHolder.callback.onConfirm();

                    RatePromptDialog.this.dismissAnimated();
                    RatePromptDialog.this.openRatingScreen();
                    return false;
                }
            });

            new AlphaTouchListener(noThanksBut, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View view) {

                    if (listenerHolder != null && listenerHolder.callback != null)
                        listenerHolder.callback.onConfirm();

                    RatePromptDialog.this.dismissAnimated();
                    // For source 100 both the per-source and the general rate state are set; every
                    // other source sets only its own.
                    AppPreferences.setRateAppStateFor(context, source);
                    if (source == 100) {
                        AppPreferences.setRateAppState(context);
                    }

                    // Only the no-thanks path schedules this reminder through InAppNotifier,
                    // passing the value 864000000L.
                    new InAppNotifier().scheduleLongReminder(context, 864000000L);

                    return false;
                }
            });

            if (animated) {
                showAnimated();
            } else {
                this.dialog.show();
            }
        }
    }

}
