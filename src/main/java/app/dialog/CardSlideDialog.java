/*
 * Builds a one-button card. Its title is the new topic and subtopic, and its message shows the
 * step from the old subtopic to the new one. OK fades the card out, and the dismiss listener calls
 * closeListener however the card closes.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;
import android.widget.TextView;

import app.resources.ResourceIdsBatch;

/**
 * Shown when a game moves on to the next subtopic: the finished subtopic and the one that comes
 * next. The close listener hears every way the card closes.
 */
public class CardSlideDialog extends BaseDialog
{
    public interface CardDialogListener
    {
        void onClose();
    }

    public CardDialogListener closeListener;

    public void setOnCloseListener(CardDialogListener listener)
    {
        this.closeListener = listener;
    }

    public void showCard(Activity activity, int appId, int oldTopicId, int newTopicId, String oldTopicTitle, String oldSubtopicTitle, String newTopicTitle, String newSubtopicTitle)
    {
        if (activity == null || activity.isFinishing()) return;
        // A card that is still open is closed at once, and its own dismiss listener still reports
        // that close.
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        TextView next = textButton(activity, activity.getString(android.R.string.ok));
        // The old topic is named only when the topic changes. Ids 3 and 3 give "S1 → S2", while 3
        // and 4 give "T1: S1 → S2".
        String from = oldTopicId == newTopicId ? oldSubtopicTitle : oldTopicTitle + ": " + oldSubtopicTitle;
        dialog = new Dialog(activity, ResourceIdsBatch.dialog_theme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(buildCard(activity, newTopicTitle + ": " + newSubtopicTitle, from + " \u2192 " + newSubtopicTitle, next));
        setupWindow();
        // Set on the dialog rather than the button, so a back press or an outside tap also reaches
        // onClose.
        dialog.setOnDismissListener(d -> {
            if (closeListener != null) closeListener.onClose();
        });
        next.setOnClickListener(v -> dismissAnimated());
        showAnimated();
    }
}
