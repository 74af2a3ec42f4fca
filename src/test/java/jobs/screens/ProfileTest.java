/*
 * Covers two paths of the profile editor, each starting from a fresh sign-in on the you tab. The
 * username test first taps an empty point of the editor, then sends names through the username
 * dialog via the username helper. A name rejected locally keeps the dialog open with the
 * invalid-name error. A valid name is saved once the asynchronous service call closes the dialog.
 * The same name, tried from a second account, gets the service's error text while the stored name
 * stays as it was. The camera test grants the camera permission and takes a capture. It then
 * follows the show, edit and save fragments by their tags and checks the saved large image and the
 * editor's picture.
 */
package jobs.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import com.norvotix.utils.AppPreferences;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import app.profile.PhotoCaptureFragment;
import java.io.File;
import org.robolectric.annotation.GraphicsMode;
import com.google.firebase.auth.FirebaseAuth;
import com.norvotix.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import jobs.shell.Ui;
import start.StartApp;

/** Job 12: the profile editor's username (the name is in ScreensTest) and its camera (performance) photo. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ProfileTest {
    /** Username: the dialog refuses a name the code's check rejects; the username service stores a valid one, and refuses it to another account. */
    @Test
    public void usernameCheckedLocallyAndByTheService() {
        // The class has no @Before, so each test calls ScreensTest's setup itself to start signed
        // out, without a test purchase and online.
        new ScreensTest().signedOut();
        // Creating the account also signs it in, so the you tab opens for a signed-in user.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("jon@example.org", "secret1");
        Activity screen = ScreensTest.tab(R.id.dash_menu_you);
        Ui.tap(screen.findViewById(R.id.edit_layout));
        Fragment editor = ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("performance_edit_profile_fragment_tag");
        View page = editor.getView(), last = page.findViewById(R.id.photo_layout);
        assertNotNull(page.getBackground()); // the you tab doesn't show through the editor
        Ui.tapAt(page, page.getWidth() / 2f, (last.getBottom() + page.getHeight()) / 2f); // an empty point: the editor takes the finger, not the you tab under it
        // "Ana" fails the local check, so the error is set and the dialog stays open without any
        // call to the service.
        Dialog dialog = username(editor, "Ana");
        assertEquals(screen.getString(R.string.invalidNameError), ((TextView) dialog.findViewById(R.id.errorText)).getText().toString());
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.nameEditText)).setText("ana_7"); // retyped in the dialog, which stays open
        Ui.tap(dialog.findViewById(R.id.saveButton));
        Dialog shown = dialog;
        // The service answers asynchronously; await polls until the dialog closes or about ten
        // seconds pass, and the asserts below catch a timeout.
        SearchTest.await(() -> !shown.isShowing());
        assertEquals("ana_7", AppPreferences.getUserNormalName(screen));
        assertEquals("ana_7", ((TextView) editor.getView().findViewById(R.id.edit_username_text)).getText().toString());

        // A second account signs in, so the same username now belongs to someone else.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("kim@example.org", "secret1");
        TextView error = username(editor, "ana_7").findViewById(R.id.errorText);
        // The refusal text arrives only after the service replies, so it is awaited before it is
        // asserted.
        SearchTest.await(() -> error.getText().toString().equals(screen.getString(R.string.usernameError101)));
        assertEquals(screen.getString(R.string.usernameError101), error.getText().toString());
        // The refused name leaves the stored username as the first account saved it.
        assertEquals("ana_7", AppPreferences.getUserNormalName(screen));
    }

    /** Performance photo: the photo dialog's camera button opens the capture screen; a capture is shown, then saved in both sizes on the profile. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cameraPhotoIsSavedToTheProfile() throws Exception {
        new ScreensTest().signedOut();
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("liv@example.org", "secret1");
        Activity screen = ScreensTest.tab(R.id.dash_menu_you);
        // Without the granted camera permission, the take-photo button would not open the capture
        // fragment checked below.
        shadowOf(screen.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        Ui.tap(screen.findViewById(R.id.edit_layout));
        FragmentManager fm = ((FragmentActivity) screen).getSupportFragmentManager();
        Ui.tap(fm.findFragmentByTag("performance_edit_profile_fragment_tag").getView().findViewById(R.id.photo_layout));
        Ui.tap(ShadowDialog.getLatestDialog().findViewById(R.id.takePhotoButton));
        Fragment camera = fm.findFragmentByTag("performance_take_photo_fragment_tag");
        assertTrue(camera instanceof PhotoCaptureFragment);
        Ui.tap(camera.getView().findViewById(R.id.captureButton));
        // A capture removes the capture fragment from the manager and moves on to the show-photo
        // fragment.
        assertNull(fm.findFragmentByTag("performance_take_photo_fragment_tag"));
        Fragment shown = fm.findFragmentByTag("performance_show_photo_fragment_tag");
        Ui.tap(shown.getView().findViewById(R.id.nextButton));
        Ui.tap(fm.findFragmentByTag("performance_edit_photo_fragment_tag").getView().findViewById(R.id.photo_save_button));
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(new File(screen.getFilesDir(), "big.png").getPath(), size);
        assertEquals(512, Math.max(size.outWidth, size.outHeight));
        assertNotNull(((ImageView) fm.findFragmentByTag("performance_edit_profile_fragment_tag").getView().findViewById(R.id.edit_profile_image)).getDrawable());
    }

    /** Opens the editor's username dialog, enters the name and saves. */
    static Dialog username(Fragment editor, String name) {
        // The logo card opens the username dialog; in ScreensTest, the avatar card opens the
        // display-name dialog.
        Ui.tap(editor.getView().findViewById(R.id.logo_photo_card));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.nameEditText)).setText(name);
        Ui.tap(dialog.findViewById(R.id.saveButton));
        // The dialog is returned after saving even though it may already be closed, so callers can
        // read its error text or wait for it to close.
        return dialog;
    }
}
