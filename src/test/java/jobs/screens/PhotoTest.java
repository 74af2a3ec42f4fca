/*
 * Drives the profile editor, from the you tab through the photo dialog's gallery button, and
 * checks what becomes of the picked image. The gallery request is captured from the activity
 * instead of being launched. A red PNG written to the cache directory is handed back as its
 * result. The test then waits for the shown photo to be drawn. It goes on through the next and
 * save buttons and checks the files written under the app's files directory: avatar.jpg, then
 * big.png and normal.png with their longest sides. Last, the photo dialog is opened once more to
 * check that it can start a second pick.
 */
package jobs.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import app.profile.PhotoPreviewFragment;
import app.profile.ProfilePhotoFragment;
import com.google.firebase.auth.FirebaseAuth;
import com.norvotix.R;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import jobs.shell.Ui;
import start.StartApp;

/** Job 12: a profile photo picked from the gallery through the app's own activity result is shown, saved in both sizes and put on the profile. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest {
    @Test
    public void galleryPhotoIsSavedToTheProfile() throws Exception {
        // The class has no @Before, so ScreensTest's setup is called directly to sign out, clear
        // the test purchase, skip first start-up and go online.
        new ScreensTest().signedOut();
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ida@example.org", "secret1");
        Activity screen = ScreensTest.tab(R.id.dash_menu_you);
        Ui.tap(screen.findViewById(R.id.edit_layout));
        FragmentActivity host = (FragmentActivity) screen;
        Fragment editor = host.getSupportFragmentManager().findFragmentByTag("performance_edit_profile_fragment_tag");
        Ui.tap(editor.getView().findViewById(R.id.photo_layout));
        Ui.tap(ShadowDialog.getLatestDialog().findViewById(R.id.galleryButton));
        // Robolectric records the pick request instead of starting a gallery, so the intent can be
        // checked and answered below.
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());

        // A 300 × 200 solid red bitmap, saved as a lossless PNG, stands for the image the user
        // picks.
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        File picked = new File(screen.getCacheDir(), "picked.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(picked)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Delivers the result as though the gallery had returned the file's URI, which sends the
        // activity's result handling on to the photo screen.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        StartApp.settle();
        Fragment shown = host.getSupportFragmentManager().findFragmentByTag("performance_show_photo_fragment_tag");
        assertTrue(shown instanceof ProfilePhotoFragment);
        ImageView avatar = shown.getView().findViewById(R.id.avatarImage);
        // Glide decodes on its own threads (slow the first time under Robolectric); a drawn frame gives it the view's size
        for (int i = 0; i < 300 && avatar.getDrawable() == null; i++) {
            Thread.sleep(100);
            // A pre-draw pass lets the view report its size; the image loader waits for that
            // before it decodes.
            avatar.getViewTreeObserver().dispatchOnPreDraw();
            StartApp.settle();
        }
        assertNotNull(avatar.getDrawable());

        // The next button is what writes avatar.jpg to the files directory and opens the
        // edit-photo preview.
        Ui.tap(shown.getView().findViewById(R.id.nextButton));
        assertTrue(new File(screen.getFilesDir(), "avatar.jpg").exists());
        Fragment preview = host.getSupportFragmentManager().findFragmentByTag("performance_edit_photo_fragment_tag");
        assertTrue(preview instanceof PhotoPreviewFragment);
        Ui.tap(preview.getView().findViewById(R.id.photo_save_button));
        BitmapFactory.Options size = new BitmapFactory.Options();
        // Only the dimensions are decoded, so the saved files are measured without loading their
        // pixels.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(new File(screen.getFilesDir(), "big.png").getPath(), size);
        // Taking the larger of width and height checks the longest side whatever the orientation;
        // the 300-wide source comes out 512 on its longest side.
        assertEquals(512, Math.max(size.outWidth, size.outHeight));
        // The same options object is reused; this decode overwrites outWidth and outHeight with
        // the small file's size.
        BitmapFactory.decodeFile(new File(screen.getFilesDir(), "normal.png").getPath(), size);
        assertEquals(64, Math.max(size.outWidth, size.outHeight));
        assertNotNull(((ImageView) editor.getView().findViewById(R.id.edit_profile_image)).getDrawable());
        // After saving, the show-photo fragment is gone from the fragment manager, so the editor
        // is on top again.
        assertTrue(host.getSupportFragmentManager().findFragmentByTag("performance_show_photo_fragment_tag") == null);
        Ui.tap(editor.getView().findViewById(R.id.photo_layout)); // a second photo, below the saved one
        Ui.tap(ShadowDialog.getLatestDialog().findViewById(R.id.galleryButton));
        assertEquals(Intent.ACTION_PICK, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
    }
}
