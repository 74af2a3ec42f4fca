/*
 * Previews avatar.jpg from the files directory in a TouchImageView and either saves it or discards
 * it. Saving renders the view into a bitmap and writes square 512 px big.png and 64 px normal.png
 * files. It then calls uploadProfileImages and refreshes the EditProfileFragment found by tag.
 * After that it runs the same three replaceFragmentAnimated calls as the discard path and posts a
 * sticky NavigationEvent 104. The back row, back button and hardware back key all open a discard
 * dialog, and its negative choice leaves without saving. Each orientation change re-inflates the
 * layout into the existing root instead of recreating the fragment.
 */
package app.profile;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.dialog.ConfirmDialog;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import org.greenrobot.eventbus.EventBus;
import events2.NavigationEvent;

import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.linearLayout.imageView.TouchImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PhotoPreviewFragment extends Fragment {

    /**
     * The last orientation seen, used to ignore configuration changes that do not flip it.
     */
    public int orientation;
    /**
     * Set through setPhotoMode before the view is built. Values 1 and 2 set the same title, and
     * any other value keeps the layout's title.
     */
    public int photoMode;

    public TouchImageView photoView;

    /**
     * Uses the same focus approach as EditProfileFragment.registerBackKey. The back key then opens
     * the discard dialog and is consumed, so the fragment is not popped directly.
     */
    private void bindBackKey() {

        if (getView() != null) {

            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            showDiscardDialog();
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
    }

    private void bindViews(View view) {

        RelativeLayout back = view.findViewById(ViewIds.back_layout);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showDiscardDialog();
            }
        });

        TextView title = view.findViewById(ViewIds.photo_title_text);

        switch (photoMode) {
            case 1:
                title.setText(ResourceIds2.edit_photo_title);
                break;
            case 2:
                title.setText(ResourceIds2.edit_photo_title);
                break;
        }

        photoView = view.findViewById(ViewIds.photo_view);

        if (getActivity() != null) {

            // decodeFile returns null when avatar.jpg is missing or cannot be decoded. In that
            // case the view keeps its layout image.
            Bitmap myBitmap = BitmapFactory.decodeFile(getActivity().getFilesDir().getAbsolutePath() + "/avatar.jpg");

            if (myBitmap != null) {

                photoView.setImageBitmap(myBitmap);
            }
        }

        ImageView backButton = view.findViewById(ViewIds.photo_back_button);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showDiscardDialog();
            }
        });

        ImageView nextButton = view.findViewById(ViewIds.photo_save_button);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (getActivity() != null) {

                    // The bitmap is taken from the view as it is currently drawn. savePhotos
                    // writes the files synchronously, so refreshAll below already finds the new
                    // big.png.
                    savePhotos(getActivity(), captureBitmap());

                    // The editor is refreshed before the preview fragments are replaced. Rebinding
                    // its back key lets its root take focus back from this fragment.
                    Fragment f = getActivity().getSupportFragmentManager().findFragmentByTag("performance_edit_profile_fragment_tag");

                    if (f != null) {
                        ((EditProfileFragment)f).refreshAll();
                        ((EditProfileFragment)f).registerBackKey();
                    }

                    AppUtils.replaceFragmentAnimated(getActivity(), "performance_take_photo_fragment_tag", false);
                    AppUtils.replaceFragmentAnimated(getActivity(), "performance_show_photo_fragment_tag", false);
                    AppUtils.replaceFragmentAnimated(getActivity(), "performance_edit_photo_fragment_tag", true);

                    // Because the event is sticky, a subscriber that registers later still
                    // receives the latest event 104.
                    EventBus.getDefault().postSticky(new NavigationEvent(104));
                }
            }
        });
    }

    /**
     * The view must already be laid out, because a zero width or height makes Bitmap.createBitmap
     * throw IllegalArgumentException.
     */
    public final Bitmap captureBitmap() {

        Bitmap bitmap = Bitmap.createBitmap(photoView.getWidth(), photoView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        photoView.draw(canvas);

        return bitmap;
    }

    /**
     * Both files come from the same capture. For example, a 1080 x 1440 capture becomes 512 x 512
     * and 64 x 64 squares, each stretched to fit. The upload call is made only after both writes.
     */
    public void savePhotos(Activity act, Bitmap bitmap) {

        saveScaledPng(act, bitmap, 512, "big.png");
        saveScaledPng(act, bitmap, 64, "normal.png");

        AppUtils.uploadProfileImages(act, true);
    }

    /**
     * Scales to dimen by dimen with filtering, whatever the aspect ratio, and encodes the PNG in
     * memory before writing it. The quality value 85 has no effect because PNG is lossless. On
     * IOException the method returns without reporting anything.
     */
    public void saveScaledPng(Context context, Bitmap bitmap, int dimen, String fileName) {

        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            Bitmap.createScaledBitmap(bitmap, dimen, dimen, true).compress(Bitmap.CompressFormat.PNG, 85, bos);

            File pngFile = new File(context.getFilesDir() + "/" + fileName);
            // createNewFile does nothing if the file exists, and the FileOutputStream then
            // truncates and overwrites it.
            pngFile.createNewFile();

            FileOutputStream out = new FileOutputStream(pngFile);
            out.write(bos.toByteArray());

            out.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * bindViews reads photoMode only while building the views, including the rebuild after
     * rotation.
     */
    public void setPhotoMode(int photoMode) {
        this.photoMode = photoMode;
    }

    public final void showDiscardDialog() {

        // Fragment.getResources throws IllegalStateException when the fragment is detached, so the
        // method returns before building the dialog.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        ConfirmDialog dialog = new ConfirmDialog(getActivity());
        dialog.showSimple("", getResources().getString(ResourceIds2.discard_photo_message), getResources().getString(ResourceIds2.discard_photo_negative), getResources().getString(ResourceIds2.discard_photo_positive), false);

        dialog.setChoiceListeners(new ConfirmDialog.ChoiceListener() {
            @Override
            public boolean onPositive() {
                return false;
            }
            @Override
            public boolean onNegative() {

                // The negative choice leaves the preview without writing anything. The positive
                // choice only returns false.
                showEditPhoto();

                return false;
            }
        });
    }

    /**
     * Runs the same three navigation calls as the save path but writes no files, does not refresh
     * the editor and posts no event. Only the editor's back key is rebound.
     */
    private void showEditPhoto() {

        if (getActivity() != null) {

            Fragment f = getActivity().getSupportFragmentManager().findFragmentByTag("performance_edit_profile_fragment_tag");

            if (f != null) {
                ((EditProfileFragment)f).registerBackKey();
            }

            AppUtils.replaceFragmentAnimated(getActivity(), "performance_take_photo_fragment_tag", false);
            AppUtils.replaceFragmentAnimated(getActivity(), "performance_show_photo_fragment_tag", false);
            AppUtils.replaceFragmentAnimated(getActivity(), "performance_edit_photo_fragment_tag", true);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The back key is rebound after 150 ms on every configuration change, even when
        // orientation stays the same.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                bindBackKey();
            }
        }, 150);

        if (newConfig.orientation != orientation) {

            orientation = newConfig.orientation;

            // Re-inflate the layout for the new orientation
            try {
                // The fragment's current root becomes the parent. Its children are cleared, and a
                // fresh inflation is bound and added inside it, so bindViews reassigns photoView
                // and reloads avatar.jpg. A NullPointerException during this rebuild stops it
                // without rethrowing.
                ViewGroup parent = (ViewGroup) getView();

                if (parent != null && getActivity() != null) {

                    parent.removeAllViewsInLayout();
                    View view = onCreateView(getActivity().getLayoutInflater(), parent, null);

                    if (view != null) {

                        bindViews(view);
                        parent.addView(view);
                    }
                }
            } catch (NullPointerException ex) {
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.fragment_photo_preview, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        bindViews(view);
        // The orientation is recorded after binding so that the first configuration change has a
        // baseline.
        orientation = getResources().getConfiguration().orientation;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebinding on every resume reclaims focus for the back key.
        bindBackKey();
    }
}
