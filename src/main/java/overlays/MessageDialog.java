/*
 * Shows a message dialog for a tutorial scene and closes the hosting screen when the dialog goes
 * away. showDialog does nothing if the activity is finishing. Otherwise it builds the content,
 * marks the scene as seen in preferences before showing, and makes both cancelling and the close
 * button finish an AbstractActivity host.
 */
package overlays;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import app.dialog.BaseDialog;
import app.resources.ResourceIdsBatch;
import app.resources.ResourceIdsMain;
import app.resources.StringIds;
import app.resources.ViewIds;

import com.norvotix.activities.baseGames.AbstractActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.widgets.textview.TextViewCustom;

public class MessageDialog extends BaseDialog {

    public MessageDialog(Context context) {
        // The dialog is created here with its theme, but it gets its content only in showDialog.
        dialog = new Dialog(context, ResourceIdsBatch.dialog_theme);
    }

    public static void dismissDialog(MessageDialog dialog){
        dialog.dismissAnimated();
    }

    public void showDialog(final Context context, int sceneLabel){
        // The cast requires context to be an Activity; a finishing activity gets no dialog, and
        // its scene is not marked.
        if(!((Activity) context).isFinishing()) {
            // Android requires the no-title feature to be requested before setContentView.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(ResourceIdsMain.dialog_message);
            setupWindow();

            // The scene is marked as shown as soon as the dialog is built, so it counts as seen
            // even if the user cancels.
            AppPreferences.setTutorialScene(context, sceneLabel, true);

            LinearLayout btClose = dialog.findViewById(ViewIds.dialog_close_button);
            TextViewCustom dialogTitle = dialog.findViewById(ViewIds.dialog_title);
            dialogTitle.setText(context.getResources().getString(StringIds.message_dialog_title));
            TextViewCustom text = dialog.findViewById(ViewIds.dialog_text);

            TextViewCustom title = dialog.findViewById(ViewIds.dialog_header);
            title.setText(context.getResources().getString(StringIds.message_dialog_header));
            text.setText(context.getResources().getString(StringIds.message_dialog_text));

            // Cancel covers the back press and other cancellation paths; it finishes the host
            // without the animated dismiss that the close button performs first.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    if (context instanceof AbstractActivity)
                        ((AbstractActivity) context).finishWithAnimation();
                }
            });

            btClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDialog(MessageDialog.this);

                    if (context instanceof AbstractActivity)
                        ((AbstractActivity) context).finishWithAnimation();
                }
            });

            // Show with animation
            showAnimated();
        }
    }

}
