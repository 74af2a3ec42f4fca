package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import app.resources.ResourceIdsBatch;

import com.norvotix.utils.AppUtils;

/**
 * A message with a title and one close button. The cancel listener hears every way the dialog
 * closes: the button, back press or a tap outside.
 */
public class MessageDialog2 extends BaseDialog
{
    public Context context;
    public MessageDialogListener cancelListener;
    public MessageDismissCallback dismissCallback;
    public String title, message, closeText;

    public MessageDialog2()
    {
    }

    public MessageDialog2(Context context)
    {
        this.context = context;
    }

    public void setOnCancelListener(MessageDialogListener listener)
    {
        this.cancelListener = listener;
    }

    public void setCallback(MessageDismissCallback callback)
    {
        this.dismissCallback = callback;
    }

    public void showMessage(Context context, String title, String message)
    {
        showDetailMessage(context, title, message, context.getString(android.R.string.ok));
    }

    public void showDetailMessage(Context context, String title, String message, String closeText)
    {
        this.context = context;
        this.title = title;
        this.message = message;
        this.closeText = closeText;
        if (context instanceof Activity && ((Activity) context).isFinishing()) return;

        dialog = new Dialog(context, ResourceIdsBatch.dialog_theme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        TextView close = textButton(context, closeText);
        dialog.setContentView(buildCard(context, title, AppUtils.fromHtml(message), close));
        setupWindow();
        dialog.setOnDismissListener(d -> {
            if (cancelListener != null) cancelListener.onClose();
            if (dismissCallback != null) dismissCallback.onDismiss();
        });
        close.setOnClickListener(v -> dismissAnimated());
        showAnimated();
    }

    /** Shows the last message again, e.g. with new text, or the one given at construction when shown from the prompt queue. */
    public void showDialog(boolean cancelable)
    {
        showDetailMessage(context, title, message, closeText != null ? closeText : context.getString(android.R.string.ok));
        if (dialog != null) dialog.setCancelable(cancelable);
    }

    /** A hook that closes this message. */
    public DismissListener createCloseListener()
    {
        return this::dismissAnimated;
    }

    /** A hook that closes this message and shows it again, e.g. after a configuration change. */
    public DismissListener createRecreateCallback()
    {
        return () -> {
            if (dialog != null && dialog.isShowing())
            {
                MessageDialogListener listener = cancelListener;
                MessageDismissCallback callback = dismissCallback;
                cancelListener = null;
                dismissCallback = null;
                dialog.setOnDismissListener(null);
                dialog.dismiss();
                cancelListener = listener;
                dismissCallback = callback;
            }
            if (context instanceof Activity && !((Activity) context).isFinishing()) showDialog(true);
        };
    }

    public interface MessageDialogListener
    {
        void onClose();
    }

    public interface MessageDismissCallback
    {
        void onDismiss();
    }
}
