/*
 * Shows a profile photo for editing: the header and image are filled from the app's avatar.jpg
 * when photoSource is 1, or from photoUri when it is 2. Glide loads the image with memory and disk
 * caching off, so a rewritten file is read again. The next button writes the displayed image to
 * avatar.jpg as JPEG and adds PhotoPreviewFragment with the same source. The back button, close
 * button and hardware back key all open a confirm dialog; its positive choice closes this fragment
 * and hands the back key to the edit profile fragment. setPhotoSource and setPhotoUri must be
 * called before the view is created, because bindViews reads them.
 */
package app.profile;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.norvotix.utils.AppUtils;

import app.dialog.ConfirmDialog;
import app.resources.ResourceIdsMain;
import resources.StringIds;
import app.resources.ViewIds;

import java.io.FileOutputStream;

public class ProfilePhotoFragment extends Fragment
{
    /**
     * Read only when photoSource is 2.
     */
    public Uri photoUri;
    /**
     * Set in onViewCreated from the current configuration and compared in onConfigurationChanged.
     */
    public int orientation;
    /**
     * Selects how bindViews loads the image: 1 reads avatar.jpg, 2 reads photoUri, and any other
     * value leaves the header and image as inflated. It is also passed to PhotoPreviewFragment,
     * and the value 1 makes saveAvatarAndClose refresh the take-photo fragment.
     */
    public int photoSource;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(ResourceIdsMain.profilePhotoFragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        bindViews(view);
        // Read after bindViews, from the configuration, not through AppUtils as the other
        // fragments do.
        orientation = getResources().getConfiguration().orientation;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Re-attach the back key listener once the view has settled
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // Queued for every configuration change, not only orientation changes, so it runs
                // after this method returns, whichever branch it took.
                refreshKeyListener();
            }
        }, 150);

        // Updated before the rebuild here, so an exception in the rebuild still leaves the new
        // orientation recorded.
        if(newConfig.orientation != orientation)
        {
            orientation = newConfig.orientation;

            try
            {
                ViewGroup viewRoot = (ViewGroup) getView();
                if(viewRoot != null && getActivity() != null)
                {
                    viewRoot.removeAllViewsInLayout();

                    // onCreateView does not attach, so the addView below is the only attach of the
                    // new tree.
                    View view = onCreateView(getActivity().getLayoutInflater(), viewRoot, null);
                    if(view != null)
                    {
                        bindViews(view);
                        viewRoot.addView(view);
                    }
                }
            }
            catch(NullPointerException e)
            {
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // An OnKeyListener receives key events only while its view has focus, so focus and the
        // listener are taken again on every resume.
        refreshKeyListener();
    }

    /**
     * Runs for each new view tree and reads photoSource and photoUri at call time.
     */
    private void bindViews(View view)
    {
        RelativeLayout backButton = view.findViewById(ViewIds.backButton);
        backButton.setOnClickListener(v -> onBackAction(this));

        TextView headerTitle = view.findViewById(ViewIds.headerTitle);
        ImageView avatarImage = view.findViewById(ViewIds.avatarImage);
        switch(photoSource)
        {
            case 1:
                // avatar.jpg is the same path saveAvatarBitmap writes; skipping the memory cache
                // and disabling the disk cache keep a rewritten file from being served stale.
                headerTitle.setText(StringIds.editPhotoTitle);
                ((com.bumptech.glide.RequestBuilder) ((com.bumptech.glide.RequestBuilder) com.bumptech.glide.Glide.with(getActivity())
                        .load(getActivity().getFilesDir().getAbsolutePath() + "/avatar.jpg")
                        .skipMemoryCache(true))
                        .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)).into(avatarImage);
                break;
            case 2:
                // The chosen photo is scaled with fitCenter and loaded without caches, like the
                // file case.
                headerTitle.setText(StringIds.editPhotoTitle);
                ((com.bumptech.glide.RequestBuilder) ((com.bumptech.glide.RequestBuilder) ((com.bumptech.glide.RequestBuilder) com.bumptech.glide.Glide.with(getActivity())
                        .load(photoUri)
                        .fitCenter())
                        .skipMemoryCache(true))
                        .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)).into(avatarImage);
                break;
        }

        ImageView closeButton = view.findViewById(ViewIds.closeButton);
        closeButton.setOnClickListener(v -> onBackAction(this));

        final ImageView nextButton = view.findViewById(ViewIds.nextButton);
        nextButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // If Glide has not yet set a drawable, nothing is written, but the preview
                // fragment is still added.
                saveAvatarBitmap(getActivity(), avatarImage);
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                PhotoPreviewFragment fragment = new PhotoPreviewFragment();
                fragment.setPhotoMode(getPhotoSource(ProfilePhotoFragment.this));
                // Zero resources mean no enter or exit animation.
                transaction.setCustomAnimations(0, 0);
                // Committed with commit(), not commitAllowingStateLoss().
                transaction.add(ViewIds.fragmentContainer, fragment, "performance_edit_photo_fragment_tag").commit();
            }
        });
    }

    public static int getPhotoSource(ProfilePhotoFragment fragment)
    {
        return fragment.photoSource;
    }

    /**
     * Back, close and the hardware back key all come here; it only asks, and nothing closes until
     * the positive choice.
     */
    public static void onBackAction(ProfilePhotoFragment fragment)
    {
        fragment.showDeleteDialog();
    }

    private void showDeleteDialog()
    {
        ConfirmDialog dialog = new ConfirmDialog(getActivity());
        dialog.showSimple("", getResources().getString(StringIds.photoDialogMessage), getResources().getString(StringIds.photoDialogPositive), getResources().getString(StringIds.photoDialogNegative), false);
        dialog.setChoiceListeners(new ConfirmDialog.ChoiceListener()
        {
            @Override
            public boolean onNegative()
            {

                // Returns false and does nothing else, so the fragment stays open.
                return false;
            }

            @Override
            public boolean onPositive()
            {
                savePhotoAndGoBack(ProfilePhotoFragment.this);
                return false;
            }
        });
    }

    public static void savePhotoAndGoBack(ProfilePhotoFragment fragment)
    {
        fragment.saveAvatarAndClose();
    }

    /**
     * Order matters: for source 1 the take-photo fragment is refreshed first, then this fragment
     * is replaced, then the edit profile fragment, cast to EditProfileFragment, takes back-key
     * handling again.
     */
    private void saveAvatarAndClose()
    {
        if(getActivity() != null)
        {
            if(photoSource == 1)
            {
                AppUtils.refreshFragmentByTag(getActivity(), "performance_take_photo_fragment_tag", false);
            }
            AppUtils.replaceFragmentAnimated(getActivity(), this);

            Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("performance_edit_profile_fragment_tag");
            if(fragment != null)
            {
                ((EditProfileFragment) fragment).registerBackKey();
            }
        }
    }

    public void refreshKeyListener()
    {
        // The root view is made focusable and given focus so its key listener gets events. Only
        // ACTION_UP opens the dialog, so the down and up of one press don't open it twice.
        // Returning true consumes the key so the activity does not also handle back.
        if(getView() != null)
        {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener()
            {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    if(event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK)
                    {
                        onBackAction(ProfilePhotoFragment.this);
                        return true;
                    }

                    return false;
                }
            });
        }
    }

    /**
     * A drawable without a positive intrinsic size takes the view's size instead; for example, a
     * drawable reporting -1 in a 300 by 200 view gives a 300 by 200 bitmap. The original bounds
     * are restored after drawing so the ImageView still draws it in place. A zero size makes
     * createBitmap throw, which is caught and logged.
     */
    public void saveAvatarBitmap(Context context, ImageView image)
    {
        if(image != null && image.getDrawable() != null)
        {
            try
            {
                // A BitmapDrawable is saved directly. Any other drawable type is first drawn into a
                // new bitmap. A write failure is logged.
                Drawable current = image.getDrawable();
                Bitmap bitmap;
                if(current instanceof BitmapDrawable)
                {
                    bitmap = ((BitmapDrawable) current).getBitmap();
                }
                else
                {
                    int width = current.getIntrinsicWidth() > 0 ? current.getIntrinsicWidth() : image.getWidth();
                    int height = current.getIntrinsicHeight() > 0 ? current.getIntrinsicHeight() : image.getHeight();
                    bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    Rect oldBounds = current.copyBounds();
                    current.setBounds(0, 0, width, height);
                    current.draw(new Canvas(bitmap));
                    current.setBounds(oldBounds);
                }

                if(bitmap != null)
                {
                    // Overwrites the same avatar.jpg that bindViews loads for source 1.
                    String avatarPath = context.getFilesDir().getAbsolutePath() + "/avatar.jpg";
                    try(FileOutputStream stream = new FileOutputStream(avatarPath))
                    {
                        // JPEG quality 85. compress returns false when it cannot encode or write,
                        // and the stream is closed by try-with-resources either way.
                        if(!bitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream))
                        {
                            Log.e("ProfilePhotoFragment", "Could not write avatar.jpg");
                        }
                    }
                }
            }
            catch(Exception e)
            {
                Log.e("ProfilePhotoFragment", "Could not save avatar.jpg", e);
            }
        }
    }

    public void setPhotoSource(int photoSource)
    {
        // Must be set before onViewCreated, since bindViews reads it there.
        this.photoSource = photoSource;
    }

    public void setPhotoUri(Uri photoUri)
    {
        this.photoUri = photoUri;
    }
}
