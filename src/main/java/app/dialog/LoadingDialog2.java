/*
 * Shows a transparent dialog that cannot be cancelled, with an optional ProgressBar. show runs at
 * once, or after a delay through a main-thread Handler. Every show and dismiss first cancels a
 * pending delayed show, so only the latest request counts. The spinner flag is read when the
 * dialog is built, so withSpinner or withoutSpinner must come before show.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * A window that blocks input while something loads, with or without a spinner. A delayed show
 * is dropped when the dialog is dismissed before the delay ends, so quick loads show nothing.
 */
public class LoadingDialog2
{
    public Dialog dialog;
    public boolean spinner = true;
    /**
     * Bound to the main looper, so the delayed show runs on the UI thread whatever thread queued
     * it.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The queued delayed show, or null. It is kept so cancelPending can remove it from the
     * handler.
     */
    public Runnable pendingShow;

    public void init()
    {
        // Resets to the spinner style and closes any dialog, either shown or pending.
        spinner = true;
        dismiss();
    }

    public void withSpinner()
    {
        spinner = true;
    }

    public void withoutSpinner()
    {
        spinner = false;
    }

    public void show(Context context)
    {
        cancelPending();
        if (context == null || (context instanceof Activity && ((Activity) context).isFinishing())) return;
        // A dialog already on screen is kept, so repeated calls do not stack windows.
        if (dialog != null && dialog.isShowing()) return;
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A back press cannot close it; only dismiss, hide or release can.
        dialog.setCancelable(false);
        // Without a spinner the dialog has no content view and only blocks touches.
        if (spinner) dialog.setContentView(new ProgressBar(context));
        Window window = dialog.getWindow();
        if (window != null) window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }

    public void show(final Context context, long delayMs)
    {
        cancelPending();
        pendingShow = () -> {
            // Clears itself before showing, so the cancelPending inside show finds nothing left to
            // remove.
            pendingShow = null;
            show(context);
        };
        // With a 300 ms delay and dismiss at 100 ms, the callback is removed and nothing ever
        // appears.
        handler.postDelayed(pendingShow, delayMs);
    }

    public void showDelayed(Context context, int delayMs)
    {
        show(context, delayMs);
    }

    public void showWithDelay(Context context, int delayMs)
    {
        show(context, delayMs);
    }

    public void showLoading(Context context)
    {
        show(context);
    }

    public void hideLoading()
    {
        dismiss();
    }

    public void hide()
    {
        dismiss();
    }

    public void release()
    {
        dismiss();
        // Also drops the reference to the dialog and, through it, to its context.
        dialog = null;
    }

    public void dismiss()
    {
        cancelPending();
        if (dialog != null && dialog.isShowing())
        {
            try
            {
                // If the window is already detached, dismiss throws IllegalArgumentException,
                // which is ignored.
                dialog.dismiss();
            }
            catch (IllegalArgumentException ignored)
            {
                // The window was already detached together with its activity.
            }
        }
    }

    private void cancelPending()
    {
        if (pendingShow != null)
        {
            handler.removeCallbacks(pendingShow);
            pendingShow = null;
        }
    }
}
