/*
 * Shows a one-button information dialog with an image, an optional title and a formatted message,
 * and reports when it closes to a single registered listener. The listener sits in a
 * CallbackHolder that is created on first use, so setListener may be called before or after
 * showInfo. Both the cancel path and the button tap read the holder when they fire, and they call
 * onDismiss only when a listener is set. showInfo builds a new Dialog on each call, fills its
 * views, wires the handlers and then shows it with the inherited animation.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import app.resources.ResourceIds2;
import app.resources.ResourceIdsBatch;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.textview.TextViewCustom;
import achievements.AlphaTouchListener;

public class InfoDialog extends BaseDialog
{
    /**
     * Mutable box for the listener. Its static accessors take the holder as an argument, so
     * callers must pass a non-null holder.
     */
    public static class CallbackHolder
    {
        public DismissListener listener;

        public static DismissListener getListener(CallbackHolder holder)
        {
            return holder.listener;
        }

        public static void setListener(CallbackHolder holder, DismissListener listener)
        {
            holder.listener = listener;
        }
    }

    public CallbackHolder listenerHolder;

    public interface DismissListener
    {
        void onDismiss();
    }

    /**
     * Creates the holder on first use and returns that same instance afterwards, so repeated
     * setListener calls replace the listener but keep the holder.
     */
    public CallbackHolder getListenerHolder()
    {
        if (listenerHolder != null)
            return listenerHolder;

        return listenerHolder = new CallbackHolder();
    }

    public void setListener(final DismissListener listener)
    {
        CallbackHolder.setListener(getListenerHolder(), listener);
    }

    public void showInfo(final Context context, int resID, String textHeader, String message)
    {
        // Skips building and showing when the hosting activity is finishing. The context is cast
        // to Activity, so it must be one.
        if (!((Activity) context).isFinishing())
        {
            dialog = new Dialog(context, ResourceIdsBatch.dialogTheme);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(ResourceIdsMain.infoDialog);

            setupWindow();

            //Получаем Layout
            final ImageView infoDialogImage = dialog.findViewById(ViewIds.dialogImage);
            final TextView infoButton = (TextViewCustom) dialog.findViewById(ViewIds.actionButtonText);
            final TextView infoText = (TextViewCustom) dialog.findViewById(ViewIds.dialogText);
            final TextViewCustom textHeaderText = dialog.findViewById(ViewIds.dialogTitle);

            infoDialogImage.setImageResource(resID);

            // A null header hides the title view with GONE instead of leaving an empty title line.
            if (textHeader != null)
                textHeaderText.setText(textHeader);
            else
                textHeaderText.setVisibility(View.GONE);

            infoText.setText(AppUtils.toSpanned(message));

            // Получим текст для кнопки
            String text = context.getResources().getString(ResourceIds2.infoButtonText);
            infoButton.setText(text);

            // Cancelling the dialog notifies the listener without calling dismissAnimated, because
            // the dialog is already closing.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    if (listenerHolder != null && CallbackHolder.getListener(listenerHolder) != null)
                        CallbackHolder.getListener(listenerHolder).onDismiss();
                }
            });

            AlphaTouchListener infoButtonListener = new AlphaTouchListener(infoButton, true);
            infoButtonListener.setTouchListener(new AlphaTouchListener.AlphaTouchCallback()
            {
                @Override
                public boolean onTouched(View v)
                {
                    // The button closes the dialog with the animation first and then notifies the
                    // listener.
                    dismissAnimated();

                    if (listenerHolder != null && CallbackHolder.getListener(listenerHolder) != null)
                        CallbackHolder.getListener(listenerHolder).onDismiss();

                    return false;
                }
            });

            showAnimated();

        }
    }
}
