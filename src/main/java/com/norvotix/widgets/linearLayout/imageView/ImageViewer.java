/*
 * Shows one image inside a square frame, with optional APNG playback, a favorite toggle and a way
 * to open the image full screen. The show methods set appId and call loadImage, which rebuilds the
 * drag handler, lets applyImage composite the bitmap, pick a frame drawable and add buttons, and
 * then installs either an APNG drawable or the static bitmap. onSizeChanged keeps imageSize, the
 * side length that sizes both child views and starts the full-screen transition. animateFullScreen
 * moves a tagged copy of the bitmap into the activity's content view, then adds a GestureImageView
 * and a small overlay whose inner view follows zoom and drag through layoutHandler messages.
 * initViews, run by the constructor, creates the mainImageView and frameView that every later step
 * uses.
 */
package com.norvotix.widgets.linearLayout.imageView;

import achievements.CallbackHandler;
import achievements.MediaFiles;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import animation.AnimDirection;
import animation.AnimationKit;
import animation.AnimationOptions;

import androidx.vectordrawable.graphics.drawable.Animatable2Compat.AnimationCallback;

import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import app.course.CourseItemRepository;

import app.dialog.ConfirmDialog;

import com.github.penfeizhou.animation.FrameAnimationDrawable;

import app.endgame.InAppNotifier;

import com.github.penfeizhou.animation.apng.APNGDrawable;

import app.games.model.RangeInfo;

import gesture.GestureImageView;
import gesture.GestureImageViewListener;

import app.model3.ScoreState;

import org.greenrobot.eventbus.EventBus;

import app.progress.SubscriptionManager;

import resources.BoolRes;
import app.resources.ColorRes;
import resources.DrawableIds;
import resources.IntegerIds;
import resources.StringIds;

import com.github.penfeizhou.animation.decode.FrameSeqDecoder;

public class ImageViewer extends RelativeLayout {
    /**
     * Rebuilt by every initHandler call; its callback turns drag messages into new layout params
     * for fullImageView.
     */
    public CallbackHandler layoutHandler;
    /**
     * Becomes true as soon as the opening branch of animateFullScreen starts and false when the
     * closing branch starts; it is the only field onRestoreInstanceState reads back.
     */
    public boolean fullScreenOpened = false;
    public ImageView frameView, transitionImageView, mainImageView, fullImageView;
    public RelativeLayout overlayLayout, buttonLayout;
    public ImageSizeListenerHolder listenerHolder;
    /**
     * Size of the overlay's inner image, derived from the overlay drawable when full screen opens
     * and reset to 0 on close; initViews reads the screen size only while scaledWidth is not
     * positive.
     */
    public int scaledHeight, scaledWidth;
    /**
     * The screen dimensions stay 0 unless readScreenSize ran with an Activity context; both the
     * transition animation and the overlay math scale or divide by them.
     */
    public int screenHeight, screenWidth, backgroundColor;
    public Bitmap bitmap;
    public final String savedInstanceKey = "saved_instance";
    public boolean favoritesEnabled = true;
    /**
     * appId selects which media set MediaFiles and the course repository use; the value 3 turns
     * off the full-screen double tap, the full-screen and close buttons, and APNG loading in the
     * code below.
     */
    public int appId = 2, orientation = 0;
    /**
     * frameSize is the reference length for the drag math: the larger screen side on opening, the
     * screen width after closing, and rescaled by every zoom; pointWidth and pointHeight are the
     * inner overlay view's size.
     */
    public float frameSize = 0, pointWidth = 0, pointHeight = 0;
    public boolean animated = false;
    /**
     * -1 means no image: the bitmap is not shown and loadImage skips file loading; the value also
     * forms the "image_" tag that animateFullScreen looks up.
     */
    public int imageId = -1;
    /**
     * Read from a resource once, at construction; added to the frame's on-screen position and
     * subtracted twice from the transition view's starting size.
     */
    public final int edgeInset = getResources().getInteger(IntegerIds.third);
    public final int padding = AppUtils.dpToPixels(4);
    /**
     * Full-screen zoomable view, created when the opening animation ends and removed from the
     * content view when closing.
     */
    public GestureImageView zoomView;

    /**
     * Delegates to animateFullScreen(true), which closes only when the "image_" tagged view is
     * found in the content view; with none present, the same call runs the opening branch.
     */
    public void closeFullScreen() {
        animateFullScreen(true);
    }

    public boolean isFullScreenOpened() {
        return fullScreenOpened;
    }

    /**
     * Called from onSizeChanged with the new side length, only when it differs from the previous
     * one.
     */
    public interface OnImageSizeChangedListener {
        void onImageSizeChanged(int imageSize);
    }

    // fires only when a second click follows within the debounce window
    public abstract class DebouncedClickListener implements OnClickListener {
        /**
         * Updated on every click, including one that fires, so a third click within 200 ms of the
         * second fires again.
         */
        public long lastClickTime = 0;
        public long debounceMillis = 200;

        @Override
        public void onClick(View view) {
            // elapsedRealtime is monotonic; example: clicks at 1000 ms and 1150 ms give 150 < 200,
            // so onDebouncedClick runs on the second click.
            if (SystemClock.elapsedRealtime() - lastClickTime < debounceMillis) {
                onDebouncedClick();
            }
            lastClickTime = SystemClock.elapsedRealtime();
        }

        public abstract void onDebouncedClick();
    }
    /**
     * Attached to frameView for frame types 201 and 301 when the image is static; a double tap
     * opens full screen unless appId is 3.
     */
    private class FullScreenClickListener extends DebouncedClickListener {
        @Override
        public void onDebouncedClick() {
            if (appId != 3) {
                animateFullScreen(true);
            }
        }
    }

    /**
     * Animates the transition view between the frame's screen position and a large square; mode 1
     * grows from the frame, any other mode runs the same path backwards. In portrait the square's
     * side ends at targetSize, in landscape at screenWidth, with its centre ending at x =
     * screenWidth / 2, y = targetSize / 2.
     */
    public class ImageTransitionAnimation extends Animation {
        public ImageView animatedView;
        public float startSize;
        public float targetSize;
        public float startX;
        public float startY;
        public float actionBarHeight;
        public int mode;
        public int orientation;

