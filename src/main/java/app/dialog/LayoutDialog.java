package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import res.R;

/**
 * Thanks the user after a like, share or follow and tells that the reward is on its way: a card
 * with a title, a message and one button that closes it.
 */
public class LayoutDialog extends BaseDialog
{
    public final Activity activity;

    public LayoutDialog(Activity activity)
    {
        this.activity = activity;
    }

    public void show()
    {
        if (activity == null || activity.isFinishing()) return;
        dialog = new Dialog(activity);
        TextView ok = textButton(activity, activity.getString(R.string.layout_dialog_button));
        ok.setOnClickListener(v -> dismissAnimated());
        dialog.setContentView(buildCard(activity, activity.getString(R.string.layout_dialog_title), activity.getString(R.string.layout_dialog_message), ok));
        setupWindow();
        showAnimated();
    }
}
