/*
 * Shows the profile editor: nickname and username read from AppPreferences and the saved big.png
 * avatar, with taps that open ActionDialog or EditNameDialog. One shared callback refreshes the
 * names when a name dialog finishes. PhotoPreviewFragment calls refreshAll and registerBackKey
 * after a photo flow ends. Back, whether from the back row or the hardware key, first closes a
 * photo capture fragment if one is open, and otherwise removes the editor and restores the bottom
 * navigation. Each orientation change rebinds the back key, hides the navigation again and
 * rebuilds the capture fragment. notifyChanged posts NavigationEvent 104 whenever the editor
 * refreshes or its view is destroyed.
 */
package app.profile;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.resources.ResourceIds;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import org.greenrobot.eventbus.EventBus;
import events2.NavigationEvent;

import com.norvotix.activities.MainActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.textview.TextViewCustom;

import java.io.File;

public class EditProfileFragment extends Fragment {

    /**
     * The last orientation seen. It is set in onViewCreated and updated in onConfigurationChanged,
     * so only a real flip triggers the rebuild.
     */
    public int orientation;
    public TextViewCustom nameText, usernameText;
    public ImageView bigImage, normalImage;

    private void bindViews(View view) {

        RelativeLayout back = view.findViewById(ViewIds.back_layout);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                exitEditor();
            }
        });

        nameText = view.findViewById(ViewIds.edit_name_text);
        usernameText = view.findViewById(ViewIds.edit_username_text);

        bigImage = view.findViewById(ViewIds.edit_profile_image);
        normalImage = view.findViewById(ViewIds.edit_profile_icon);

        View avatar = view.findViewById(ViewIds.photo_layout);

        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                new ActionDialog(getActivity()).show(true);
            }
        });

        loadImages();

        nameText.setText(AppPreferences.getUserNickName(getActivity()));
        usernameText.setText(AppPreferences.getUserNormalName(getActivity()));

        // Both name dialogs share this one callback, so either dialog finishing rereads both text
        // fields from AppPreferences.
        EditNameDialog.SourceCallback callback = new EditNameDialog.SourceCallback() {
            @Override
            public void onDone() {

                refreshNames();
            }
        };

        CardView avatarPhoto = view.findViewById(ViewIds.avatar_photo_card);

        avatarPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                EditNameDialog dialog = new EditNameDialog(getActivity());
                dialog.setCallback(callback);
                // The int passed to show selects the dialog's mode: 1 for the avatar card and 2
                // for the logo card.
                dialog.show(1);
            }
        });

        CardView logoPhoto = view.findViewById(ViewIds.logo_photo_card);

        logoPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                EditNameDialog dialog = new EditNameDialog(getActivity());
                dialog.setCallback(callback);
                dialog.show(2);
            }
        });
    }

    /**
     * Removes the editor and shows the bottom navigation that ProfileFragment hid when it opened
     * the editor. The host must be a MainActivity.
     */
    private void exitEditor() {

        if (getActivity() != null) {

            AppUtils.removeFragment(getActivity(), this);

            ((MainActivity) getActivity()).showBottomNavigation();
        }
    }

    /**
     * The root view is made focusable and takes focus so that its key listener receives the back
     * key. This runs on resume, after rotation and from PhotoPreviewFragment, whose own root takes
     * focus in the meantime.
     */
    public void registerBackKey() {

        if (getView() != null) {

            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only ACTION_UP is handled, so one press acts once instead of on both down
                    // and up.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {

                            FragmentManager fm = ((MainActivity)getActivity()).getSupportFragmentManager();
                            Fragment f = fm.findFragmentByTag("performance_take_photo_fragment_tag");

                            // While the capture fragment is open, back closes only that fragment
                            // and the editor stays.
                            if (f != null) {
                                fm.beginTransaction().remove(f).commit();
                            } else {
                                exitEditor();
                            }

                            // Returning true consumes the key, so the activity's own back handling
                            // does not also run.
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
    }

    public final void loadImages() {

        // bigImage is null until bindViews runs, so an earlier call does nothing.
        if (bigImage != null && getActivity() != null) {

            // PhotoPreviewFragment writes big.png here at 512 px. Its presence decides between the
            // edit icon and the add icon.
            File file = new File(getActivity().getFilesDir().getAbsolutePath() + "/big.png");

            if (file.exists()) {

                Bitmap myBitmap = BitmapFactory.decodeFile(getActivity().getFilesDir().getAbsolutePath() + "/big.png");
                bigImage.setImageBitmap(myBitmap);

                normalImage.setImageResource(ResourceIds.ic_photo_edit);

            } else {

                // Resource id 0 leaves the view with no drawable.
                bigImage.setImageResource(0);
                normalImage.setImageResource(ResourceIds.ic_photo_add);
            }
        }
    }

    /**
     * PhotoPreviewFragment calls this after saving. It reloads the image and the names, then posts
     * the change event.
     */
    public void refreshAll() {

        loadImages();
        refreshNames();

        notifyChanged();
    }

    public final void notifyChanged() {
        // Code 104 is the same event PhotoPreviewFragment posts sticky after saving.
        EventBus.getDefault().post(new NavigationEvent(104));
    }

    public void refreshNames() {

        // This returns early when detached or finishing because every preference read below needs
        // the activity as its context.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        nameText.setText(AppPreferences.getUserNickName(getActivity()));
        usernameText.setText(AppPreferences.getUserNormalName(getActivity()));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation != orientation) {

            orientation = newConfig.orientation;

            // After 150 ms the back key is rebound and the bottom navigation hidden again, but the
            // navigation is only hidden if the activity is still alive.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    registerBackKey();

                    if (getActivity() != null && !getActivity().isFinishing()) {
                        ((MainActivity) getActivity()).hideBottomNavigation();
                    }
                }
            }, 150);

            // The remove and the add are two separate commits. The new PhotoCaptureFragment keeps
            // the same tag, so the back-key lookup still finds it.
            FragmentManager fm = ((MainActivity)getActivity()).getSupportFragmentManager();
            Fragment f = fm.findFragmentByTag("performance_take_photo_fragment_tag");

            // Re-create the photo capture fragment for the new orientation
            if (f != null) {
                fm.beginTransaction().remove(f).commit();
                ((MainActivity)getActivity()).getSupportFragmentManager().beginTransaction().add(ViewIds.fragment_container, new PhotoCaptureFragment(), "performance_take_photo_fragment_tag").commit();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.fragment_edit_profile, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        bindViews(view);
        // The starting orientation is recorded so that the first onConfigurationChanged has
        // something to compare against.
        orientation = getResources().getConfiguration().orientation;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebinding on every resume takes back the focus that the preview fragment's root may have
        // held.
        registerBackKey();
    }

    @Override
    public void onDestroyView() {
        // The event is posted before the view is torn down, so subscribers hear of the change even
        // when the editor closes without saving.
        notifyChanged();
        super.onDestroyView();
    }
}
