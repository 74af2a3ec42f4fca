package app.dialog;

import android.content.Context;

import app.resources.ResourceIds2;

/** The reverse trial award: tells the user the trial goes on; closing it hands over to the listener. */
public class TextDialog extends CardDialog {
    public interface CloseListener {
        void onClose();
    }

    public CloseListener listener;

    public TextDialog() {
        super(null);
    }

    public void setListener(CloseListener listener) {
        this.listener = listener;
    }

    public void show(Context context) {
        this.context = context;
        showDialog(true);
    }

    /** A hook that shows the award again in place of the one on screen. */
    public DismissListener createShowTask() {
        return createRecreateCallback();
    }

    @Override
    CharSequence title() {
        return context.getString(ResourceIds2.trialContinueTitle);
    }

    @Override
    CharSequence message() {
        return context.getString(ResourceIds2.trialContinueDescription);
    }

    @Override
    int[] buttons() {
        return new int[]{ResourceIds2.continueButton};
    }

    @Override
    void closed() {
        if (listener != null) listener.onClose();
    }
}
