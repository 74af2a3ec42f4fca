/*
 * Fills the inherited confirm dialog with the exit title, message and button texts, and maps its
 * two choices onto an ExitListener.
 */
package app.dialog;

import android.content.Context;
import android.content.res.Resources;

import resources.R;

/**
 * Asks before leaving a game: the left button stays in the game, the right one leaves it.
 */
public class ExitDialog extends ConfirmDialog
{
    public interface ExitListener
    {
        boolean onConfirm();

        boolean onCancel();
    }

    public ExitDialog(Context context)
    {
        super(context);
    }

    public void display(boolean cancelable)
    {
        Resources r = context.getResources();
        showSimple(r.getString(R.string.exit_game_title), r.getString(R.string.exit_game_message),
                r.getString(R.string.exit_game_positive), r.getString(R.string.exit_game_negative), cancelable);
    }

    public void setListener(final ExitListener listener)
    {
        // The mapping is crossed: onPositive calls onCancel (stay) and onNegative calls onConfirm
        // (leave). Each listener's return value is passed back unchanged.
        setChoiceListeners(new ChoiceListener()
        {
            @Override
            public boolean onPositive()
            {
                return listener.onCancel();
            }

            @Override
            public boolean onNegative()
            {
                // Replaces any choice listeners set before, so only the last ExitListener is
                // heard.
                return listener.onConfirm();
            }
        });
    }
}
