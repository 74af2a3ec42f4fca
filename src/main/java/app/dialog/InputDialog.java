/*
 * Shows a card with a single-line text field, a hidden spinner, and Cancel and OK buttons. OK
 * passes this dialog and the current text to the listener without closing. The listener then calls
 * showLoading while it works, and dismiss or dismissLoading when it is done. Cancel only fades the
 * card out; no dismiss listener is set, so the listener hears nothing of it.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.resources.R;
import app.resources.ResourceIdsBatch;

/**
 * Asks for a username; OK hands the text to the listener, which may show a spinner while it checks
 * the name and then dismiss the dialog or take the spinner away again.
 */
public class InputDialog extends BaseDialog {
    public final Context context;
    public InputListener listener;
    public EditText input;
    public ProgressBar progress;
    public TextView okButton;

    public InputDialog(Context context) {
        this.context = context;
    }

    public void setListener(InputListener listener) {
        this.listener = listener;
    }

    public void show() {
        if (context instanceof Activity && ((Activity) context).isFinishing()) return;
        dialog = new Dialog(context, ResourceIdsBatch.dialog_theme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        input = new EditText(context);
        input.setSingleLine(true);
        progress = new ProgressBar(context);
        progress.setVisibility(View.GONE);
        TextView cancel = textButton(context, context.getString(android.R.string.cancel));
        okButton = textButton(context, context.getString(android.R.string.ok));
        LinearLayout card = buildCard(context, context.getString(R.string.usernameTitle), null, cancel, okButton);
        // Inserted at indexes 1 and 2, right after the title, giving title, field, spinner,
        // buttons. This works because buildCard adds a title view for this non-empty string.
        card.addView(input, 1);
        card.addView(progress, 2);
        dialog.setContentView(card);
        setupWindow();
        cancel.setOnClickListener(v -> dismiss());
        okButton.setOnClickListener(v -> {
            // Runs on every OK tap. showLoading disables OK, so taps cannot repeat while a check
            // runs.
            if (listener != null) listener.onInput(this, input.getText().toString());
        });
        showAnimated();
    }

    public void showLoading() {
        // The views exist only after show(), so before that both loading methods do nothing.
        if (progress == null) return;
        progress.setVisibility(View.VISIBLE);
        // The field and OK are disabled so the text cannot change while the listener checks it.
        // dismissLoading enables both again.
        okButton.setEnabled(false);
        input.setEnabled(false);
    }

    public void dismissLoading() {
        if (progress == null) return;
        progress.setVisibility(View.GONE);
        okButton.setEnabled(true);
        input.setEnabled(true);
    }

    public void dismiss() {
        dismissAnimated();
    }

    public interface InputListener {
        void onInput(InputDialog dialog, String inputtedText);
    }
}
