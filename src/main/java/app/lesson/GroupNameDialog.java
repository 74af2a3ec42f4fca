/*
 * Creates the dialog in the constructor but builds its content only in show: a window with no
 * title, the layout, the prefilled name field and the cancel and save handlers, then the animated
 * show.
 */
package app.lesson;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.EditText;

import achievements.AlphaTouchListener;
import app.dialog.BaseDialog;
import app.resources.ViewIds;
import resources.LayoutIds;
import resources.StyleIds;

/**
 * Asks for the name of a favourites group; a non-empty name is passed to the listener on save.
 */
public class GroupNameDialog extends BaseDialog {

    public interface OnNameEnteredListener {
        void onNameEntered(String text);
    }

    public final Context context;
    public OnNameEnteredListener listener;

    public GroupNameDialog(Context context) {
        dialog = new Dialog(context, StyleIds.dialogTheme);
        this.context = context;
    }

    public void setOnNameEnteredListener(OnNameEnteredListener listener) {
        this.listener = listener;
    }

    public void show(String initialName) {
        // The context must be an Activity for this cast; a dialog over an activity that is
        // finishing is not shown.
        if (((Activity) context).isFinishing()) return;
        // requestWindowFeature has to come before setContentView, so these steps must keep this
        // order.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(LayoutIds.editNameDialog);
        setupWindow();

        final EditText nameInput = dialog.findViewById(ViewIds.nameEditText);
        // With null the field keeps the layout's own text; passing an existing name lets the user
        // edit it.
        if (initialName != null) nameInput.setText(initialName);

        new AlphaTouchListener(dialog.findViewById(ViewIds.cancelButton), true).setTouchListener(view -> {
            dismissAnimated();
            return false;
        });
        new AlphaTouchListener(dialog.findViewById(ViewIds.saveButton), true).setTouchListener(view -> {
            // For example, the input "  Verbs " is reported as "Verbs", while "   " trims to ""
            // and leaves the dialog open with the listener not called.
            String name = nameInput.getText().toString().trim();
            if (!name.isEmpty()) {
                dismissAnimated();
                if (listener != null) listener.onNameEntered(name);
            }
            return false;
        });
        showAnimated();
    }
}
