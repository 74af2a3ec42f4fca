package jobs.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;
import com.norvotix.utils.AppPreferences;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.norvotix.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import start.StartApp;

/** Job 12: the profile editor's username (the name is in ScreensTest). */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ProfileTest {
    /** Username: the dialog refuses a name the code's check rejects; the username service stores a valid one, and refuses it to another account. */
    @Test
    public void usernameCheckedLocallyAndByTheService() {
        new ScreensTest().signedOut();
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("jon@example.org", "secret1");
        Activity screen = ScreensTest.tab(R.id.dash_menu_you);
        ScreensTest.touch(screen.findViewById(R.id.edit_layout));
        Fragment editor = ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("performance_edit_profile_fragment_tag");
        Dialog dialog = username(editor, "Ana");
        assertEquals(screen.getString(R.string.invalidNameError), ((TextView) dialog.findViewById(R.id.errorText)).getText().toString());
        assertTrue(dialog.isShowing());

        dialog = username(editor, "ana_7");
        Dialog shown = dialog;
        SearchTest.await(() -> !shown.isShowing());
        assertEquals("ana_7", AppPreferences.getUserNormalName(screen));
        assertEquals("ana_7", ((TextView) editor.getView().findViewById(R.id.edit_username_text)).getText().toString());

        FirebaseAuth.getInstance().createUserWithEmailAndPassword("kim@example.org", "secret1");
        TextView error = username(editor, "ana_7").findViewById(R.id.errorText);
        SearchTest.await(() -> error.getText().toString().equals(screen.getString(R.string.usernameError101)));
        assertEquals(screen.getString(R.string.usernameError101), error.getText().toString());
        assertEquals("ana_7", AppPreferences.getUserNormalName(screen));
    }

    /** Opens the editor's username dialog, enters the name and saves. */
    static Dialog username(Fragment editor, String name) {
        editor.getView().findViewById(R.id.logo_photo_card).performClick();
        StartApp.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.nameEditText)).setText(name);
        ScreensTest.touch(dialog.findViewById(R.id.saveButton));
        return dialog;
    }
}
