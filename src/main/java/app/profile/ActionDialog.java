/*
 * Builds and shows a photo source dialog with four actions: pick an image from the gallery, take a
 * photo in a fragment, remove the current photo, or cancel. The constructor creates the Dialog
 * with the dialog theme and keeps the context. show and every button callback cast that context to
 * Activity or MainActivity, so the dialog must be created from such an activity. show inflates the
 * layout, wires each button through AlphaTouchListener, then shows the dialog with or without
 * animation. The remove action appears only while big.png exists in the app files directory, and
 * it clears remote copies before local files.
 */
package app.profile;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.storage.FirebaseStorage;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import achievements.AlphaTouchListener;

import app.dialog.BaseDialog;
import resources.LayoutIds;
import resources.StyleIds;
import app.resources.ViewIds;

import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.activities.MainActivity;
import com.norvotix.utils.AppUtils;

import java.io.File;

public class ActionDialog extends BaseDialog {

    /**
     * Read by every button callback through getContext, and cast there to Activity or MainActivity
     * for starting activities and managing fragments.
     */
    public final Context context;

    public ActionDialog(Context context) {
        dialog = new Dialog(context, StyleIds.dialogTheme);
        this.context = context;
    }

    public static Context getContext(ActionDialog actionDialog) {
        return actionDialog.context;
    }

    /**
     * Deletes the Firebase Storage copies under profile/<uid>/ for big.png and normal.png. A copy
     * is deleted only if the same local file still exists, the user is signed in and not
     * anonymous, and the connection status is not 0. The deletes are fired without waiting for or
     * checking their results. Any exception, including a failed cast to BaseAuthActivity, is
     * swallowed.
     */
    public void deleteRemoteProfileImages(Activity activity) {
        try {
            FirebaseUser currentUser = ((BaseAuthActivity) activity).getCurrentUser();
            if (currentUser != null && !currentUser.isAnonymous()) {
                String firebaseUid = AppUtils.getFirebaseUid(activity, currentUser);
                if (AppUtils.getConnectionStatus(activity) != 0) {
                    FirebaseStorage storage = FirebaseStorage.getInstance("gs://profile-storage.example");
                    File bigFile = new File(activity.getFilesDir().getAbsolutePath() + "/big.png");
                    if (bigFile.exists()) {
                        Uri bigUri = Uri.fromFile(bigFile);
                        // The remote name is the last path segment of the local file URI, so
                        // big.png maps to profile/<uid>/big.png.
                        storage.getReference().child("profile/" + firebaseUid + "/" + bigUri.getLastPathSegment()).delete();
                    }
                    File normalFile = new File(activity.getFilesDir().getAbsolutePath() + "/normal.png");
                    if (normalFile.exists()) {
                        Uri normalUri = Uri.fromFile(normalFile);
                        storage.getReference().child("profile/" + firebaseUid + "/" + normalUri.getLastPathSegment()).delete();
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    public void dismissDialog() {
        dialog.dismiss();
    }

    public void show(boolean animation) {
        // Nothing is inflated, wired or shown while the owning activity is finishing.
        if (!((Activity) context).isFinishing()) {
            // The title feature must be requested before setContentView, so this order is
            // required.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(LayoutIds.photoSourceDialog);
            setupWindow();

            RelativeLayout chooseImageBtn = dialog.findViewById(ViewIds.galleryButton);
            new AlphaTouchListener(chooseImageBtn, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View view) {
                    // Starts the system image picker with request code 911; the picked image comes
                    // back through the activity's onActivityResult, not to this dialog. A failure
                    // to start is swallowed, and the dialog still closes.
                    try {
                        ((MainActivity) ActionDialog.getContext(ActionDialog.this)).startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 911);
                    } catch (Exception ignored) {
                    }
                    ActionDialog.this.dismissDialog();
                    return false;
                }
            });

            RelativeLayout takePhotoBtn = dialog.findViewById(ViewIds.takePhotoButton);
            // The capture fragment is added on top of the fragment container under a fixed tag
            // rather than replacing it, so the screen beneath stays in place.
            new AlphaTouchListener(takePhotoBtn, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View view) {
                    ((MainActivity) ActionDialog.getContext(ActionDialog.this)).getSupportFragmentManager().beginTransaction().add(ViewIds.fragmentContainer, new PhotoCaptureFragment(), "performance_take_photo_fragment_tag").commit();
                    ActionDialog.this.dismissDialog();
                    return false;
                }
            });

            // An existing big.png marks that a profile photo is set; without it the remove button
            // is never made visible or wired here.
            final File bigFile = new File(context.getFilesDir().getAbsolutePath() + "/big.png");
            if (bigFile.exists()) {
                RelativeLayout removePhotoBtn = dialog.findViewById(ViewIds.removePhotoButton);
                removePhotoBtn.setVisibility(View.VISIBLE);
                new AlphaTouchListener(removePhotoBtn, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                    @Override
                    public boolean onTouched(View view) {
                        try {
                            // Remote deletion must run first, because it decides what to delete by
                            // checking that the local files exist; deleting local files first
                            // would leave the remote copies in place.
                            deleteRemoteProfileImages((Activity) ActionDialog.getContext(ActionDialog.this));
                            bigFile.delete();
                            // avatar.jpg is removed only locally; no remote copy is deleted for
                            // it.
                            File avatarFile = new File(ActionDialog.getContext(ActionDialog.this).getFilesDir().getAbsolutePath() + "/avatar.jpg");
                            if (avatarFile.exists()) {
                                avatarFile.delete();
                            }
                            File normalFile = new File(ActionDialog.getContext(ActionDialog.this).getFilesDir().getAbsolutePath() + "/normal.png");
                            if (normalFile.exists()) {
                                normalFile.delete();
                            }
                            // If the edit profile screen is present under its tag, it is refreshed
                            // so it stops showing the removed photo.
                            Fragment editFragment = ((MainActivity) ActionDialog.getContext(ActionDialog.this)).getSupportFragmentManager().findFragmentByTag("performance_edit_profile_fragment_tag");
                            if (editFragment != null) {
                                ((EditProfileFragment) editFragment).refreshAll();
                            }
                        } catch (Exception ignored) {
                        }
                        ActionDialog.this.dismissDialog();
                        return false;
                    }
                });
            }

            LinearLayout cancelBtn = dialog.findViewById(ViewIds.photoCancelButton);
            new AlphaTouchListener(cancelBtn, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View view) {
                    ActionDialog.this.dismissDialog();
                    return false;
                }
            });

            // The caller decides between the BaseDialog animation and a plain show.
            if (animation) {
                showAnimated();
            } else {
                dialog.show();
            }
        }
    }

}
