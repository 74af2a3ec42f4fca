/*
 * Draws the day's challenge board as a grid of coloured squares, captures the shared content view
 * as a bitmap and offers it to other apps through the system share chooser, then closes itself.
 * onViewCreated sets the result image from the attempt count and waits for the grid's first global
 * layout, because buildGrid sizes the squares from the grid's measured height. One second after
 * the grid is built, shareView draws the content into a bitmap. saveBitmapToUri then writes it as
 * a JPEG in the cache and turns it into a content URI, and the chooser starts before the dialog
 * dismisses. The close button dismisses at any time.
 */
package challenge;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import achievements.AlphaTouchListener;

import app.dialog.MessageDialog2;
import app.resources.ColorRes;
import app.resources.ResourceIds;
import app.resources.ResourceIdsBatch;
import app.resources.ResourceIdsMain;
import resources.StringIds;
import app.resources.ViewIds;

import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.textview.TextViewCustom;

import board.ItemGroup;
import board.LabelItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

// Captures and shares the challenge result view

public class ShareImageDialog extends DialogFragment {

    /**
     * Padding and margin, in pixels, applied around each grid square; fixed at 3 dp in the
     * constructor.
     */
    private int padding = 0;

    /**
     * Assigned in onViewCreated; buildGrid does nothing while it is null.
     */
    private View rootView;

    /**
     * Inflater used by addLabel; it is assigned in onViewCreated, so addLabel must run only after
     * that.
     */
    private LayoutInflater inflater;

    public abstract static class ShareHost {
    }

    private static ShareImageDialog.ShareHost getHost(ShareImageDialog dialog) {
        return null;
    }

    public ShareImageDialog() {
        padding = AppUtils.dpToPixels(3.0f);
    }

    @Override
    public int getTheme() {
        return ResourceIdsBatch.popupDialogTheme;
    }

    public void show(FragmentManager fragmentMan) {
        show(fragmentMan, null);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        return inflater.inflate(ResourceIdsMain.shareImageDialog, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();

        if (dialog != null && dialog.getWindow() != null) {
            AppUtils.applyWindowBarColors(dialog.getWindow(), ColorRes.dialogBar, ColorRes.dialogBar);
        }
    }

    /**
     * Inflates one label square into the row at itemSideSize by itemSideSize pixels and gives it
     * the background for its type, with equal padding and margins. The label's layout params are
     * cast to ConstraintLayout.LayoutParams, so the text view must sit directly inside a
     * ConstraintLayout in the label layout.
     */
    private void addLabel(LinearLayout rowLayout, int itemSideSize, LabelItem labelItem) {
        if (getContext() == null || rowLayout == null) {
            return;
        }

        String gridItemlog = labelItem.getText() + " " + labelItem.getType();

        // Inflated without a parent; the explicit width and height passed to addView set its size
        // instead.
        View view = inflater.inflate(ResourceIdsMain.shareGridLabel, null);

        rowLayout.addView(view, itemSideSize, itemSideSize);

        TextViewCustom textViewCustom = view.findViewById(ViewIds.labelText);
        textViewCustom.setBackground(androidx.core.content.ContextCompat.getDrawable(getContext(), getLabelBackground(labelItem.getType())));
        textViewCustom.setPadding(padding, padding, padding, padding);

        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) textViewCustom.getLayoutParams();
        lp.setMargins(padding, padding, padding, padding);
        textViewCustom.setLayoutParams(lp);
    }

    /**
     * Types 1, 2 and 3 each get their own background; any other type, including 0 or negative
     * values, gets the default one.
     */
    private int getLabelBackground(int type) {
        switch (type) {
            case 1: {
                return ResourceIds.labelBackgroundFirst;
            }
            case 2: {
                return ResourceIds.labelBackgroundSecond;
            }
            case 3: {
                return ResourceIds.labelBackgroundThird;
            }
            default: {
                return ResourceIds.labelBackgroundDefault;
            }
        }
    }

    /**
     * Buckets the attempt count in pairs, where 1-2, 3-4 and 5-6 each pick an image: e.g. 4 gives
     * resultSomeAttempts, and anything else, such as 0 or 7, gives resultDefault.
     */
    private int getRowDrawable(int attemptCount) {
        switch (attemptCount) {
            case 1:
            case 2:
                return ResourceIds.resultFewAttempts;
            case 3:
            case 4:
                return ResourceIds.resultSomeAttempts;
            case 5:
            case 6:
                return ResourceIds.resultManyAttempts;
            default:
                return ResourceIds.resultDefault;
        }
    }