        /**
         * startY is reduced by the value of getActionBarHeight, the status bar height or 0 under a
         * full-screen theme. Example: screenHeight 2000 with an 80 px bar gives targetSize (2000 -
         * 80) * 0.62 = 1190.4.
         */
        public ImageTransitionAnimation(Context context, final ImageView animatedView, int startSize, int startX, int startY, int mode) {
            // initialize starting values
            this.animatedView = animatedView;
            this.startSize = startSize;
            this.mode = mode;
            this.startX = startX;
            this.startY = startY;
            orientation = context.getResources().getConfiguration().orientation;

            // Must run before targetSize and the startY shift, which both subtract it; the shift
            // at the end overrides the plain startY assigned above.
            actionBarHeight = getActionBarHeight();
            targetSize = (screenHeight - actionBarHeight) * 0.62F;
            this.startY = startY - actionBarHeight;
            // The opening branch adds the view as INVISIBLE; creating the animation makes it
            // visible so its frames are drawn.
            if (this.animatedView != null && this.animatedView.getVisibility() == INVISIBLE) {
                this.animatedView.setVisibility(VISIBLE);
            }
        }

        /**
         * Linear in interpolatedTime t: mode 1 in portrait goes from (startX, startY, side
         * startSize) at t = 0 to x = -(targetSize - screenWidth) / 2, y = 0, side targetSize at t
         * = 1. Example: screenWidth 1080 and targetSize 1190.4 end at x = -55.2, centring the
         * square horizontally. The reverse mode starts at those end values and returns to the
         * start values at t = 1.
         */
        @Override
        public void applyTransformation(float interpolatedTime, Transformation transformation) {
            float newWidth = 0;
            float newStartX = 0, newStartY = 0;

            if (mode == 1) {
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    newWidth = startSize + (screenWidth - startSize) * interpolatedTime;
                    newStartX = startX * (1 - interpolatedTime);
                    newStartY = startY - (startY + ((screenWidth - targetSize) / 2)) * interpolatedTime;
                } else {
                    newWidth = startSize + (targetSize - startSize) * interpolatedTime;
                    newStartX = startX - (startX + ((targetSize - screenWidth) / 2)) * interpolatedTime;
                    newStartY = startY * (1 - interpolatedTime);
                }
            } else {
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    newWidth = screenWidth - (screenWidth - startSize) * interpolatedTime;
                    newStartX = startX * (interpolatedTime);
                    newStartY = startY - (startY + ((screenWidth - targetSize) / 2)) + (startY + ((screenWidth - targetSize) / 2)) * interpolatedTime;
                } else {
                    newWidth = targetSize - (targetSize - startSize) * interpolatedTime;
                    newStartX = startX - (startX + ((targetSize - screenWidth) / 2)) + (startX + ((targetSize - screenWidth) / 2)) * interpolatedTime;
                    newStartY = startY * (interpolatedTime);
                }
            }
            // The cast needs the view's parent to supply FrameLayout.LayoutParams; any other
            // params type throws ClassCastException.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) animatedView.getLayoutParams();
            // Width and height get the same value, so the view stays square, and setLayoutParams
            // requests a new layout on each frame.
            layoutParams.height = layoutParams.width = (int) newWidth;
            animatedView.setLayoutParams(layoutParams);
            animatedView.setX(newStartX);
            animatedView.setY(newStartY);
        }

    }

    //  Dynamic Resizing
    private ImageSizeListenerHolder getListenerWork() {
        // Creates the holder on first use so setOnImageSizeChanged works before any size change.
        if (listenerHolder != null) {
            return listenerHolder;
        } else {
            listenerHolder = new ImageSizeListenerHolder();
            return listenerHolder;
        }
    }

    /**
     * Registers the listener notified when the image size changes.
     */
    public void setOnImageSizeChanged(OnImageSizeChangedListener listener) {
        getListenerWork().listener = listener;
    }
    /**
     * Registers only when the current drawable is an APNGDrawable, so it must be called after
     * loadImage has installed one; on a static bitmap or with a null listener nothing happens.
     */
    public void setAnimationListener(AnimationCallback listener) {
        Drawable currentDrawable = mainImageView.getDrawable();
        if ((currentDrawable instanceof APNGDrawable) && listener != null) {
            ((APNGDrawable) currentDrawable).registerAnimationCallback(listener);
        }
    }

    /**
     * Side length of the square, written only by onSizeChanged; it is 0 until the first layout and
     * is the start size for both transition directions.
     */
    public int imageSize = 0;

    //class for dynamic resizing
    public static class ImageSizeListenerHolder {
        public ImageViewer.OnImageSizeChangedListener listener;
    }

    /**
     * The only constructor, the one layout inflation uses; initViews builds the two child views
     * here so later calls can rely on them.
     */
    public ImageViewer(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        initViews();
    }

    /**
     * Loads the image for the current appId and imageId, so applyImage sets imageId before calling
     * this. The image is drawn over a same-sized ARGB_8888 bitmap filled with backgroundColor, so
     * transparent pixels show that colour; a missing image, any Exception or an OutOfMemoryError
     * gives null.
     */
    private Bitmap getBitmap() {
        try {
            Bitmap path = MediaFiles.loadBitmap(getContext(), appId, imageId);
            final Bitmap.Config conf = Bitmap.Config.ARGB_8888;
            if (path != null) {
                Bitmap canvasFrameBitmap = Bitmap.createBitmap(path.getWidth(), path.getHeight(), conf);

                // eraseColor fills every pixel; copy(conf, true) returns a mutable bitmap with the
                // same content.
                canvasFrameBitmap.eraseColor(backgroundColor);
                canvasFrameBitmap = canvasFrameBitmap.copy(conf, true);

                // Same width and height, so this is an unfiltered copy at original size, made
                // mutable by the next line.
                final Bitmap mainImageBitmapTmp = Bitmap.createScaledBitmap(path, path.getWidth(), path.getHeight(), false);

                Bitmap mainImageBitmap = mainImageBitmapTmp.copy(conf, true);
                Bitmap overlayBitmap = Bitmap.createBitmap(path.getWidth(), path.getHeight(), mainImageBitmap.getConfig());

                Paint paint = new Paint();
                paint.setAntiAlias(true);

                // The background is drawn first with an identity matrix, then the image at (0, 0)
                // on top of it.
                Canvas c = new Canvas(overlayBitmap);
                c.drawBitmap(canvasFrameBitmap, new Matrix(), paint);
                c.drawBitmap(mainImageBitmap, 0, 0, paint);
                return overlayBitmap;
            }
            return null;
        } catch (OutOfMemoryError e) {
            return null;
        } catch (Exception e) {
            return null;
        }

    }


    /**
     * Duration 1 marks the image as animated, so loadImage tries the file as an APNG and, unless
     * frameType is 202, 214 or 303, playback starts after a 1 ms delay.
     */
    public void showImageQuick(boolean favorite, int appID, int frameType, int imageID) {
        favoritesEnabled = favorite;
        appId = appID;
        loadImage(frameType, imageID, 1L);
    }

    /**
     * Any positive duration is both the animated flag and the delay before playback; 0 gives a
     * static image.
     */
    public void showImageFor(boolean favorite, int appID, int frameType, int imageID, long duration) {
        favoritesEnabled = favorite;
        appId = appID;
        loadImage(frameType, imageID, duration);
    }

    /**
     * Durations: animated with frameType 201 or 301 gives 1 ms, animated otherwise gives 500 ms,
     * not animated gives 0. Types 201 and 301 get the full-screen double tap and button only with
     * duration 0, since applyImage adds them only to static images.
     */
    public void showImageAnimated(boolean favorite, int appID, int frameType, int imageID, boolean animated) {
        favoritesEnabled = favorite;
        appId = appID;
        long duration = 0;

        if (frameType != 201 && frameType != 301) {
            if (animated) {
                duration = 500L;
            }
        } else {
            if (animated) {
                duration = 1L;
            }
        }
        loadImage(frameType, imageID, duration);
    }

    /**
     * Call order matters: initHandler first, so a restored full-screen state is reopened and drag
     * messages have a handler; then applyImage computes the bitmap, frame and buttons; only then
     * is the APNG drawable installed, replacing the bitmap applyImage set.
     */
    public final void loadImage(int frameType, int imageID, long duration) {


        // init handler for zoom view
        initHandler();


        // pick the frame style and apply the bitmap
        int style = 2;
        // Frame types 202, 214 and 303 use style 2 and every other type style 1; styles 3 and 4
        // are reached only through showImageWithDuration and showImageWithAnimation.
        if (frameType != 202 &&
                frameType != 214 &&
                frameType != 303) {
            style = 1;
        }
        applyImage(frameType, style, imageID, duration);

        // load image
        if (imageID != -1) {
            String imagePath = MediaFiles.getImagePath(getContext(), appId, imageID);
            // The delayed start that applyImage posted runs after this synchronous code, so it
            // finds the APNG drawable set here. For appId 3 or duration 0 the static bitmap stays.
            if (duration > 0 && appId != 3) {
                FrameAnimationDrawable animationDrawable = APNGDrawable.fromFile(imagePath);
                // The animation plays three loops and stops; the frameView click listener from
                // applyImage restarts it.
                animationDrawable.setLoopLimit(3);
                mainImageView.setImageDrawable(animationDrawable);

                FrameSeqDecoder decoder = animationDrawable.getFrameSeqDecoder();
                // A file with fewer than two frames is treated as a still image and replaced by
                // the composited bitmap, which also carries the background colour.
                if (decoder.getFrameCount() < 2) {
                    mainImageView.setImageDrawable(null);
                    mainImageView.setImageBitmap(bitmap);
                }
            } else {
                mainImageView.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Reads the screen size only while scaledWidth is not positive, which holds at construction
     * and after full screen closes. The children are created once: mainImageView is added first so
     * frameView, added second, draws on top, both filling the view (-1 is MATCH_PARENT).
     */
    public final void initViews() {
        backgroundColor = ContextCompat.getColor(getContext(), ColorRes.defaultBackground);
        setLayoutDirection(LAYOUT_DIRECTION_LTR);
        if (scaledWidth <= 0) {
            readScreenSize();
        }

        orientation = getContext().getResources().getConfiguration().orientation;

        if (frameView == null || mainImageView == null) {
            mainImageView = new ImageView(getContext());
            frameView = new ImageView(getContext());

            this.addView(mainImageView, -1, -1);
            this.addView(frameView, -1, -1);

            mainImageView.setBackgroundColor(backgroundColor);

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mainImageView.getLayoutParams();
            frameView.setBackground(ContextCompat.getDrawable(getContext(), DrawableIds.imageStyleCircularExt));
        }
    }

    /**
     * imageId and animated are set before getBitmap, which reads imageId. The margins inset the
     * image from frameView's edges, 4 dp for style 1 and 3 dp otherwise; a style outside 1 to 4
     * keeps the current frame drawable.
     */
    public final void applyImage(int frameType, int style, int imageID, long duration) {
        imageId = imageID;
        animated = (duration > 0);
        bitmap = getBitmap();

        if (imageID != -1) {
            mainImageView.setImageBitmap(bitmap);
        }

        RelativeLayout.LayoutParams mainImageLayoutParams = (RelativeLayout.LayoutParams) mainImageView.getLayoutParams();

        int frameMargin;
        boolean isTablet = getResources().getInteger(IntegerIds.folds) == 1;
        boolean isNearLanguage = AppUtils.isSimilarLanguage(getContext());
        if (style == 1) {
            frameMargin = AppUtils.dpToPixels(4);
        } else {
            frameMargin = AppUtils.dpToPixels(3);
        }
        // updateImageSize later changes only the width and height of this same params object, so
        // these margins survive resizing.
        mainImageLayoutParams.setMargins(frameMargin, frameMargin, frameMargin, frameMargin);
        // Frame type 202 selects the transparent frame variant and, in styles 1, 2 and 4, a
        // transparent image background; isNearLanguage swaps in alternative drawables for that
        // variant.
        switch (style) {
            case 1: {
                if (frameType == 202) {
                    mainImageView.setBackgroundColor(Color.TRANSPARENT);
                }
                int transparentFrameDrawable = isNearLanguage ? DrawableIds.imageStyleCircularExt : DrawableIds.imageStyleCircularAlt;
                frameView.setBackground(ContextCompat.getDrawable(getContext(),
                        frameType != 202 ? DrawableIds.imageStyleCircularExt : transparentFrameDrawable));
                break;
            }
            case 2: {
                if (frameType == 202) {
                    mainImageView.setBackgroundColor(Color.TRANSPARENT);
                }
                // phones in landscape get the landscape frame
                int frameDrawable = orientation != Configuration.ORIENTATION_PORTRAIT && !isTablet
                        ? DrawableIds.imageStyleMediumLandscape : DrawableIds.imageStyleMedium;
                int transparentFrameDrawable = isNearLanguage ? DrawableIds.imageStyleCircularExt : DrawableIds.imageStyleMediumTransparent;
                frameView.setBackground(ContextCompat.getDrawable(getContext(),
                        frameType == 202 ? transparentFrameDrawable : frameDrawable));
                break;
            }
            case 3: {
                // As in style 2, a phone outside portrait gets the landscape drawable, while a
                // tablet gets the portrait one in any orientation.
                int frameDrawable = orientation != Configuration.ORIENTATION_PORTRAIT && !isTablet
                        ? DrawableIds.imageStyleSquareLandscape : DrawableIds.imageStyleSquare;
                int transparentFrameDrawable = isNearLanguage ? DrawableIds.imageStyleCircularAlt : DrawableIds.imageStyleSquareTransparent;
                frameView.setBackground(ContextCompat.getDrawable(getContext(),
                        frameType == 202 ? transparentFrameDrawable : frameDrawable));
                break;
            }
            case 4: {
                if (frameType == 202) {
                    mainImageView.setBackgroundColor(Color.TRANSPARENT);
                }
                int frameDrawable = orientation != Configuration.ORIENTATION_PORTRAIT && !isTablet
                        ? DrawableIds.imageStyleLargeLandscape : DrawableIds.imageStyleLarge;
                int transparentFrameDrawable = isNearLanguage ? DrawableIds.imageStyleLargeAlt : DrawableIds.imageStyleLargeTransparent;
                frameView.setBackground(ContextCompat.getDrawable(getContext(),
                        frameType == 202 ? transparentFrameDrawable : frameDrawable));
                break;
            }
        }

        mainImageView.setLayoutParams(mainImageLayoutParams);

        // Animated images other than types 202, 214 and 303 get a frame tap that restarts a
        // stopped APNG, and their playback is scheduled after duration milliseconds.
        if (animated) {
            if (frameType != 214 && frameType != 303 && frameType != 202) {
                frameView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Drawable currentDrawable = mainImageView.getDrawable();
                        if (currentDrawable instanceof APNGDrawable) {
                            FrameAnimationDrawable animationDrawable = (APNGDrawable) currentDrawable;

                            if (!animationDrawable.isRunning()) {
                                animationDrawable.start();
                            }
                        }
                    }
                });

                if (duration > 0) {
                    startAnimationDelayed(duration);
                }
            }
        } else {
            // Static images of type 201 or 301 get a double tap and, unless appId is 3, a button,
            // both opening full screen. The old button is found by tag and removed first, so
            // repeated calls keep a single one; with no layout rules and LTR direction it sits at
            // the top-left corner.
            if (frameType == 201 || frameType == 301) {
                frameView.setOnClickListener(new FullScreenClickListener());

                if (appId != 3) {
                    View oldButton = findViewWithTag("full_screen_button");
                    if (oldButton != null) {
                        removeView(oldButton);
                    }
                    RelativeLayout layout = new RelativeLayout(getContext());
                    layout.setTag("full_screen_button");

                    LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    layout.setPadding(padding, padding, padding * 2, padding * 2);
                    this.addView(layout, layoutParams);

                    ImageView buttonView = new ImageView(getContext());
                    buttonView.setBackground(ContextCompat.getDrawable(getContext(), DrawableIds.ic_full_screen_icon));

                    layout.addView(buttonView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

                    layout.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            animateFullScreen(true);
                        }
                    });
                }
            }
        }

        new StringBuilder().append("fav sync: ").append(AppPreferences.isFavoritesSync(getContext()));
        // The favorite button appears only when favoritesEnabled is set and the type is 201 or
        // 301, and then only for users without a subscription or with favorites sync turned on.
        if (favoritesEnabled && (frameType == 201 || frameType == 301) && (!AppUtils.isSubscribed(getContext()) || AppPreferences.isFavoritesSync(getContext()))) {
            addFavoriteButton(this, imageID);
        }
    }

    /**
     * Replaces any earlier tagged favorite button in viewToAdd and pins the new one to the top-end
     * corner. The icon reflects whether the item exists in the course repository for the stored
     * language at creation time.
     */
    public final void addFavoriteButton(RelativeLayout viewToAdd, int imageID) {
        CourseItemRepository repository = new CourseItemRepository(getContext(), AppUtils.getStoredLanguageId(getContext()));
        View oldFavorite = viewToAdd.findViewWithTag("favorite_button");
        if (oldFavorite != null) {
            viewToAdd.removeView(oldFavorite);
        }
        RelativeLayout layout = new RelativeLayout(getContext());
        layout.setTag("favorite_button");

        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(ALIGN_PARENT_TOP);
        layoutParams.addRule(ALIGN_PARENT_END);
        layout.setPadding(padding * 2, padding, padding, padding);
        viewToAdd.addView(layout, layoutParams);

        // Create buttonView with only favorite/unfavorite icon
        ImageView buttonView = new ImageView(getContext());
        int iconResId = repository.existsInCourse(getContext(), appId, imageID) ?
                DrawableIds.ic_fav_favorites_icon_highlighted :
                DrawableIds.ic_fav_favorites_icon;

        buttonView.setBackground(ContextCompat.getDrawable(getContext(), iconResId));

        layout.addView(buttonView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        // Toggle the favorite state, or offer a subscription when none is active
        layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SubscriptionManager.getInstance(getContext()).hasActiveSubscription(AppUtils.getStoredLanguageId(getContext()))) {
                    // The state is read again at click time rather than taken from the icon, so a
                    // change made elsewhere since creation is respected; appId is also the field's
                    // value at click time.
                    boolean isCurrentlyFavorite = repository.existsInCourse(getContext(), appId, imageID);
                    if (isCurrentlyFavorite) {
                        repository.removeVocabularyItem(appId, imageID);
                    } else {
                        repository.addVocabularyItem(appId, imageID);
                        (new InAppNotifier()).checkNotification41(getContext());
                    }
                    // Passes the new state: true after an add, false after a removal.
                    animateCircularReveal(buttonView, !isCurrentlyFavorite);
                } else {
                    // The dialog's positive choice finishes the activity, which must be a
                    // BaseAuthActivity, and 150 ms later posts RangeInfo(3) on the default
                    // EventBus.
                    ConfirmDialog confirmDialog = new ConfirmDialog(getContext());
                    confirmDialog.showSimple(
                            getResources().getString(StringIds.recommendationsTitle),
                            getResources().getString(StringIds.flamingoDescription1),
                            getResources().getString(StringIds.recommendationsButtonOne),
                            getResources().getString(StringIds.recommendationsButtonTwo), true);
                    confirmDialog.setChoiceListeners(new ConfirmDialog.ChoiceListener() {
                        @Override
                        public boolean onPositive() {
                            ((BaseAuthActivity) getContext()).finish();

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    EventBus.getDefault().post(new RangeInfo(3));
                                }
                            }, 150);
                            return false;
                        }

                        @Override
                        public boolean onNegative() {
                            return false;
                        }
                    });
                }
            }
        });
    }

    /**
     * Hides the icon by shrinking a circle centred on its top-right corner (x = width, y = 0) from
     * the diagonal to 0 over 300 ms, swaps the background, then grows it back over 300 ms; true
     * selects the highlighted icon. Example: a 48 x 48 view gives radius hypot(48, 48) = 67 after
     * truncation.
     */
    public final void animateCircularReveal(ImageView view, boolean isCurrentlyFavorite) {
        int cx = view.getWidth();
        int radius = (int) Math.hypot(cx, view.getHeight());
        int iconActive = DrawableIds.ic_fav_favorites_icon_highlighted;
        int iconDefault = DrawableIds.ic_fav_favorites_icon;

        Animator anim = ViewAnimationUtils.createCircularReveal(view, cx, 0, radius, 0);
        anim.setDuration(300);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The icon swap and second reveal run only on a view still attached when the first
                // reveal ends.
                if (view.isAttachedToWindow()) {
                    if (isCurrentlyFavorite) {
                        view.setBackground(ContextCompat.getDrawable(getContext(), iconActive));
                    } else {
                        view.setBackground(ContextCompat.getDrawable(getContext(), iconDefault));
                    }
                    Animator anim = ViewAnimationUtils.createCircularReveal(view, cx, 0, 0, radius);
                    anim.setDuration(300);

                    anim.start();
                }
            }
        });
        anim.start();
    }

    /**
     * Reads the default display's metrics through the Activity; for any other context the fields
     * keep their previous values, 0 at first.
     */
    public final void readScreenSize() {
        if (getContext() instanceof Activity) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            Activity activity = (Activity) getContext();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            screenWidth = displayMetrics.widthPixels;
            screenHeight = displayMetrics.heightPixels;
        }
    }

    /**
     * Each call replaces layoutHandler with a new CallbackHandler. Its callback reads six floats
     * from the message Bundle, truncates each to int and gives fullImageView fresh RelativeLayout
     * params, which replace its earlier centring margins; before fullImageView exists a message
     * changes nothing.
     */
    public final void initHandler() {
        layoutHandler = new CallbackHandler();
        layoutHandler.setCallback(new CallbackHandler.MessageCallback() {
            @Override
            public boolean onMessage(Message msg) {
                int pointW = (int) msg.getData().getFloat("pointW");
                int pointH = (int) msg.getData().getFloat("pointH");
                int marginLeft = (int) msg.getData().getFloat("marginLeft");
                int marginTop = (int) msg.getData().getFloat("marginTop");
                int marginRight = (int) msg.getData().getFloat("marginRight");
                int marginBottom = (int) msg.getData().getFloat("marginBottom");
                LayoutParams layoutParams = new LayoutParams(pointW, pointH);
                layoutParams.setMargins(marginLeft, marginTop, marginRight, marginBottom);
                if (fullImageView != null) {
                    fullImageView.setLayoutParams(layoutParams);
                }

                return false;
            }
        });
        // After a restore with full screen open, this reopens it without animation unless it is
        // already shown.
        if (fullScreenOpened && (transitionImageView == null || transitionImageView.getParent() == null)) {
            animateFullScreen(false);
        }
    }

    /**
     * Gives both children a square of side imageSize while keeping the rest of their params,
     * margins included; called from onSizeChanged after imageSize changes.
     */
    public final void updateImageSize() {
        if (mainImageView != null) {
            LayoutParams params = (LayoutParams) mainImageView.getLayoutParams();
            params.width = params.height = imageSize;
            mainImageView.setLayoutParams(params);
            mainImageView.invalidate();
        }
        if (frameView != null) {
            LayoutParams frameParams = (LayoutParams) frameView.getLayoutParams();
            frameParams.width = frameParams.height = imageSize;
            frameView.setLayoutParams(frameParams);
            frameView.invalidate();

        }
    }

    /**
     * Chooses by the presence of the "image_" + imageId view in the content view: found with
     * mustAnimate true closes, anything else opens. mustAnimate false opens with a zero-length
     * transition, which initHandler uses after a restore. The context must be an Activity, or the
     * cast throws ClassCastException.
     */
    public final void animateFullScreen(boolean mustAnimate) {
        frameSize = Math.max(screenWidth, screenHeight);
        orientation = getContext().getResources().getConfiguration().orientation;
        Activity activity = ((Activity) getContext());

        Window win = activity.getWindow();
        if (win != null) {
            ViewGroup parentContent = win.getDecorView().findViewById(android.R.id.content);

            if (parentContent.findViewWithTag("image_" + imageId) != null && mustAnimate) {
                if (buttonLayout != null) {
                    parentContent.removeView(buttonLayout);
                }
                parentContent.removeView(overlayLayout);

                // Resets the drag state so the next opening starts fresh; fullScreenOpened becomes
                // false before the 200 ms shrink finishes.
                pointHeight = pointWidth = 0;
                scaledHeight = scaledWidth = 0;
                frameSize = screenWidth;
                fullScreenOpened = false;
                transitionImageView = parentContent.findViewWithTag("image_" + imageId);

                // The end point is the frame's position plus edgeInset, the same point the opening
                // animation started from, so the shrink lands on the frame.
                int[] imageViewLocationPair = AppUtils.getViewPositionWithoutInsets(activity, frameView);
                final int imageX = imageViewLocationPair[0] + edgeInset, imageY = imageViewLocationPair[1] + edgeInset;

                // zoomView is hidden and removed first so the shrinking copy, made visible next,
                // is what is seen.
                if (zoomView != null) {
                    zoomView.setVisibility(INVISIBLE);
                    parentContent.removeView(zoomView);
                }

                transitionImageView.setVisibility(VISIBLE);

                // Mode 2 shrinks from the full-screen square back to imageSize at the frame;
                // example: startSize 600 in portrait with targetSize 1190.4 goes from 1190.4 to
                // 600 in 200 ms.
                Animation imageAnimation = new ImageTransitionAnimation(getContext(), transitionImageView, imageSize, imageX, imageY, 2);
                imageAnimation.setDuration(200L);
                imageAnimation.setInterpolator(new LinearInterpolator());
                transitionImageView.startAnimation(imageAnimation);
                // The listener is attached after startAnimation, which only schedules the
                // animation, so the end callback is still received.
                imageAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // When the shrink ends the copy is removed and ScoreState(1, false) is
                        // posted on the default EventBus, pairing with the ScoreState(1, true)
                        // posted on opening.
                        if (transitionImageView != null) {
                            parentContent.removeView(transitionImageView);
                        }
                        EventBus.getDefault().post(new ScoreState(1, false));
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            } else {
                // The flag and the event are set before any animation runs, so subscribers learn
                // of full screen at once.
                fullScreenOpened = true;
                EventBus.getDefault().post(new ScoreState(1, true));

                // An invisible copy of the composited bitmap is added to the content view and
                // tagged, so a later call finds it and takes the closing branch.
                transitionImageView = new ImageView(getContext());
                transitionImageView.setVisibility(INVISIBLE);

                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                parentContent.addView(transitionImageView, params);

                int[] imageViewLocationPair = AppUtils.getViewPositionWithoutInsets(activity, frameView);
                final int imageX = imageViewLocationPair[0] + edgeInset, imageY = imageViewLocationPair[1] + edgeInset;
                transitionImageView.setX(imageX);
                transitionImageView.setY(imageY);
                transitionImageView.setTag("image_" + imageId);
                transitionImageView.setImageBitmap(bitmap);
                transitionImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // The initial size is imageSize minus both insets; the first animation frame
                // resets it to imageSize, the startSize passed below.
                transitionImageView.getLayoutParams().width = imageSize - edgeInset * 2;
                transitionImageView.getLayoutParams().height = imageSize - edgeInset * 2;
                transitionImageView.invalidate();

                Animation imageAnimation = new ImageTransitionAnimation(getContext(), transitionImageView, imageSize, imageX, imageY, 1);
                if (mustAnimate) {
                    imageAnimation.setInterpolator(new LinearInterpolator());
                    imageAnimation.setDuration(200L);
                } else {
                    // A zero duration jumps straight to the end state, as used when reopening
                    // after a restore.
                    imageAnimation.setDuration(0);
                }
                transitionImageView.startAnimation(imageAnimation);

                // Created now but added to the content view only when the opening animation ends.
                overlayLayout = new RelativeLayout(getContext());
                imageAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // When the copy has finished growing it is hidden and a full-screen
                        // GestureImageView showing the image is added over it.
                        transitionImageView.setVisibility(INVISIBLE);

                        zoomView = new GestureImageView(getContext());
                        zoomView.setAppID(appId);

                        ViewGroup.LayoutParams gestureLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        parentContent.addView(zoomView, gestureLayoutParams);
                        zoomView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                        // appId 3 gets no close button; closing then goes through a tap on
                        // zoomView.
                        if (appId != 3) {
                            buttonLayout = new RelativeLayout(getContext());

                            LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                            buttonLayout.setPadding(padding, padding, 50, 50);
                            parentContent.addView(buttonLayout, layoutParams);

                            ImageView buttonView = new ImageView(getContext());
                            buttonView.setBackground(ContextCompat.getDrawable(getContext(), DrawableIds.ic_full_screen_icon_close));

                            buttonLayout.addView(buttonView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

                            (new AnimationKit.AnimatorBuilder(buttonView))
                                    .options(new AnimationOptions().duration(360L).direction(AnimDirection.IN))
                                    .build().start();

                            buttonLayout.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    closeFullScreen();
                                }
                            });
                        }

                        // The overlay drawable must be a BitmapDrawable, or the cast throws; its
                        // larger side, minus 1, becomes the long side of the inner image.
                        Drawable drawable = ContextCompat.getDrawable(getContext(), DrawableIds.imageStyleBackgroundVocabularyAnimationFull);
                        BitmapDrawable bitmap = (BitmapDrawable) drawable;
                        int bitmapMaxSize = Math.max(bitmap.getBitmap().getWidth(), bitmap.getBitmap().getHeight());

                        // The short side follows the screen ratio. Landscape example:
                        // bitmapMaxSize 201 on a 2000 x 1000 screen gives scaledWidth 200,
                        // multiplyValue 50 and scaledHeight round(200 * 50 / 100) - 1 = 99. In
                        // portrait the roles swap, and pointWidth takes scaledHeight while
                        // pointHeight takes scaledWidth.
                        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            scaledWidth = bitmapMaxSize - 1;
                            float multiplyValue = 100f / (float) screenWidth * (float) screenHeight;
                            scaledHeight = Math.round(scaledWidth * multiplyValue / 100f) - 1;
                            pointWidth = scaledWidth;
                            pointHeight = scaledHeight;
                        } else {
                            // Portrait example: bitmapMaxSize 235 on a 1080 x 2340 screen gives
                            // scaledHeight 234 and scaledWidth round(234 * 1080 / 2340) - 1 = 107.
                            scaledHeight = bitmapMaxSize - 1;
                            float multiplyValue = 100f / (float) screenHeight * (float) screenWidth;
                            scaledWidth = Math.round(scaledHeight * multiplyValue / 100f) - 1;
                            pointWidth = scaledHeight;
                            pointHeight = scaledWidth;
                        }

                        LayoutParams overlayLayoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        parentContent.addView(overlayLayout, overlayLayoutParams);

                        (new AnimationKit.AnimatorBuilder(overlayLayout))
                                .options(new AnimationOptions().duration(360L).direction(AnimDirection.IN))
                                .build().start();

                        // A small panel sits at the bottom of the overlay with 20 px bottom and
                        // left margins and the same drawable as its background.
                        RelativeLayout layout = new RelativeLayout(getContext());
                        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                        layoutParams.addRule(ALIGN_PARENT_BOTTOM);
                        layoutParams.addRule(ALIGN_BOTTOM);
                        layoutParams.bottomMargin = 20;
                        layoutParams.leftMargin = 20;
                        layout.setLayoutParams(layoutParams);
                        layout.setBackground(ContextCompat.getDrawable(getContext(), DrawableIds.imageStyleBackgroundVocabularyAnimationFull));
                        overlayLayout.addView(layout);

                        RelativeLayout helperParentLayout = new RelativeLayout(getContext());
                        // The helper square takes the long side, with a 1 px top and left margin,
                        // so the inner view can be centred along the short axis.
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Math.max(scaledWidth, scaledHeight),
                                Math.max(scaledWidth, scaledHeight));
                        params.setMargins(1, 1, 0, 0);
                        layout.addView(helperParentLayout, params);

                        fullImageView = new ImageView(getContext());
                        fullImageView.setBackground(ContextCompat.getDrawable(getContext(), DrawableIds.imageStyleBackgroundVocabularyAnimationFullC));

                        // Landscape example: scaledWidth 200 and scaledHeight 99 give a top margin
                        // of (200 - 99) / 2 = 50, centring a 200 x 99 view in the 200 x 200
                        // square.
                        LayoutParams fullImageViewParams = new LayoutParams(scaledWidth, scaledHeight);
                        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            fullImageViewParams.setMargins(0, (scaledWidth - scaledHeight) / 2, 0, 0);
                        } else {
                            fullImageViewParams.setMargins((scaledHeight - scaledWidth) / 2, 0, 0, 0);
                        }
                        helperParentLayout.addView(fullImageView, fullImageViewParams);

                        fullImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                        zoomView.setImageAndBackground(imageId, backgroundColor);
                        zoomView.setGestureImageViewListener(new GestureImageViewListener() {
                            @Override
                            public void onTap() {
                                closeFullScreen();
                            }

                            @Override
                            public void onFling(float distanceX, float distanceY) {
                            }

                            // frameSize grows with zoom: 3 times the long screen side times scale
                            // / maxScale. Example: long side 2340 and maxScale 3 give 2340 at
                            // scale 1 and 7020 at scale 3.
                            @Override
                            public void onZoom(float scale) {
                                float maxScale = zoomView.getMaxScale();
                                frameSize = ((float) (3f * Math.max(screenWidth, screenHeight)) * (100f / maxScale * scale / 100f));
                            }

                            // The inner view shrinks as frameSize grows: pointWidth = scaledWidth
                            // * longSide / frameSize, so it keeps scaledWidth when frameSize
                            // equals the long side and is a third of it at three times that. The
                            // results reach fullImageView through a layoutHandler message rather
                            // than being set directly.
                            @Override
                            public void onDrag(float x, float y) {
                                float multiplyValue = 100f / frameSize * (float) Math.max(screenWidth, screenHeight);
                                pointWidth = scaledWidth * multiplyValue / 100f;
                                pointHeight = scaledHeight * multiplyValue / 100f;

                                // Both branches compute frameSize / 2 - x; a drag of 0 gives rectX
                                // = frameSize / 2.
                                float rectX, rectY;
                                if (x <= 0) {
                                    rectX = frameSize / 2 + Math.abs(x);
                                } else {
                                    rectX = (frameSize / 2) - x;
                                }
                                if (y <= 0) {
                                    rectY = frameSize / 2 + Math.abs(y);
                                } else {
                                    rectY = (frameSize / 2) - y;
                                }

                                // A fraction of frameSize, applied to the helper square's side;
                                // example: frameSize 2340 and x = 0 give 0.5 and, with a 234 px
                                // square, marginLeft 117.
                                float parentXpercent = 100f / frameSize * rectX / 100f;
                                float parentYpercent = 100f / frameSize * rectY / 100f;
                                float marginLeft = parentXpercent * Math.max(scaledWidth, scaledHeight);
                                float marginRight = 0;
                                float marginTop = parentYpercent * Math.max(scaledWidth, scaledHeight);
                                float marginBottom = 0;

                                // Negative values occur only when the drag exceeds half of
                                // frameSize. A negative left margin m becomes m / 2 with a right
                                // margin of m / 4, so -40 gives -20 and -10; a negative top margin
                                // is raised to 0 and the bottom margin stays 0.
                                if (rectX < 0) {
                                    marginLeft += Math.abs(marginLeft / 2);
                                    marginRight += marginLeft / 2;
                                }
                                if (rectY < 0) {
                                    marginTop += Math.abs(marginTop);
                                    marginBottom = marginTop / 2;
                                }

                                // The values travel as floats in the Bundle; the handler callback
                                // truncates each to int.
                                if (layoutHandler != null) {
                                    Bundle bundle = new Bundle();
                                    bundle.putFloat("pointW", pointWidth);
                                    bundle.putFloat("pointH", pointHeight);
                                    bundle.putFloat("marginLeft", marginLeft);
                                    bundle.putFloat("marginTop", marginTop);
                                    bundle.putFloat("marginRight", marginRight);
                                    bundle.putFloat("marginBottom", marginBottom);
                                    Message msg = new Message();
                                    msg.setData(bundle);
                                    layoutHandler.sendMessage(msg);
                                }
                                new StringBuilder().append("x:").append(x)
                                        .append(" y:").append(y).append(" frameSize:").append(frameSize)
                                        .append(" ").append(marginLeft)
                                        .append(" ").append(marginTop)
                                        .append(" ").append("parentXpercent:")
                                        .append(parentXpercent).append(" parentW: pointW:")
                                        .append(pointWidth).append(" rectX:")
                                        .append(rectX).append(" rectY:")
                                        .append(rectY).append(zoomView.getMaxWidth());
                            }
                        });
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }
        }
    }

    /**
     * Returns the system status_bar_height dimension in pixels, or 0 when the full-screen theme
     * flag is set or the identifier lookup returns 0, meaning not found.
     */
    public int getActionBarHeight() {
        if (!getResources().getBoolean(BoolRes.fullScreenTheme)) {
            int result = 0;
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = getResources().getDimensionPixelSize(resourceId);
            }
            return result;
        } else {
            return 0;
        }
    }

    /**
     * Null whenever a static bitmap or nothing is shown, including after the fewer-than-two-frames
     * fallback in loadImage.
     */
    public APNGDrawable getAnimationDrawable() {
        if (mainImageView.getDrawable() instanceof APNGDrawable) {
            return (APNGDrawable) mainImageView.getDrawable();
        } else {
            return null;
        }
    }

    /**
     * Makes the view square using the smaller positive side; example: 1080 x 1500 measures as 1080
     * x 1080. Equal sides or a zero side fall back to the width.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (this.getMeasuredHeight() > this.getMeasuredWidth() && this.getMeasuredWidth() > 0) { //portrait mode
            setMeasuredDimension(this.getMeasuredWidth(), this.getMeasuredWidth());
        } else if (this.getMeasuredWidth() > this.getMeasuredHeight() && this.getMeasuredHeight() > 0) { //landscape mode
            setMeasuredDimension(this.getMeasuredHeight(), this.getMeasuredHeight());
        } else {
            setMeasuredDimension(this.getMeasuredWidth(), this.getMeasuredWidth());
        }
    }

    /**
     * Goes straight to applyImage: no handler rebuild and no APNG loading, so the composited
     * bitmap is what is set; any style from 1 to 4 may be passed.
     */
    public void showImageWithDuration(int frameType, int style, int imageID, long duration) {
        applyImage(frameType, style, imageID, duration);
    }

    /**
     * true maps to a 500 ms duration and false to a static image.
     */
    public void showImageWithAnimation(int frameType, int style, int imageID, boolean needAnimation) {
        applyImage(frameType, style, imageID, needAnimation ? 500 : 0);
    }

    /**
     * Wraps the parent's state in a Bundle under savedInstanceKey, next to two flags and the
     * background colour.
     */
    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("fullScreenOpened", fullScreenOpened);
        bundle.putInt("backgroundColor", backgroundColor);
        bundle.putBoolean("animated", animated);
        bundle.putParcelable(savedInstanceKey, super.onSaveInstanceState());

        return bundle;
    }

    /**
     * fullScreenOpened is read back before initHandler, which then reopens full screen without
     * animation if it was open and no transition view is attached. The parent's state is unwrapped
     * from the same key; a non-Bundle state goes to the parent unchanged.
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;

            fullScreenOpened = bundle.getBoolean("fullScreenOpened");
            initHandler();

            state = bundle.getParcelable(savedInstanceKey);
            super.onRestoreInstanceState(state);
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    /**
     * Examples: 1080 x 1400 keeps 1080, 1400 x 1080 gives 1080, 0 x 900 gives 900. The listener
     * and the child sizes are updated only when the side actually changes.
     */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // the width is kept only when it is positive and smaller than the height
        if (w > h && h > 0 || w >= h || w <= 0) {
            w = h;
        }

        if (w != imageSize) {
            imageSize = w;
            ImageSizeListenerHolder listenerHandler = listenerHolder;
            if (listenerHandler != null && listenerHandler.listener != null) {
                listenerHandler.listener.onImageSizeChanged(imageSize);
            }
            updateImageSize();
        }
    }

    /**
     * The drawable is checked when the delay ends, not when scheduled, so an APNG installed in the
     * meantime is started and a running one is left alone; new Handler() posts to the calling
     * thread's looper.
     */
    public void startAnimationDelayed(final long delay) {
        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            public void run() {
                Drawable currentDrawable = mainImageView.getDrawable();
                if (currentDrawable instanceof APNGDrawable) {
                    FrameAnimationDrawable animationDrawable = (APNGDrawable) currentDrawable;

                    if (!animationDrawable.isRunning()) {
                        animationDrawable.start();
                    }

                }
            }
        }, delay);
    }

    public int getImageSize() {
        return imageSize;
    }

    /**
     * Treats imageID as an image of appId 1 with frame type 1 (style 1) and a 1 ms duration, so an
     * APNG file plays once loaded.
     */
    public void setImageResource(int imageID) {
        appId = 1;
        loadImage(1, imageID, 1L);
    }

}
