/*
 * Builds and shows an options dialog for a review, with a title and message that depend on whether
 * appId is 2. Its buttons open a settings fragment, open an info screen or just close. The context
 * must be an Activity, and a MainActivity for the two fragment buttons, because it is cast to
 * both. Construction only creates the themed Dialog; setupViews then fills it in and shows it, and
 * does nothing if the activity is finishing.
 */
package app.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import achievements.AlphaTouchListener;
import app.dialog.BaseDialog;
import app.dialog.MessageDialog2;
import app.resources.AnimRes;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsBatch;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;
import com.norvotix.activities.MainActivity;
import com.norvotix.utils.AppUtils;

public class ReviewOptionsDialog extends BaseDialog {

    /**
     * Passed on to the opened fragments as the AppID and subtopicID arguments.
     */
    public final int appId, subtopicId;

    public final Context context;
    /**
     * One settings fragment per dialog, created with it and exposed through getOptions; its
     * arguments are set only when the settings button is tapped.
     */
    public final ProgressGoalFragment options = new ProgressGoalFragment();


    public ReviewOptionsDialog(Context context, int appId, int subtopicId) {
        this.context = context;
        this.appId = appId;
        this.subtopicId = subtopicId;
        this.dialog = new Dialog(context, ResourceIdsBatch.dialogTheme);
    }

    public ProgressGoalFragment getOptions() {
        return options;
    }

    public void setupViews() {
        if (!((Activity) context).isFinishing()) {
            // The window feature must be requested before setContentView, as Android rejects
            // feature requests once content has been added.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(ResourceIdsMain.reviewOptionsDialogLayout);

            setupWindow();

            TextView title = dialog.findViewById(ViewIds.dialogTitleText);
            TextView message = dialog.findViewById(ViewIds.dialogMessageText);
            View btnSettings = dialog.findViewById(ViewIds.settingsButton);
            View btnInfo = dialog.findViewById(ViewIds.infoButton);
            View btnDismiss = dialog.findViewById(ViewIds.dismissButton);

            // appId 2 picks its own title and message; every other app id shares one pair.
            title.setText(context.getResources().getString(appId == 2 ? ResourceIds2.optionsTitleApp2 : ResourceIds2.optionsTitleOther));
            message.setText(context.getResources().getString(appId == 2 ? ResourceIds2.optionsMessageApp2 : ResourceIds2.optionsMessageOther));

            new AlphaTouchListener(btnSettings, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View view) {
                    // Each button closes the dialog with its animation before doing its action.
                    dismissAnimated();
                    Bundle argument = new Bundle();
                    argument.putInt("AppID", appId);
                    argument.putInt("subtopicID", subtopicId);
                    options.setArguments(argument);
                    FragmentTransaction transaction = ((MainActivity) context).getSupportFragmentManager().beginTransaction();
                    // Right-to-left layouts use the mirrored enter and exit animations.
                    transaction.setCustomAnimations(AppUtils.isRtl(context) ? AnimRes.enterRtl : AnimRes.enterLtr, AppUtils.isRtl(context) ? AnimRes.exitRtl : AnimRes.exitLtr);
                    // Added on top of the current fragment under the tag ItemsPerReview rather
                    // than replacing it.
                    transaction.add(ViewIds.fragmentContainer, options, "ItemsPerReview")
                            .commit();
                    return false;
                }
            });

            new AlphaTouchListener(btnInfo, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View view) {
                    dismissAnimated();
                    // A connection type of 0 (offline) shows a message instead of opening the info screen.
                    if (AppUtils.getConnectionType(context) != 0) {
                        // Only subtopicID is passed to the info fragment, not the app id.
                        ReviewFragment2 infoReviewFragment = new ReviewFragment2();
                        Bundle argument = new Bundle();
                        argument.putInt("subtopicID", subtopicId);
                        infoReviewFragment.setArguments(argument);
                        FragmentTransaction transaction = ((MainActivity) context).getSupportFragmentManager().beginTransaction();
                        transaction.setCustomAnimations(AppUtils.isRtl(context) ? AnimRes.enterRtl : AnimRes.enterLtr, AppUtils.isRtl(context) ? AnimRes.exitRtl : AnimRes.exitLtr);
                        transaction.add(ViewIds.fragmentContainer, infoReviewFragment, "InfoReview")
                                .commit();
                    } else {
                        new MessageDialog2().showMessage(context, context.getString(ResourceIds2.infoUnavailableTitle), context.getString(ResourceIds2.infoUnavailableMessage));
                    }

                    return false;
                }
            });

            new AlphaTouchListener(btnDismiss, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View view) {
                    dismissAnimated();
                    return false;
                }
            });

            // Shown only after all three listeners are attached.
            showAnimated();
        }
    }

}