    private void buildGrid() {
        if (getContext() == null || rootView == null) {
            return;
        }

        ChallengeManager challengeManager = new ChallengeManager();

        // The same day index is used for fetching the word and for marking letters, so the board
        // matches the stored attempts for that word.
        int dayIndex = challengeManager.getChallengeWordId(getContext());
        String wod = new ChallengeManager().getWord(getContext(), dayIndex);

        // Without a word no grid is built, and an error message is shown instead.
        if (wod == null) {
            new MessageDialog2().showMessage(getContext(),
                    getResources().getString(StringIds.errorTitle),
                    getResources().getString(StringIds.errorMessage,
                            "Unexpected Error"));
        } else {
            wod = wod.toLowerCase();
            ArrayList<ItemGroup> groups = challengeManager.createEmptyBoard(wod);

            groups = challengeManager.markLetters(getContext(), dayIndex, groups);

            LinearLayout gridLayout = rootView.findViewById(ViewIds.shareGrid);
            // Clears the rows of any earlier build so the grid is not duplicated.
            gridLayout.removeAllViewsInLayout();

            LinearLayout rowLayout;

            // six rows, one per attempt
            int side = gridLayout.getMeasuredHeight() / 6;
            // Squares are as wide as they are tall: e.g. a 600 px tall grid gives 100 px squares,
            // while a grid not yet measured would give 0.
            int itemWidth = side;

            String log = gridLayout.getMeasuredWidth() + " " + gridLayout.getMeasuredHeight() + " " + side;

            // Each ItemGroup becomes one row, and each of its items becomes one square.
            for (int i = 0; i < groups.size(); i++) {
                rowLayout = new LinearLayout(getContext());
                // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height, so each row spans the
                // grid, is as tall as its squares and centres them horizontally.
                gridLayout.addView(rowLayout, -1, -2);

                rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                rowLayout.setGravity(Gravity.CENTER);

                for (int d = 0; d < groups.get(i).getItems().size(); d++) {
                    addLabel(rowLayout, itemWidth, groups.get(i).getItems().get(d));
                }
            }
        }
    }

    /**
     * Draws the view into a new ARGB_8888 bitmap of its current size. A view with zero width or
     * height makes createBitmap throw; the exception is caught and null is returned, so nothing is
     * shared.
     */
    private Bitmap captureView(View view) {
        if (view == null) {
            return null;
        }

        try {
            int width = view.getWidth();
            int height = view.getHeight();

            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            view.draw(canvas);

            return bitmap;
        } catch (Exception e) {
        }

        return null;
    }

    private Uri saveBitmapToUri(Bitmap bitmap) {
        if (getContext() == null) {
            return null;
        }

        try {
            // Writes into an images folder under the app cache, reusing the same file name, so
            // each share overwrites the previous image.
            File file = new File(getContext().getCacheDir(), "images");
            file.mkdirs();

            File imageFile = new File(file, "fel_share_challenge.jpg");
            FileOutputStream out = new FileOutputStream(imageFile);

            // JPEG at quality 90; the URI authority is the package name plus .sharefileprovider,
            // which has to match a FileProvider declared for the app.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();

            String packageName = getContext().getPackageName();

            return FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".sharefileprovider", imageFile);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    private void shareView(View view) {
        Bitmap bitmap = captureView(view);

        if (bitmap != null) {
            Uri uri = saveBitmapToUri(bitmap);

            if (uri != null) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                // Grants the app picked in the chooser read access to the content URI, which it
                // could not open otherwise.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                startActivity(Intent.createChooser(shareIntent, getString(StringIds.shareChooserTitle)));
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getContext() == null) {
            return;
        }

        // rootView and inflater are stored first because buildGrid and addLabel depend on them.
        rootView = view;

        inflater = LayoutInflater.from(getContext());

        final View mainView = rootView.findViewById(ViewIds.closeButton);
        final View shareView = rootView.findViewById(ViewIds.shareContent);

        final LinearLayout gridLayout = rootView.findViewById(ViewIds.shareGrid);

        ImageView resultView = rootView.findViewById(ViewIds.resultImage);
        // The result image depends only on the attempt count, mapped through getRowDrawable.
        resultView.setImageResource(getRowDrawable(new ChallengeManager().getAttemptCount(getContext())));

        // INVISIBLE rather than GONE keeps the content laid out with a real size, which
        // captureView needs.
        shareView.setVisibility(View.INVISIBLE);

        gridLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (getActivity() == null) return;

                // The listener removes itself first so the grid is built only once; the views
                // buildGrid adds trigger further layout passes that would otherwise rerun it.
                gridLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                buildGrid();

                // Handler() binds to the main looper here. The one-second delay gives the newly
                // added rows a layout and draw pass before the content is captured, and dismissal
                // follows the capture.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        shareView(shareView); // Capture before dismiss

                        try {
                            dismiss();
                        } catch (Exception e) {
                        }
                    }
                }, 1000);
            }
        });

        (new AlphaTouchListener(mainView, true)).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View v) {
                // Dismiss errors are ignored; closing this way shares nothing.
                try {
                    dismiss();
                } catch (Exception e) {
                }

                getHost(ShareImageDialog.this);

                return false;
            }
        });
    }
}
