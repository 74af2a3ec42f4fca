/*
 * Runs a tutorial overlay over an activity. The constructor attaches a touch-blocking dim layer
 * that holds an effect view and a pointer icon, then after delayMs moves the pointer through
 * highlight steps over views found by integer tags. Scene type 3 runs one fixed
 * button-and-sentence step. For scene type 4, buildSceneList yields a list of step codes ending in
 * 13, and an IndexCallback starts the step after each finished one. Each step is a chain of
 * Runnables on one Handler: pendingAnim holds the newest so clearOverlay can cancel it, and
 * isAnimating stops the rest. MoveAnimation drives the pointer, PulseAnimation draws the shapes,
 * and rectValues hands the last highlight to the closing step.
 */
package overlays;

import achievements.AlphaTouchListener;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.resources.ColorRes;
import app.resources.LayoutResourceIds;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsBatch;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import app.shape.ArcProgressShape;
import app.shape.CircleShape;
import app.shape.MirroredArcProgressShape;
import app.shape.RoundRectShape;

import com.norvotix.activities.baseGames.AbstractActivity;
import com.norvotix.utils.AppPreferences;

import model2.HighlightedText;

import java.util.ArrayList;

/**
 * All work starts in the constructor. A caller that needs the closing callback registers it with
 * setActionListener before the closing step fires, and dismiss can tear the overlay down at any
 * point.
 */
public class HighlightAnimator {

    /**
     * The closing step calls this with 13 after it finishes. The returned boolean is not read
     * anywhere in this class.
     */
    public interface ActionCallback {
        boolean onAction(int action);
    }

    /**
     * setActionListener stores the same callback in both fields, but only primaryListener is ever
     * read, by the closing step.
     */
    public static class ActionCallbackHolder {
        private ActionCallback primaryListener;
        private ActionCallback secondaryListener;
    }

    /**
     * Receives the list position of the step that just finished. The implementation installed by
     * startSceneSequence always returns false, and callers ignore the result.
     */
    public interface IndexCallback {
        boolean onIndex(int index);
    }

    /**
     * Created lazily by getIndexCallbacks. Steps check both the holder and its listener for null
     * before calling it.
     */
    public static class IndexCallbackHolder {
        private IndexCallback listener;
    }

    private Activity activity;
    private EffectOverlayView highlightView;
    private ViewGroup decorView;
    /**
     * The pointer drawable. Its intrinsic width becomes iconWidth, which sizes both the pointer's
     * start position and its offsets next to targets.
     */
    private int iconResId = ResourceIds.pointerIcon;
    public ImageView pointerView;
    /**
     * statusBarLeft and statusBarTop are subtracted from every getLocationOnScreen result to turn
     * screen coordinates into coordinates inside the content overlay. They are taken from the
     * visible display frame and only overwritten with positive values.
     */
    private int statusBarLeft;
    private int statusBarTop;
    private TouchBlockLayout dimView;
    private ViewGroup contentView;
    private RelativeLayout overlayLayout;
    private int screenHeight = 0;
    private int screenWidth = 0;
    private int iconWidth;
    /**
     * Geometry of the latest highlight, read by the closing step: 0 left, 1 top, 2 width, 3
     * height, 4 the effect slot index, and 5 the shape mode (0 or 1 for a circle given by its
     * bounds, anything else for a rectangle). Only the first six slots are written or read.
     */
    private int[] rectValues = new int[7];
    /**
     * Filled only by startWordEdge. It resets itemWidth to -1 and uses that value as the sign that
     * no item view was measured.
     */
    private int itemWidth = -1;
    private int itemHeight = -1;
    private int itemX = -1;
    private int itemY = -1;
    /**
     * 3000 + 1500 = 4500 ms. In tutorial mode initOverlay copies it into fastDelay, so each step
     * stays on screen longer.
     */
    private long hideDelay = 3000 + 1500;
    /**
     * Step timing: a step's second phase starts max(mediumDuration, slowDuration) + showDelay =
     * 1000 + 600 = 1600 ms after its first. The next step starts 1000 + fastDelay later, which is
     * 2500 ms normally and 5500 ms in tutorial mode.
     */
    private final long showDelay = 600;
    private final long mediumDuration = 1000;
    private final long slowDuration = 700;
    private IndexCallbackHolder indexHolder;
    private ActionCallbackHolder actionHolder;
    private HighlightAnimator instance;
    private boolean tutorialMode;
    private int sceneType;
    private int sceneIndex;
    private HighlightedText scene;
    private int tutorialStep;
    private boolean forceShow;
    private long delayMs;
    private final int closeActionType = 13;
    private final int boldActionType = 1;
    private final int beginActionType = 2;
    private final int endActionType = 3;
    /**
     * Set true only in initOverlay once it decides to animate, and set false by clearOverlay. Each
     * posted runnable checks it first, so clearing the overlay stops every queued step, even ones
     * whose callbacks were not removed.
     */
    private boolean isAnimating = false;
    /**
     * Extra hold time per step. It is 1500 ms by default and replaced with hideDelay in tutorial
     * mode.
     */
    private long fastDelay = 1500;
    /**
     * Read from tutorial flag 2 at construction. The skip button writes that flag false, so later
     * instances read hints as disabled.
     */
    private boolean hintsEnabled;
    /**
     * Created lazily wherever a step posts, and set back to null by clearOverlay. It therefore
     * runs on the thread that first posts, which is the UI thread for the calls shown.
     */
    private Handler handler;
    private int stepCount;
    /**
     * Always the most recently created step runnable. clearOverlay can only remove this one from
     * the handler, so older queued runnables rely on the isAnimating check.
     */
    private Runnable pendingAnim;
    private Handler delayHandler;
    private Runnable delayedTask;

    /**
     * The fields must be assigned before initOverlay runs, because initOverlay and buildSceneList
     * read sceneType, forceShow, tutorialMode, tutorialStep and scene directly from them.
     */
    public HighlightAnimator(Activity activity, HighlightedText scene, int sceneType, int sceneIndex,
                             boolean forceShow, boolean tutorialMode, long delayMs, int tutorialStep, int stepCount) {
        this.scene = scene;
        this.sceneType = sceneType;
        this.sceneIndex = sceneIndex;
        this.forceShow = forceShow;
        this.tutorialMode = tutorialMode;
        this.delayMs = delayMs;
        this.tutorialStep = tutorialStep;
        this.stepCount = stepCount;

        // Must be read before initOverlay, which uses hintsEnabled both to build the scene list
        // and to decide whether the skip header appears.
        hintsEnabled = AppPreferences.isTutorialSceneShown(activity, 2);
        initOverlay(activity);
    }

    /**
     * Clearing the self-reference makes startSceneSequence return early. A start runnable still
     * queued by initOverlay then does not install the step sequence.
     */
    public void releaseInstance() {
        if (instance != null) {
            instance = null;
        }
    }

    /**
     * clearOverlay runs first so isAnimating is already false and the views are detached before
     * the self-reference goes.
     */
    public void dismiss() {
        clearOverlay();
        releaseInstance();
    }

    /**
     * Walks the step list through the index callback: onIndex(i) starts the step at position i +
     * 1, and that step calls onIndex with its own position when it finishes. For example, with the
     * list [5, 7, 13], onIndex(-1) starts startWordBold at position 0, its end calls onIndex(0) to
     * start startWordEdge at position 1, and onIndex(1) starts the closing step. A missing scene
     * list or self-reference leaves only the dim layer on screen.
     */
    private void startSceneSequence(final ArrayList<Integer> scenes, final HighlightedText scene, final int sceneIndex, final boolean tutorialMode) {
        if (instance == null || scenes == null) return;

        instance.setIndexListener(new IndexCallback() {
            @Override
            public boolean onIndex(int index) {
                // The callback receives the position of the step that just ended, so the next
                // step's position is one more.
                int nextIndex = index + 1;

                // Past the end of the list the chain stops. The closing step does not call onIndex
                // anyway, so this guard mainly covers a list without 13.
                if (nextIndex >= scenes.size() || nextIndex < 0) return false;

                switch (scenes.get(nextIndex)) {
                    case 5:
                        // Writes tutorial flag 13 false before the bold step starts. The closing
                        // step sets that flag true again in tutorial mode.
                        AppPreferences.setTutorialScene(HighlightAnimator.this.activity, 13, false);
                        startWordBold(nextIndex, scene, sceneIndex, tutorialMode);
                        break;
                    case 6:
                        startWordTarget(nextIndex, scene, sceneIndex, tutorialMode);
                        break;
                    case 7:
                        startWordEdge(nextIndex, scene, sceneIndex, 7, tutorialMode);
                        break;
                    case 8:
                        startWordEdge(nextIndex, scene, sceneIndex, 8, tutorialMode);
                        break;
                    case 9:
                        startSentenceTarget(nextIndex, sceneIndex, tutorialMode);
                        break;
                    case 10:
                        startPairTarget(nextIndex, sceneIndex, 10, tutorialMode);
                        break;
                    case 11:
                        startPairTarget(nextIndex, sceneIndex, 11, tutorialMode);
                        break;
                    case 13:
                        // Code 13 is the closing step. It receives the scene index rather than a
                        // list position and does not report back, so the sequence ends here.
                        startSceneAnimation(tutorialMode, sceneIndex);
                        break;
                    default:
                        break;
                }
                // The return value is ignored by every caller. Starting the next step is the only
                // effect.
                return false;
            }
        });

        // indexHolder is non-null here because setIndexListener just created it through
        // getIndexCallbacks. Passing -1 starts the step at position 0.
        indexHolder.listener.onIndex(-1);
    }

    /**
     * Closing step. It sends the pointer toward the right edge and replays the last highlight from
     * rectValues with an expanding pulse. About one second later it resets the overlay, shows the
     * tutorial dialog, or fades the pointer and clears everything, depending on tutorialMode and
     * how sceneIndex compares with stepCount. Every branch then calls the primary action callback
     * with 13.
     */
    private void startSceneAnimation(final boolean tutorialMode, final int sceneIndex) {
        pendingAnim = new Runnable() {
            @Override
            public void run() {
                // If the overlay was cleared before this ran, clearing again only re-runs the
                // removals and then stops.
                if (!isAnimating) {
                    HighlightAnimator.this.clearOverlay();
                    return;
                }

                int left = rectValues[0];
                int top = rectValues[1];
                int width = rectValues[2];
                int height = rectValues[3];
                int inset = rectValues[4];
                int mode = rectValues[5];

                // The target x is screenWidth - iconWidth, which keeps the icon on screen. The
                // target y is 70% of the screen height when the integer resource equals 1 and 50%
                // otherwise. A rotation target of 0 straightens the pointer.
                MoveAnimation pointerAnim = new MoveAnimation(pointerView.getX(),
                        screenWidth - iconWidth, pointerView.getY(),
                        screenHeight * (activity.getResources().getInteger(LayoutResourceIds.largeScreen) == 1 ? 0.7f : 0.5f), 0, false);
                pointerAnim.setDuration(mediumDuration);
                pointerAnim.setInterpolator(new androidx.interpolator.view.animation.FastOutSlowInInterpolator());
                pointerView.startAnimation(pointerAnim);

                Animation pulse;
                // Modes 0 and 1 in rectValues[5] store a circle by the top-left corner and size of
                // its bounds. Any other mode stores a rectangle by its top-left corner.
                if (mode == 0 || mode == 1) {
                    // The circle's center is the middle of the stored bounds and its radius is
                    // half the larger side. For left 100, top 200, width 80, height 40 that gives
                    // center (140, 220) and radius 40, which PulseAnimation widens to 50. Phase 2
                    // then grows the circle past the screen.
                    pulse = new PulseAnimation(highlightView, 1, left + (width / 2), top + (height / 2),
                            Math.max(width / 2, height / 2), 2, inset);
                } else {
                    // For rectangle modes the stored corner and size go straight to the rectangle
                    // constructor. Phase 2 then expands the rectangle until it fills the screen.
                    pulse = new PulseAnimation(highlightView, 2, left, top, width, height, 2, inset);
                }
                pulse.setDuration(slowDuration);
                // The pulse runs as an Animation on dimView only to get per-frame callbacks. Its
                // applyTransformation draws into highlightView.
                dimView.startAnimation(pulse);

                pendingAnim = new Runnable() {
                    @Override
                    public void run() {
                        if (!isAnimating) {
                            HighlightAnimator.this.clearOverlay();
                            return;
                        }

                        // In tutorial mode, steps before the last one keep the overlay and only
                        // reset it to the idle color with no shapes. With stepCount 3, sceneIndex
                        // 3 takes this branch and sceneIndex 4 shows the dialog.
                        if (tutorialMode && sceneIndex < HighlightAnimator.this.stepCount + 1) {
                            highlightView.setBackgroundOverlayColor(ContextCompat.getColor(activity, ColorRes.overlayIdle));
                            highlightView.clearItems();
                        } else if (tutorialMode) {
                            AppPreferences.setTutorialScene(activity, 13, true);
                            MessageDialog dialog = new MessageDialog(activity);
                            dialog.showDialog(activity, 13);
                        } else {
                            // Outside tutorial mode the pointer fades over 500 ms. The overlay is
                            // removed only when the fade ends, so the pointer does not vanish
                            // abruptly.
                            Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
                            fadeOut.setDuration(500);
                            pointerView.startAnimation(fadeOut);

                            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    HighlightAnimator.this.clearOverlay();
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }
                            });
                        }

                        // Runs after whichever branch above was taken, so the callback fires while
                        // the fade-out may still be running.
                        if (actionHolder != null && actionHolder.primaryListener != null) {
                            actionHolder.primaryListener.onAction(13);
                        }
                    }
                };

                if (handler == null)
                    handler = new Handler();
                // max(500, 700) + 300 = 1000 ms, which lets the 700 ms pulse and the 500 ms fade
                // window finish before the decision runs.
                handler.postDelayed(pendingAnim, Math.max(500, slowDuration) + 300);
            }
        };

        if (handler == null)
            handler = new Handler();
        // Posting with zero delay defers the work to the next loop pass and leaves pendingAnim
        // pointing at a runnable that clearOverlay can remove.
        handler.postDelayed(pendingAnim, 0);
    }

    /**
     * Produces step codes only for scene type 4, in the fixed order 5, 6, 7, 8, 9, 10, 11, closed
     * by 13. Every other scene type returns null. A code is added when the scene has that feature
     * and either its flag is not yet shown outside tutorial mode, forceShow is set, or the
     * tutorial step matches: 5 and 6 on step 1, 7 on 2, 8 on 3, 9 on 4, 10 on 5, 11 on 6.
     */
    private ArrayList<Integer> buildSceneList(HighlightedText scene, int sceneIndex, boolean forceShow, boolean tutorialMode, int sceneType) {
        ArrayList<Integer> scenes = new ArrayList<>();

        // Other scene types skip this block, and the method returns null for them.
        if (sceneType == 4) {
            // With hints off, no force and no tutorial, the list stays empty and the method
            // returns null.
            if (hintsEnabled || forceShow || tutorialMode) {
                if (scene != null) {
                    int[] spanRange = scene.getSpanRange();
                    int[] hiddenWordRange = scene.getHighlightRange();

                    // && binds tighter than ||, so this reads as (not tutorial and flag 5 unseen)
                    // or forceShow or (tutorial and step 1).
                    boolean spAllowed = (!tutorialMode && !AppPreferences.isTutorialSceneShown(activity, 5)) || forceShow || tutorialMode && tutorialStep == 1;
                    if (spAllowed) {
                        scenes.add(5);
                    }

                    // The hidden word exists when the highlight range is longer than the span
                    // range. For example, span [2,5] has length 3 and highlight [2,8] has length
                    // 6, so the difference is 3 and code 6 is allowed.
                    int hiddenLength = hiddenWordRange[1] - hiddenWordRange[0];
                    int spanLength = spanRange[1] - spanRange[0];
                    boolean hasHiddenWord = (hiddenLength - spanLength) > 0;
                    boolean boldAllowed = (!tutorialMode && !AppPreferences.isTutorialSceneShown(activity, 6)) || forceShow || tutorialMode && tutorialStep == 1;
                    if (hasHiddenWord && boldAllowed) {
                        scenes.add(6);
                    }

                    if (scene.hasBold() && ((!tutorialMode && !AppPreferences.isTutorialSceneShown(activity, 7)) || forceShow || (tutorialMode && tutorialStep == 2))) {
                        scenes.add(7);
                    }
                    if (scene.hasSuperscript() && ((!tutorialMode && !AppPreferences.isTutorialSceneShown(activity, 8)) || forceShow || (tutorialMode && tutorialStep == 3))) {
                        scenes.add(8);
                    }
                    // Outside tutorial mode, code 9 needs the view tagged sceneIndex + 600 to
                    // exist. forceShow and tutorial step 4 add it without that check, and
                    // startSentenceTarget then does nothing further if the view is missing.
                    boolean baseTextExists = contentView.findViewWithTag(sceneIndex + 600) != null;
                    if ((baseTextExists && !tutorialMode && !AppPreferences.isTutorialSceneShown(activity, 9)) || forceShow || (tutorialMode && tutorialStep == 4)) {
                        scenes.add(9);
                    }
                    if (scene.hasItalic() && ((!tutorialMode && !AppPreferences.isTutorialSceneShown(activity, 10)) || forceShow || (tutorialMode && tutorialStep == 5))) {
                        scenes.add(10);
                    }
                    if (scene.hasUnderline() && ((!tutorialMode && !AppPreferences.isTutorialSceneShown(activity, 11)) || forceShow || (tutorialMode && tutorialStep == 6))) {
                        scenes.add(11);
                    }
                }
            }

            // every non-empty sequence ends with the closing scene
            if (scenes.size() > 0) {
                scenes.add(13);
            }
            // null rather than an empty list, which initOverlay treats as "no word scene".
            return scenes.isEmpty() ? null : scenes;
        }

        return null;
    }

    /**
     * Sets up the shared overlay views, then schedules the first step after delayMs. Missing
     * activity, window or content view returns early with isAnimating still false. The dim layer,
     * effect view and pointer are looked up by tags 10001, 10002 and 10004 before being created,
     * so an instance reuses any that are still attached.
     */
    private void initOverlay(final Activity activity) {
        this.activity = activity;
        // The activity field is set before this check. The null return leaves every other view
        // field null.
        if (activity == null) return;

        // Set before the window checks, so startSceneSequence can proceed even if a later early
        // return skips the view setup.
        instance = this;

        Window window = activity.getWindow();
        if (window == null) return;

        decorView = (ViewGroup) window.getDecorView();
        contentView = decorView.findViewById(android.R.id.content);
        if (contentView == null) return;

        // Tutorial mode holds each step for hideDelay instead of 1500 ms.
        if (tutorialMode) {
            fastDelay = hideDelay;
        }

        // A one-shot listener: it unregisters itself on the first layout pass and records the
        // insets. The delayed start below reads the insets again, so whichever runs later wins.
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                decorView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // A zero inset keeps the previous value. Both offsets start at 0, so without a
                // status bar no correction is applied.
                int topInset = getTopInset(decorView);
                if (topInset > 0) {
                    statusBarTop = topInset;
                }
                int leftInset = getLeftInset();
                if (leftInset > 0) {
                    statusBarLeft = leftInset;
                }
            }
        });

        // Built before the animate decision because hasWordScene depends on whether the list is
        // null.
        final ArrayList<Integer> scenes = buildSceneList(scene, sceneIndex, forceShow, tutorialMode, sceneType);

        // The button step for scene type 3 appears once outside tutorial mode: after its flag 3 is
        // written, only forceShow shows it again.
        boolean canShowCloseScene = (sceneType == 3 && !tutorialMode &&
                !AppPreferences.isTutorialSceneShown(activity, 3) && hintsEnabled);
        boolean hasWordScene = sceneType == 4 && scenes != null;
        // forceShow or tutorialMode alone animates even when no scene list was built. In that case
        // the start only places the pointer, because startSceneSequence returns on a null list.
        boolean shouldAnimate = (forceShow || canShowCloseScene || hasWordScene || tutorialMode);
        if (!shouldAnimate) return;

        // Full display pixels. They bound the pointer's start corner and set PulseAnimation's
        // maximum radius.
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        isAnimating = true;
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        // If the drawable is missing, iconWidth stays 0 and the pointer offsets collapse onto the
        // targets.
        Drawable pointerDrawable = ContextCompat.getDrawable(activity, iconResId);
        if (pointerDrawable != null)
            iconWidth = pointerDrawable.getIntrinsicWidth();

        // Reuses a dim layer still attached under tag 10001 rather than stacking a second one. -1
        // for both sizes is MATCH_PARENT, so it covers the content area.
        dimView = contentView.findViewWithTag(10001);
        if (dimView == null) {
            dimView = new TouchBlockLayout(activity);
            dimView.setTag(10001);
            contentView.addView(dimView, -1, -1);
        }
        // A tap on the dim layer dismisses the overlay only outside tutorial mode. In tutorial
        // mode the layer still consumes the tap and nothing happens.
        dimView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!tutorialMode) {
                    HighlightAnimator.this.clearOverlay();
                }
            }
        });

        // The effect view is a full-size child of the dim layer, so clearOverlay's removeAllViews
        // on the layer detaches it too.
        highlightView = dimView.findViewWithTag(10002);
        if (highlightView == null) {
            highlightView = new EffectOverlayView(activity);
            highlightView.setTag(10002);
            dimView.addView(highlightView, -1, -1);
        }
        // Starts in the idle color. Steps compare against this color to choose a shrinking pulse
        // for the first highlight, and PulseAnimation switches to the active color once a pulse
        // begins.
        highlightView.setBackgroundOverlayColor(ContextCompat.getColor(activity, ColorRes.overlayIdle));

        // The tutorial header is recognized by its button tag 10003 and the skip header by tag
        // 10005, which the skip button below receives.
        LinearLayout closeButton = contentView.findViewWithTag(10003);
        LinearLayout skipRow = contentView.findViewWithTag(10005);
        // overlayLayout is created only when the header for the current mode is not already
        // present; otherwise it stays null and clearOverlay skips it. Outside tutorial mode with
        // forceShow or hints off, the layout is added but stays empty.
        boolean createUi = (tutorialMode && closeButton == null) || (!tutorialMode && skipRow == null);
        if (createUi) {
            overlayLayout = new RelativeLayout(activity);
            contentView.addView(overlayLayout, -1, -1);
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (inflater != null) {
                if (tutorialMode && closeButton == null) {
                    // With attachToRoot true, inflate returns the root, so container is
                    // overlayLayout itself and the header views are found inside it.
                    RelativeLayout container = (RelativeLayout) inflater.inflate(ResourceIdsMain.tutorialHeader, overlayLayout, true);
                    container.invalidate();

                    LinearLayout textRow = container.findViewById(ViewIds.headerRow);
                    // The cast requires the header row's parent to be a RelativeLayout, which
                    // holds for the inflated layout. ALIGN_PARENT_TOP pins the row to the top
                    // edge.
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) textRow.getLayoutParams();
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    textRow.setLayoutParams(params);
                    LinearLayout button = container.findViewById(ViewIds.headerButton);
                    button.setTag(10003);
                    TextView label = container.findViewById(ViewIds.headerLabel);
                    label.setText(activity.getResources().getString(ResourceIds2.exitLabel));
                    // The exit button leaves the activity, using its animated finish when it is an
                    // AbstractActivity. The overlay is not cleared first.
                    new AlphaTouchListener(button, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                        @Override
                        public boolean onTouched(View view) {
                            if (activity instanceof AbstractActivity) {
                                ((AbstractActivity) activity).finishWithAnimation();
                            } else {
                                activity.finish();
                            }
                            return false;
                        }
                    });
                }

                // The skip header appears only for normal hint runs: not forced, hints on, outside
                // tutorial mode, and no existing skip button.
                if (!forceShow && hintsEnabled && !tutorialMode && skipRow == null) {
                    RelativeLayout container = (RelativeLayout) inflater.inflate(ResourceIdsMain.tutorialHeader, overlayLayout, true);
                    container.invalidate();

                    final LinearLayout textRow = container.findViewById(ViewIds.headerRow);
                    if (textRow != null) {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) textRow.getLayoutParams();
                        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        textRow.setLayoutParams(params);

                        // Reads the theme's action bar height, falling back to 0. The same height
                        // is used to slide the header out in clearOverlay.
                        int[] attrs = {android.R.attr.actionBarSize};
                        TypedArray a = activity.obtainStyledAttributes(ResourceIdsBatch.actionBarTheme, attrs);
                        final float actionBarHeight = a.getDimensionPixelSize(0, 0);
                        a.recycle();
                        // slide the header in from above the screen
                        textRow.setY(-actionBarHeight);
                        // Waits 500 ms, then animates translationY back to 0 over 500 ms, so the
                        // row slides down from above the screen into its pinned position.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                textRow.animate().translationY(0.0f).setDuration(500).start();
                            }
                        }, 500);
                    }

                    // The button and label lookups here have no null check, so the inflated layout
                    // must contain them.
                    LinearLayout button = container.findViewById(ViewIds.headerButton);
                    button.setTag(10005);
                    TextView label = container.findViewById(ViewIds.headerLabel);
                    label.setText(activity.getResources().getString(ResourceIds2.closeLabel));
                    new AlphaTouchListener(button, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                        @Override
                        public boolean onTouched(View view) {
                            // The skip button clears flag 2, which is what hintsEnabled reads, so
                            // later instances do not show these hints.
                            AppPreferences.setTutorialScene(activity, 2, false);
                            HighlightAnimator.this.clearOverlay();
                            return false;
                        }
                    });
                }
            }
        }

        // This start runs on its own Handler and is not removed by clearOverlay. The step starters
        // it calls bail out on isAnimating or on the cleared self-reference.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                int topInset = getTopInset(decorView);

                if (topInset > 0) {
                    statusBarTop = topInset;
                }

                int leftInset = getLeftInset();
                if (leftInset > 0) {
                    statusBarLeft = leftInset;
                }

                // The pointer is reused if a previous instance left it under tag 10004; otherwise
                // it is created with wrap-content size (-2, -2).
                pointerView = dimView.findViewWithTag(10004);
                if (pointerView == null) {
                    pointerView = new ImageView(activity);
                    pointerView.setTag(10004);
                    pointerView.setBackground(ContextCompat.getDrawable(activity, iconResId));
                    dimView.addView(pointerView, -2, -2);
                    int startX, startY;
                    // The start is the bottom-right corner inset by the icon size on both axes.
                    // For a 1080x1920 screen, a 120 px icon and insets left 0, top 60, it starts
                    // at (960, 1740).
                    startX = screenWidth - iconWidth - statusBarLeft;
                    startY = screenHeight - statusBarTop - iconWidth;
                    pointerView.setX(startX);
                    pointerView.setY(startY);
                }
                // Scene type 3 runs the fixed button step, and type 4 runs the built sequence. Any
                // other type only shows the pointer.
                if (contentView != null && dimView != null) {
                    if (sceneType == 3) {
                        startButtonTarget(sceneIndex, tutorialMode);
                    } else if (sceneType == 4) {
                        startSceneSequence(scenes, scene, sceneIndex, tutorialMode);
                    }
                }
            }
        }, delayMs);
    }

    /**
     * Button step for scene type 3. It circles the view tagged buttonIndex, then draws a rectangle
     * under the view tagged buttonIndex + 50, then hands over to the closing step. The first phase
     * runs after 500 ms, the second 1600 ms later, and the closing step 1000 + fastDelay after
     * that.
     */
    private void startButtonTarget(final int buttonIndex, final boolean tutorialMode) {
        pendingAnim = new Runnable() {
            @Override
            public void run() {
                if (!isAnimating) {
                    return;
                }

                // If the button view is missing, nothing is posted and the overlay stays until
                // dismissed.
                View buttonLayout = contentView.findViewWithTag(Integer.valueOf(buttonIndex));
                if (buttonLayout != null) {
                    int buttonW = buttonLayout.getMeasuredWidth();
                    int buttonH = buttonLayout.getMeasuredHeight();
                    int[] buttonLocation = new int[2];
                    buttonLayout.getLocationOnScreen(buttonLocation);
                    int targetX = buttonLocation[0] - HighlightAnimator.this.statusBarLeft;
                    int targetY = buttonLocation[1] - HighlightAnimator.this.statusBarTop;

                    // The sentence view must exist too. Without it the overlay is cleared at once.
                    View sentenceLayout = HighlightAnimator.this.contentView.findViewWithTag(Integer.valueOf(buttonIndex + 50));
                    if (sentenceLayout != null) {
                        final int sentenceW = sentenceLayout.getMeasuredWidth();
                        final int sentenceH = sentenceLayout.getMeasuredHeight();
                        int[] sentenceLocation = new int[2];
                        sentenceLayout.getLocationOnScreen(sentenceLocation);
                        final int sentenceX = sentenceLocation[0] - HighlightAnimator.this.statusBarLeft;
                        final int sentenceY = sentenceLocation[1] - HighlightAnimator.this.statusBarTop;
                        // Two separate animate calls: x moves to the button's right edge over
                        // mediumDuration, and y moves over 500 ms to 85% of the button's height.
                        pointerView.animate().x(targetX + buttonW).setDuration(mediumDuration).setInterpolator(new androidx.interpolator.view.animation.FastOutSlowInInterpolator()).start();
                        pointerView.animate().y(((int) (buttonH * 0.85f)) + targetY).setDuration(500).setInterpolator(new androidx.interpolator.view.animation.FastOutSlowInInterpolator()).start();
                        // A circle around the button, with radius half its larger side. For a
                        // 200x80 button at (300,500), the center is (400,540) and the radius is
                        // 100, widened to 110. Phase 1 shrinks it from screen size.
                        PulseAnimation pulse = new PulseAnimation(highlightView, 1, targetX + (buttonW / 2),
                                targetY + (buttonH / 2), Math.max(buttonW / 2, buttonH / 2), 1, 1);
                        pulse.setDuration(slowDuration);
                        dimView.startAnimation(pulse);

                        // This second check is reached in the same pass, after the first one
                        // succeeded.
                        if (!isAnimating) {
                            HighlightAnimator.this.clearOverlay();
                            return;
                        }

                        HighlightAnimator.this.pendingAnim = new Runnable() {
                            @Override
                            public void run() {
                                if (!isAnimating) {
                                    HighlightAnimator.this.clearOverlay();
                                    return;
                                }

                                // The icon ends 80% of its width left of the sentence. With
                                // iconWidth 100 the cast gives 20, so destX = sentenceX - 80 and
                                // the icon's right part overlaps the sentence's left edge.
                                int destX = sentenceX - (iconWidth - ((int) (iconWidth * 0.2f)));
                                int destY = sentenceY + sentenceH;

                                MoveAnimation move = new MoveAnimation(pointerView.getX(), destX,
                                        pointerView.getY(), destY, 88, false);
                                move.setDuration(mediumDuration);
                                move.setInterpolator(new androidx.interpolator.view.animation.FastOutSlowInInterpolator());
                                pointerView.startAnimation(move);

                                // Slot 5 set to 2 makes the closing step rebuild a rectangle from
                                // the sentence's bounds.
                                rectValues[0] = sentenceX;
                                rectValues[1] = sentenceY;
                                rectValues[2] = sentenceW;
                                rectValues[3] = sentenceH;
                                rectValues[4] = 2;
                                rectValues[5] = 2;

                                // Phase 0 in rectangle mode reveals the box from left to right:
                                // the width grows from 0 to sentenceW + 10 at a fixed height,
                                // drawn in effect slot 2.
                                PulseAnimation pulse = new PulseAnimation(highlightView, 2, sentenceX, sentenceY,
                                        sentenceW, sentenceH, 0, 2);
                                pulse.setDuration(slowDuration);
                                dimView.startAnimation(pulse);

                                HighlightAnimator.this.pendingAnim = new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!isAnimating) {
                                            HighlightAnimator.this.clearOverlay();
                                            return;
                                        }

                                        // The closing step receives buttonIndex as its sceneIndex,
                                        // which it compares with stepCount in tutorial mode.
                                        startSceneAnimation(tutorialMode, buttonIndex);
                                        if (!tutorialMode) {
                                            AppPreferences.setTutorialScene(activity, 3, true);
                                        }
                                    }
                                };

                                if (handler == null)
                                    handler = new Handler();
                                // 1000 + fastDelay, which is 2500 ms normally, so the sentence
                                // highlight stays visible before the closing step.
                                handler.postDelayed(HighlightAnimator.this.pendingAnim, Math.max(mediumDuration, slowDuration) + fastDelay);
                            }
                        };

                        if (handler == null)
                            handler = new Handler();
                        // handler is non-null here. isAnimating was just checked true, and only
                        // clearOverlay, which also sets isAnimating false, nulls it.
                        handler.postDelayed(HighlightAnimator.this.pendingAnim, Math.max(mediumDuration, slowDuration) + showDelay);
                    } else {
                        HighlightAnimator.this.clearOverlay();
                    }
                }
            }
        };

        if (handler == null)
            handler = new Handler();
        // The 500 ms wait gives the target views time to be laid out and measured before they are
        // read.
        handler.postDelayed(pendingAnim, 500);

        // Covers an overlay cleared before this method ran, since the queued runnable would just
        // return without clearing.
        if (!isAnimating)
            HighlightAnimator.this.clearOverlay();
    }

    /**
     * Step code 9. It measures the text of the view tagged sceneIndex + 600 and fades in a hint
     * image above it. It then circles the text center, marks its flag, fades the hint out after
     * fastDelay + 1300 ms, and reports its position after 1000 + fastDelay. A missing view ends
     * the sequence here.
     */
    private void startSentenceTarget(final int sentenceIndex, final int sceneIndex, final boolean tutorialMode) {
        pendingAnim = new Runnable() {
            @Override
            public void run() {

                if (!isAnimating) {
                    HighlightAnimator.this.clearOverlay();
                    return;
                }

                // Tag sceneIndex + 600 is the same view buildSceneList checked when it added code
                // 9.
                TextView baseView = contentView.findViewWithTag(Integer.valueOf(sceneIndex + 600));
                if (baseView != null) {
                    Rect textBounds = new Rect();
                    Paint textPaint = baseView.getPaint();
                    String text = baseView.getText().toString();
                    textPaint.getTextBounds(text, 0, text.length(), textBounds);
                    Paint.FontMetrics metrics = textPaint.getFontMetrics();

                    int textWidth = textBounds.width();
                    int textHeight = textBounds.height();
                    // Distance from the view's top to the top of the glyphs. For metrics.top -50
                    // and bounds.top -36 this is 50 - 36 = 14 px. No padding term is added.
                    int textTopOffset = (int) Math.abs(metrics.top) - Math.abs(textBounds.top);
                    int textLeftOffset = Math.abs(textBounds.left);
                    int[] location = new int[2];
                    baseView.getLocationOnScreen(location);
                    // left and top are the center of the drawn text in overlay coordinates: half
                    // the text size plus the glyph offsets, minus the insets.
                    int left = location[0] + (textWidth / 2) + textLeftOffset - HighlightAnimator.this.statusBarLeft;
                    int top = (location[1] - HighlightAnimator.this.statusBarTop) + (textHeight / 2) + textTopOffset;

                    final ImageView hint = new ImageView(HighlightAnimator.this.activity);
                    hint.setBackground(ContextCompat.getDrawable(HighlightAnimator.this.activity, ResourceIds.baseTextHint));
                    dimView.addView(hint, -2, -2);

                    float textWidthF = textWidth;
                    // The hint is square with side 1.3 times the text width. For text 100 px wide
                    // it is 130 px.
                    int iconSize = Math.round(1.3f * textWidthF);
                    hint.getLayoutParams().width = iconSize;
                    hint.getLayoutParams().height = iconSize;
                    // The offsets reduce to left - iconSize / 2, which centers the hint over the
                    // text. With iconSize 130 it starts 65 px left of the center, and it sits
                    // iconSize plus a little above the center.
                    hint.setX(left - (((iconSize - textWidthF) / 2.0f) + (textWidthF / 2.0f)));
                    hint.setY(top - iconSize - Math.round(textHeight / 2.5));

                    Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
                    fadeIn.setDuration(600);
                    hint.startAnimation(fadeIn);
                    highlightView.clearItems();

                    // The pointer target is offset from the text center by width / 2.4 and height
                    // / 2.4, which puts it near the lower-right part of the text.
                    MoveAnimation move = new MoveAnimation(pointerView.getX(), Math.round(textWidthF / 2.4f) + left,
                            pointerView.getY(), Math.round(textHeight / 2.4f) + top, 0, false);
                    move.setDuration(mediumDuration);
                    move.setInterpolator(new androidx.interpolator.view.animation.FastOutSlowInInterpolator());
                    pointerView.startAnimation(move);

                    // While the overlay still has the idle color, this is the first highlight, so
                    // phase 1 shrinks a full-screen circle onto the text. Otherwise phase 0 grows
                    // a circle from the center.
                    boolean removeOverlay = highlightView.getBackgroundOverlayColor() ==
                            ContextCompat.getColor(activity, ColorRes.overlayIdle);
                    // The bounding box is stored around the same center, so the closing step's
                    // circle is centered on this text too.
                    rectValues[0] = left - (textWidth / 2);
                    rectValues[1] = top - (textHeight / 2);
                    rectValues[2] = textWidth;
                    rectValues[3] = textHeight;
                    rectValues[4] = 1;
                    rectValues[5] = 1;
                    // The radius is the smaller text dimension, to which PulseAnimation adds 10.
                    PulseAnimation pulse = new PulseAnimation(highlightView, 1, left, top,
                            Math.min(textWidth, textHeight), removeOverlay ? 1 : 0, 1);
                    pulse.setDuration(slowDuration);
                    dimView.startAnimation(pulse);

                    // setFillAfter keeps the hint invisible after its fade. The image stays in
                    // dimView until clearOverlay removes all children.
                    pendingAnim = new Runnable() {
                        @Override
                        public void run() {
                            Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
                            fadeOut.setDuration(slowDuration);
                            fadeOut.setFillAfter(true);
                            hint.startAnimation(fadeOut);
                        }
                    };

                    if (handler == null)
                        handler = new Handler();
                    // The fade starts 300 ms after the next step begins, because 1000 + fastDelay
                    // < fastDelay + 1300.
                    handler.postDelayed(HighlightAnimator.this.pendingAnim, HighlightAnimator.this.fastDelay + 1300);

                    // Tutorial runs record flag 14 instead of 9, so the normal-mode flag 9 stays
                    // unset by tutorials.
                    if (tutorialMode) {
                        AppPreferences.setTutorialScene(HighlightAnimator.this.activity, 14, true);
                    } else {
                        AppPreferences.setTutorialScene(HighlightAnimator.this.activity, 9, true);
                    }

                    // Both runnables go on the same handler, and pendingAnim ends up holding this
                    // second one.
                    HighlightAnimator.this.pendingAnim = new Runnable() {
                        @Override
                        public void run() {
                            if (isAnimating && indexHolder != null && indexHolder.listener != null) {
                                indexHolder.listener.onIndex(sentenceIndex);
                            }
                        }
                    };

                    // handler is non-null, since the fade-out post above created it if needed.
                    handler.postDelayed(HighlightAnimator.this.pendingAnim, Math.max(mediumDuration, slowDuration) + fastDelay);
                }
            }
        };

        if (handler == null)
            handler = new Handler();
        handler.postDelayed(pendingAnim, 0);
    }

    /**
     * Step code 6. It boxes the bold range in the span view tagged sceneIndex + 100. After 1600 ms
     * it boxes the hidden part of the text in the view tagged sceneIndex + 300, then reports its
     * position after 1000 + fastDelay. A missing span view ends the sequence; a missing base view
     * clears the overlay.
     */
    private void startWordTarget(final int wordIndex, final HighlightedText scene, final int sceneIndex, final boolean tutorialMode) {
        pendingAnim = new Runnable() {
            @Override
            public void run() {
                if (!isAnimating) {
                    return;
                }

                // The early returns here leave the overlay up with no further step scheduled.
                TextView spanView = contentView.findViewWithTag(Integer.valueOf(sceneIndex + 100));
                if (spanView == null) {
                    return;
                }

                Rect textBounds = new Rect();
                Paint spanPaint = spanView.getPaint();
                int[] hiddenWordRange = scene.getHighlightRange();
                int[] spanRange = scene.getSpanRange();
                int spanLength = spanRange[1] - spanRange[0];
                int hiddenLength = scene.getHighlightRange()[1] - scene.getHighlightRange()[0];
                // The span text comes from the scene's own text, while fullText is what the span
                // view actually shows. findBoldRange looks the first up in the second.
                String spanText = scene.getText().substring(spanRange[0], spanRange[1]);
                String fullText = spanView.getText().toString();
                // The end of the returned range is used inclusively, hence the + 1 when measuring
                // below.
                int[] boldRange = findBoldRange(fullText, spanText);
                Paint.FontMetrics metrics = spanPaint.getFontMetrics();
                int lettersLeft;

                // lettersLeft is the x where the range starts: the prefix's left bearing plus its
                // ink width plus half the gap between advance and ink width. For left 2, ink width
                // 90 and advance 100 it is 2 + 90 + 5 = 97.
                if (boldRange[0] > 0) {
                    Rect rectLeft = new Rect();
                    Paint paintLeft = spanView.getPaint();
                    paintLeft.getTextBounds(fullText, 0, boldRange[0], rectLeft);
                    float characterW = paintLeft.measureText(fullText, 0, boldRange[0]);
                    lettersLeft = Math.abs(rectLeft.left) + rectLeft.width() + (((int) characterW - rectLeft.width()) / 2);
                } else {
                    lettersLeft = 0;
                }

                // Bounds of just the range, from which the box's size and glyph offsets come.
                spanPaint.getTextBounds(fullText, boldRange[0], boldRange[1] + 1, textBounds);
                int textWidth = textBounds.width();
                int textHeight = textBounds.height();
                int textTopOffset = (int) Math.abs(metrics.top) - Math.abs(textBounds.top);
                int textLeftOffset = Math.abs(textBounds.left);
                int[] location = new int[2];
                spanView.getLocationOnScreen(location);
                // Unlike the sentence step, left and top here are the box's top-left corner, since
                // rectangle mode takes a corner.
                int left = location[0] + textLeftOffset + lettersLeft - statusBarLeft;
                int top = location[1] - statusBarTop + textTopOffset;

                // If the base view is missing, the overlay is cleared right away.
                TextView baseView = contentView.findViewWithTag(Integer.valueOf(sceneIndex + 300));
                if (baseView != null) {
                    Rect baseRect = new Rect();
                    Paint basePaint = baseView.getPaint();
                    Paint spanTextPaint = baseView.getPaint();
                    Rect spanTextRect = new Rect();
                    Paint.FontMetrics baseMetrics = basePaint.getFontMetrics();
                    int baseLeft;
                    int baseStart;
                    int baseEnd;

                    // the hidden part lies either after the span or before it
                    if (spanRange[0] <= hiddenWordRange[0]) {
                        // The hidden part lies after the span when the span starts at or before
                        // the highlight. It then begins where the span ends and runs for the
                        // length difference. Span [0,4] with highlight [0,7] gives base [4,7].
                        baseStart = spanRange[1];
                        baseEnd = baseStart + (hiddenLength - spanLength);
                    } else {
                        // Otherwise the hidden part runs from the highlight start up to the span
                        // start. Span [3,6] with highlight [0,6] gives base [0,3].
                        baseEnd = spanRange[0];
                        baseStart = hiddenWordRange[0];
                    }

                    // baseLeft measures the prefix before the base range with the same
                    // bearing-plus-half-gap rule as lettersLeft. A range starting at 0 gets 0.
                    if (spanRange[0] <= hiddenWordRange[0]) {
                        float characterW = spanTextPaint.measureText(scene.getText(), 0, spanRange[1]);
                        spanTextPaint.getTextBounds(scene.getText(), 0, spanRange[1], spanTextRect);
                        baseLeft = Math.abs(spanTextRect.left) + spanTextRect.width() + (((int) characterW - spanTextRect.width()) / 2);
                    } else if (hiddenWordRange[0] > 0) {
                        float characterW = spanTextPaint.measureText(scene.getText(), 0, hiddenWordRange[0]);
                        spanTextPaint.getTextBounds(scene.getText(), 0, hiddenWordRange[0], spanTextRect);
                        int leftEdge = Math.abs(spanTextRect.left) + spanTextRect.width();
                        baseLeft = (((int) characterW - spanTextRect.width()) / 2) + leftEdge;
                    } else {
                        baseLeft = 0;
                    }

                    // Measures the base range with the base view's paint, which sets the second
                    // box's size.
                    basePaint.getTextBounds(scene.getText(), baseStart, baseEnd, baseRect);
                    scene.getText().substring(baseStart, baseEnd);
                    final int baseWidth = baseRect.width();
                    final int baseHeight = baseRect.height();
                    int baseTopOffset = (int) Math.abs(baseMetrics.top) - Math.abs(baseRect.top);
                    int baseLeftOffset = Math.abs(baseRect.left);
                    int[] baseLocation = new int[2];
                    baseView.getLocationOnScreen(baseLocation);
                    // These finals are the top-left corner of the hidden part in overlay
                    // coordinates, captured by the second phase.
                    final int baseLeftX = baseLocation[0] + baseLeftOffset + baseLeft - HighlightAnimator.this.statusBarLeft;
                    final int baseLeftY = baseTopOffset + (baseLocation[1] - HighlightAnimator.this.statusBarTop);

                    highlightView.clearItems();
                    // The pointer stops 20% of the text height inside the box's bottom-right
                    // corner on both axes.
                    int gap = (int) (textHeight * 0.2f);
                    MoveAnimation move = new MoveAnimation(pointerView.getX(),
                            left + textWidth - gap, pointerView.getY(), top + textHeight - gap, 0, false);
                    move.setDuration(mediumDuration);
                    move.setInterpolator(new androidx.interpolator.view.animation.FastOutSlowInInterpolator());
                    pointerView.startAnimation(move);

                    boolean removeOverlay = highlightView.getBackgroundOverlayColor() ==
                            ContextCompat.getColor(activity, ColorRes.overlayIdle);
                    // Phase follows the overlay color as in the other steps: phase 1 for the first
                    // highlight, phase 0 afterwards. Slot 1 is used.
                    PulseAnimation pulse = new PulseAnimation(highlightView, 2, left, top, textWidth,
                            textHeight, removeOverlay ? 1 : 0, 1);
                    pulse.setDuration(slowDuration);
                    dimView.startAnimation(pulse);

                    pendingAnim = new Runnable() {
                        @Override
                        public void run() {
                            if (!isAnimating) {
                                HighlightAnimator.this.clearOverlay();
                                return;
                            }

                            // The same left-of-target placement as the button step: 80% of the
                            // icon width left of the hidden part, under its bottom edge, with the
                            // pointer rotating to 88 on the way.
                            int destX = baseLeftX - iconWidth + ((int) (iconWidth * 0.2f));
                            int destY = baseLeftY + baseHeight;

                            MoveAnimation move = new MoveAnimation(pointerView.getX(), destX,
                                    pointerView.getY(), destY, 88, false);
                            move.setDuration(mediumDuration);
                            move.setInterpolator(new androidx.interpolator.view.animation.FastOutSlowInInterpolator());
                            pointerView.startAnimation(move);

                            // Slot 5 set to 2 makes the closing step draw this box as a rectangle.
                            rectValues[0] = baseLeftX;
                            rectValues[1] = baseLeftY;
                            rectValues[2] = baseWidth;
                            rectValues[3] = baseHeight;
                            rectValues[4] = 2;
                            rectValues[5] = 2;

                            PulseAnimation pulse = new PulseAnimation(highlightView, 2, baseLeftX, baseLeftY,
                                    baseWidth, baseHeight, 0, 2);
                            pulse.setDuration(slowDuration);
                            dimView.startAnimation(pulse);

                            // Outside tutorial mode, flag 6 is recorded so buildSceneList leaves
                            // code 6 out next time.
                            if (!tutorialMode) {
                                AppPreferences.setTutorialScene(activity, 6, true);
                            }

                            pendingAnim = new Runnable() {
                                @Override
                                public void run() {
                                    if (isAnimating && indexHolder != null && indexHolder.listener != null) {
                                        indexHolder.listener.onIndex(wordIndex);
                                    }
                                }
                            };

                            // handler is non-null here because isAnimating was true at the top of
                            // this runnable, and only clearOverlay nulls it.
                            handler.postDelayed(pendingAnim, Math.max(mediumDuration, slowDuration) + fastDelay);
                        }
                    };

                    if (handler == null)
                        handler = new Handler();
                    // 1600 ms lets the 1000 ms move and 700 ms pulse finish with time to spare
                    // before the second phase.
                    handler.postDelayed(pendingAnim, Math.max(mediumDuration, slowDuration) + showDelay);
                } else {
                    HighlightAnimator.this.clearOverlay();
                }
            }
        };

        if (handler == null)
            handler = new Handler();
        handler.postDelayed(pendingAnim, 0);
    }

    /**
     * Step code 5. Unlike the other steps, it measures the views at once instead of inside a
     * posted runnable. If the view tagged sceneIndex + 100 or sceneIndex + 300 is missing, nothing
     * is posted and the sequence stops. It circles the span in the span view, after 1600 ms
     * circles the same span in the base view, then reports its position.
     */
    private void startWordBold(final int wordIndex, HighlightedText scene, int sceneIndex, final boolean tutorialMode) {
        int[] spanRange = scene.getSpanRange();
        TextView spanView = contentView.findViewWithTag(Integer.valueOf(sceneIndex + 100));
        if (spanView != null) {
            String fullText = spanView.getText().toString();
            // Finds the span text in the displayed text, ignoring case. If it is absent the range
            // is {0, 0} and the measurements below collapse to the view's start.
            int[] matchedRange = findMatchingRange(fullText, scene.getText().substring(spanRange[0], spanRange[1]), spanRange);
            Rect textBounds = new Rect();
            Paint spanPaint = spanView.getPaint();
            int lettersLeft;

            // Same bearing-plus-half-gap rule as in startWordTarget, giving the x where the
            // matched text starts.
            if (matchedRange[0] > 0) {
                Rect rectLeft = new Rect();
                spanPaint.getTextBounds(fullText, 0, matchedRange[0], rectLeft);
                float characterW = spanPaint.measureText(fullText, 0, matchedRange[0]);
                lettersLeft = Math.abs(rectLeft.left) + rectLeft.width() + (((int) characterW - rectLeft.width()) / 2);
            } else {
                lettersLeft = 0;
            }

            Paint.FontMetrics metrics = spanPaint.getFontMetrics();
            spanPaint.getTextBounds(fullText, matchedRange[0], matchedRange[1], textBounds);
            final int textWidth = textBounds.width();
            final int textHeight = textBounds.height();
            int textTopOffset = (int) Math.abs(metrics.top) - Math.abs(textBounds.top);
            int textLeftOffset = Math.abs(textBounds.left);
            int[] location = new int[2];
            spanView.getLocationOnScreen(location);
            // Here left is the horizontal center of the matched text, and finalTop below is its
            // vertical center.
            final int left = location[0] - HighlightAnimator.this.statusBarLeft + (textWidth / 2) + textLeftOffset + lettersLeft;
            int top = (location[1] - HighlightAnimator.this.statusBarTop) + textTopOffset;
            final int finalTop = (textHeight / 2) + top;

            // The base view shows the scene text, so the span is measured there using scene ranges
            // directly.
            TextView baseView = contentView.findViewWithTag(Integer.valueOf(sceneIndex + 300));
            if (baseView != null) {
                Rect baseRect = new Rect();
                Paint basePaint = baseView.getPaint();
                Paint.FontMetrics baseMetrics = basePaint.getFontMetrics();
                int baseLeft;

                // baseLeft is the width of the scene text before the span; a span at position 0
                // needs none.
                if (spanRange[0] > 0) {
                    Rect baseLeftRect = new Rect();
                    basePaint.getTextBounds(scene.getText(), 0, spanRange[0], baseLeftRect);
                    float characterW = basePaint.measureText(scene.getText(), 0, spanRange[0]);
                    baseLeft = Math.abs(baseLeftRect.left) + baseLeftRect.width() + (((int) characterW - baseLeftRect.width()) / 2);
                } else {
                    baseLeft = 0;
                }

                basePaint.getTextBounds(scene.getText(), spanRange[0], spanRange[1], baseRect);
                final int baseWidth = baseRect.width();
                final int baseHeight = baseRect.height();
                int baseTopOffset = (int) Math.abs(baseMetrics.top) - Math.abs(baseRect.top);
                int baseLeftOffset = Math.abs(baseRect.left);
                int[] baseLocation = new int[2];
                baseView.getLocationOnScreen(baseLocation);
                // baseCenterX and baseCenterY are the center of the span as drawn in the base
                // view.
                final int baseCenterX = baseLocation[0] - HighlightAnimator.this.statusBarLeft + (baseWidth / 2) + baseLeftOffset + baseLeft;
                final int baseCenterY = (baseLocation[1] - HighlightAnimator.this.statusBarTop) + baseTopOffset + (baseHeight / 2);

                // The first phase is posted with zero delay so clearOverlay can remove it through
                // pendingAnim.
                pendingAnim = new Runnable() {
                    @Override
                    public void run() {
                        // destX lands 20% of the text width inside the right edge. For text 50 px
                        // wide the offset is 25 - 10 = 15 px right of center.
                        int destX = left + (textWidth / 2) - ((int) (textWidth * 0.2f));
                        // The vertical offset follows textHeight as the horizontal one follows
                        // textWidth.
                        int destY = finalTop + (textHeight / 2) - ((int) (textHeight * 0.2f));

                        MoveAnimation move = new MoveAnimation(pointerView.getX(), destX,
                                pointerView.getY(), destY, 0, false);
                        move.setDuration(mediumDuration);
                        move.setInterpolator(new androidx.interpolator.view.animation.FastOutSlowInInterpolator());
                        pointerView.startAnimation(move);

                        boolean removeOverlay = highlightView.getBackgroundOverlayColor() ==
                                ContextCompat.getColor(activity, ColorRes.overlayIdle);
                        // A circle around the matched text, with radius half its larger side plus
                        // 10, drawn in slot 1.
                        PulseAnimation pulse = new PulseAnimation(highlightView, 1, left, finalTop,
                                Math.max(textWidth / 2, textHeight / 2), removeOverlay ? 1 : 0, 1);
                        pulse.setDuration(slowDuration);
                        dimView.startAnimation(pulse);

                        pendingAnim = new Runnable() {
                            @Override
                            public void run() {
                                // This phase returns without clearing, so the overlay stays up if
                                // it was stopped by isAnimating alone.
                                if (!isAnimating) {
                                    return;
                                }

                                // The pointer's left edge is a full icon width left of the span
                                // center, at the span's bottom.
                                int destX = baseCenterX - iconWidth;
                                int destY = baseCenterY + (baseHeight / 2);

                                MoveAnimation move = new MoveAnimation(pointerView.getX(), destX,
                                        pointerView.getY(), destY, 88, false);
                                move.setDuration(mediumDuration);
                                move.setInterpolator(new androidx.interpolator.view.animation.FastOutSlowInInterpolator());
                                pointerView.startAnimation(move);

                                // Stored as a bounding box around the circle's center with slot 5
                                // set to 1, so the closing step rebuilds the same center and
                                // radius.
                                rectValues[0] = baseCenterX - (baseWidth / 2);
                                rectValues[1] = baseCenterY - (baseHeight / 2);
                                rectValues[2] = baseWidth;
                                rectValues[3] = baseHeight;
                                rectValues[4] = 2;
                                rectValues[5] = 1;

                                // Phase 0 grows this circle from nothing in slot 2, while the
                                // first circle stays drawn in slot 1.
                                PulseAnimation pulse = new PulseAnimation(highlightView, 1, baseCenterX, baseCenterY,
                                        Math.max(baseWidth / 2, baseHeight / 2), 0, 2);
                                pulse.setDuration(slowDuration);
                                dimView.startAnimation(pulse);

                                if (!tutorialMode) {
                                    AppPreferences.setTutorialScene(activity, 5, true);
                                }

                                pendingAnim = new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isAnimating && indexHolder != null && indexHolder.listener != null) {
                                            indexHolder.listener.onIndex(wordIndex);
                                        }
                                    }
                                };

                                handler.postDelayed(pendingAnim, Math.max(mediumDuration, slowDuration) + fastDelay);
                            }
                        };

                        if (handler == null)
                            handler = new Handler();
                        // Same 1600 ms gap between the two phases as in the other steps.
                        handler.postDelayed(pendingAnim, Math.max(mediumDuration, slowDuration) + showDelay);
                    }
                };

                if (handler == null)
                    handler = new Handler();
                handler.postDelayed(pendingAnim, 0);
            }
        }
    }

    /**
     * Step codes 7 and 8. It circles one end character of the span view's text. It then draws an
     * arc shape over a second item view, tagged sceneIndex + 400 for code 7 and sceneIndex + 500
     * for code 8, and reports its position. If the text is empty or the item view is missing,
     * nothing further is posted.
     */
    private void startWordEdge(final int wordIndex, final HighlightedText scene, final int sceneIndex, final int edgeMode, final boolean tutorialMode) {
        pendingAnim = new Runnable() {
            @Override
            public void run() {
                if (!isAnimating) {
                    HighlightAnimator.this.clearOverlay();
                    return;
                }

                // A missing span view ends the step silently; the sequence does not continue.
                TextView spanView = contentView.findViewWithTag(Integer.valueOf(sceneIndex + 100));
                if (spanView != null) {
                    String text = spanView.getText().toString();
                    Rect textBounds = new Rect();
                    Paint textPaint = spanView.getPaint();
                    int index;
                    int length;
                    // mode 7 marks the last character, any other mode the first one
                    if (edgeMode == 7) {
                        index = text.length() - 1;
                        length = text.length();
                    } else {
                        length = 1;
                        index = 0;
                    }

                    // Guards empty text, where code 7 would give index -1.
                    if (text.length() > 0 && index >= 0) {
                        Paint.FontMetrics metrics = textPaint.getFontMetrics();
                        textPaint.getTextBounds(text, index, length, textBounds);

                        int lettersLeft;
                        if (edgeMode == 7) {
                            Rect rectLeft = new Rect();
                            Paint paintLeft = spanView.getPaint();
                            // Only the last character needs the width of everything before it. The
                            // first character starts at 0.
                            paintLeft.getTextBounds(text, 0, index, rectLeft);
                            float characterW = paintLeft.measureText(text, 0, index);
                            lettersLeft = Math.abs(rectLeft.left) + rectLeft.width() + (((int) characterW - rectLeft.width()) / 2);
                        } else {
                            lettersLeft = 0;
                        }

                        final int textWidth = textBounds.width();
                        final int textHeight = textBounds.height();
                        int textTopOffset = (int) Math.abs(metrics.top) - Math.abs(textBounds.top);
                        int textLeftOffset = Math.abs(textBounds.left);
                        int[] location = new int[2];
                        spanView.getLocationOnScreen(location);
                        int halfWidth = textWidth / 2;
                        // centerX is the character's horizontal center; centerY below is its
                        // vertical center.
                        final int centerX = location[0] + halfWidth + textLeftOffset + lettersLeft - HighlightAnimator.this.statusBarLeft;
                        int top = (location[1] - HighlightAnimator.this.statusBarTop) + textTopOffset;
                        int halfHeight = textHeight / 2;
                        final int centerY = top + halfHeight;
                        // A local copy of the item geometry for the arc shape: bounds in slots 0
                        // to 3, then edge mode, measured text width and font top gap.
                        final int[] activeRect = new int[7];
                        // Reset before the lookups so a stale width from an earlier run cannot
                        // pass the check below.
                        itemWidth = -1;

                        // Only modes 7 and 8 fill itemWidth. Any other mode leaves it -1, and the
                        // step stops.
                        if (edgeMode != 7) {
                            if (edgeMode == 8) {
                                View superscriptView = contentView.findViewWithTag(Integer.valueOf(sceneIndex + 500));

                                if (superscriptView != null) {
                                    itemWidth = superscriptView.getMeasuredWidth();
                                    itemHeight = superscriptView.getMeasuredHeight();
                                    int[] itemLocation = new int[2];
                                    superscriptView.getLocationOnScreen(itemLocation);
                                    itemX = itemLocation[0] - HighlightAnimator.this.statusBarLeft;
                                    itemY = itemLocation[1] - HighlightAnimator.this.statusBarTop;
                                    activeRect[0] = itemX;
                                    activeRect[1] = itemY;
                                    activeRect[2] = itemWidth;
                                    activeRect[3] = itemHeight;
                                    String sceneText = scene.getText();
                                    // The tail runs from the highlight start to the end of the
                                    // scene text.
                                    int tailStart = scene.getHighlightRange()[0];
                                    int tailEnd = sceneText.length();
                                    TextView baseView = contentView.findViewWithTag(Integer.valueOf(sceneIndex + 300));
                                    Rect baseRect = new Rect();
                                    // baseView is used without a null check, so the view tagged
                                    // sceneIndex + 300 must exist whenever the item view does.
                                    Paint basePaint = baseView.getPaint();
                                    Paint.FontMetrics baseMetrics = basePaint.getFontMetrics();
                                    basePaint.getTextBounds(sceneText, tailStart, tailEnd, baseRect);
                                    // The tail's advance width plus its left bearing, passed to
                                    // the arc shape as its text width.
                                    int tailWidth = (int) basePaint.measureText(sceneText, tailStart, tailEnd) + baseRect.left;
                                    // The gap between the font's top and its ascent, passed to the
                                    // arc shape as its text height offset.
                                    int tailTop = ((int) Math.abs(baseMetrics.top)) - ((int) Math.abs(baseMetrics.ascent));
                                    // Moves the pointer anchor inside the item so it ends near the
                                    // tail. For itemX 400, itemWidth 300 and tailWidth 120, the
                                    // anchor moves to 400 + 160 = 560, while activeRect keeps 400.
                                    itemX = itemX + (itemWidth - tailWidth - 20);
                                    activeRect[4] = edgeMode;
                                    activeRect[5] = tailWidth;
                                    activeRect[6] = tailTop;
                                }
                            }
                        } else {
                            View syllableView = contentView.findViewWithTag(Integer.valueOf(sceneIndex + 400));

                            if (syllableView != null) {
                                itemWidth = syllableView.getMeasuredWidth();
                                itemHeight = syllableView.getMeasuredHeight();
                                int[] itemLocation = new int[2];
                                syllableView.getLocationOnScreen(itemLocation);
                                itemX = itemLocation[0] - HighlightAnimator.this.statusBarLeft;
                                itemY = itemLocation[1] - HighlightAnimator.this.statusBarTop;
                                activeRect[0] = itemX;
                                activeRect[1] = itemY;
                                activeRect[2] = itemWidth;
                                activeRect[3] = itemHeight;
                                String sceneText = scene.getText();
                                // For code 7 the measured text is the head, from the start of the
                                // scene text to the highlight end.
                                int headEnd = scene.getHighlightRange()[1];
                                TextView baseView = contentView.findViewWithTag(Integer.valueOf(sceneIndex + 300));
                                Rect baseRect = new Rect();
                                Paint basePaint = baseView.getPaint();
                                Paint.FontMetrics baseMetrics = basePaint.getFontMetrics();
                                basePaint.getTextBounds(sceneText, 0, headEnd, baseRect);
                                // Advance width of the head plus its left bearing, for the arc
                                // shape.
                                int headWidth = (int) basePaint.measureText(sceneText, 0, headEnd) + baseRect.left;
                                int headTop = ((int) Math.abs(baseMetrics.top)) - ((int) Math.abs(baseMetrics.ascent));
                                // The head case anchors the pointer 20 px inside the item's left
                                // edge.
                                itemX = itemX + 20;
                                activeRect[4] = edgeMode;
                                activeRect[5] = headWidth;
                                activeRect[6] = headTop;
                            }
                        }

                        // The itemWidth field is reset to -1 above and set only when an item has
                        // been measured, so a missing item view stops the step here.
                        if (itemWidth != -1) {
                            highlightView.clearItems();
                            // centerX + halfWidth and centerY + halfHeight are the character's
                            // bottom-right corner.
                            MoveAnimation move = new MoveAnimation(pointerView.getX(), centerX + halfWidth,
                                    pointerView.getY(), centerY + halfHeight, 0, false);
                            move.setDuration(mediumDuration);
                            move.setInterpolator(new androidx.interpolator.view.animation.FastOutSlowInInterpolator());
                            pointerView.startAnimation(move);

                            boolean removeOverlay = highlightView.getBackgroundOverlayColor() ==
                                    ContextCompat.getColor(activity, ColorRes.overlayIdle);
                            // The radius is 1.5 times the character's smaller side. For a 20x30
                            // glyph that is 20 + 10 = 30, and 40 after PulseAnimation's +10.
                            PulseAnimation pulse = new PulseAnimation(highlightView, 1, centerX, centerY,
                                    Math.min(textWidth, textHeight) + (Math.min(textWidth, textHeight) / 2), removeOverlay ? 1 : 0, 1);
                            pulse.setDuration(slowDuration);
                            dimView.startAnimation(pulse);

                            pendingAnim = new Runnable() {
                                @Override
                                public void run() {
                                    if (!isAnimating) {
                                        HighlightAnimator.this.clearOverlay();
                                        return;
                                    }

                                    // 90% of the icon width left of the adjusted anchor. With
                                    // iconWidth 100 the cast gives 10, so destX = itemX - 90.
                                    int destX = itemX - iconWidth + ((int) (iconWidth * 0.1f));
                                    int destY = itemY + itemHeight;

                                    MoveAnimation move = new MoveAnimation(pointerView.getX(), destX,
                                            pointerView.getY(), destY, 88, false);
                                    move.setDuration(mediumDuration);
                                    move.setInterpolator(new androidx.interpolator.view.animation.FastOutSlowInInterpolator());
                                    pointerView.startAnimation(move);

                                    // The closing step gets the item bounds with slot 5 set to 1,
                                    // so it draws a circle around the item, not the arc used here.
                                    rectValues[0] = activeRect[0];
                                    rectValues[1] = activeRect[1];
                                    rectValues[2] = activeRect[2];
                                    rectValues[3] = activeRect[3];
                                    rectValues[4] = 2;
                                    rectValues[5] = 1;

                                    // Mode 3 with phase 0 draws a progressing arc in slot 2:
                                    // ArcProgressShape for code 7, the mirrored shape otherwise.
                                    PulseAnimation pulse = new PulseAnimation(highlightView, 3, 0, 2, activeRect);
                                    pulse.setDuration(slowDuration);
                                    dimView.startAnimation(pulse);

                                    // Outside tutorial mode, flag 7 or 8 is recorded to match the
                                    // mode.
                                    if (!tutorialMode) {
                                        if (edgeMode == 7) {
                                            AppPreferences.setTutorialScene(activity, 7, true);
                                        } else {
                                            AppPreferences.setTutorialScene(activity, 8, true);
                                        }
                                    }

                                    pendingAnim = new Runnable() {
                                        @Override
                                        public void run() {
                                            if (isAnimating && indexHolder != null && indexHolder.listener != null) {
                                                indexHolder.listener.onIndex(wordIndex);
                                            }
                                        }
                                    };

                                    handler.postDelayed(pendingAnim, Math.max(mediumDuration, slowDuration) + fastDelay);
                                }
                            };

                            if (handler == null)
                                handler = new Handler();
                            handler.postDelayed(pendingAnim, Math.max(mediumDuration, slowDuration) + showDelay);
                        }
                    }
                }
            }
        };

        if (handler == null)
            handler = new Handler();
        handler.postDelayed(pendingAnim, 0);
    }

    /**
     * Step codes 10 and 11. It circles the view tagged sceneIndex + 700, after 1600 ms grows a
     * circle on the view tagged sceneIndex + 800, then reports its position. sceneType here is the
     * step code and only selects which flag to record. Both views must exist, or the sequence
     * stops.
     */
    private void startPairTarget(final int wordIndex, final int sceneIndex, final int sceneType, final boolean tutorialMode) {
        pendingAnim = new Runnable() {
            @Override
            public void run() {
                if (!isAnimating) {
                    HighlightAnimator.this.clearOverlay();
                    return;
                }

                // Both layouts are measured views, so their measured size and screen location are
                // used directly.
                View firstItemLayout = HighlightAnimator.this.contentView.findViewWithTag(Integer.valueOf(sceneIndex + 700));
                final View secondItemLayout = HighlightAnimator.this.contentView.findViewWithTag(Integer.valueOf(sceneIndex + 800));

                if (firstItemLayout != null && secondItemLayout != null) {
                    int firstW = firstItemLayout.getMeasuredWidth();
                    int firstH = firstItemLayout.getMeasuredHeight();
                    int[] firstLocation = new int[2];
                    firstItemLayout.getLocationOnScreen(firstLocation);
                    int firstX = firstLocation[0] - statusBarLeft;
                    int firstY = firstLocation[1] - statusBarTop;

                    final int secondW = secondItemLayout.getMeasuredWidth();
                    final int secondH = secondItemLayout.getMeasuredHeight();
                    int[] secondLocation = new int[2];
                    secondItemLayout.getLocationOnScreen(secondLocation);
                    final int secondX = secondLocation[0] - statusBarLeft;
                    final int secondY = secondLocation[1] - statusBarTop;

                    // The same gap, 20% of the first item's height, is used on both axes.
                    int gap = (int) (firstH * 0.2f);
                    MoveAnimation move = new MoveAnimation(pointerView.getX(), firstX + firstW - gap,
                            pointerView.getY(), firstY + firstH - gap, 0, false);
                    move.setDuration(mediumDuration);
                    move.setInterpolator(new androidx.interpolator.view.animation.FastOutSlowInInterpolator());
                    pointerView.startAnimation(move);

                    boolean removeOverlay = highlightView.getBackgroundOverlayColor() ==
                            ContextCompat.getColor(activity, ColorRes.overlayIdle);
                    // Circle at the first item's center with radius half its larger side; phase
                    // follows the overlay color as elsewhere.
                    PulseAnimation pulse = new PulseAnimation(highlightView, 1, firstX + (firstW / 2),
                            firstY + (firstH / 2), Math.max(firstW / 2, firstH / 2), removeOverlay ? 1 : 0, 1);
                    pulse.setDuration(slowDuration);
                    dimView.startAnimation(pulse);

                    pendingAnim = new Runnable() {
                        @Override
                        public void run() {
                            if (!isAnimating) {
                                HighlightAnimator.this.clearOverlay();
                                return;
                            }

                            // 80% of the icon width left of the second item, under its bottom
                            // edge, rotating to 88.
                            int destX = secondX - iconWidth + ((int) (iconWidth * 0.2f));
                            int destY = secondY + secondH;

                            MoveAnimation move = new MoveAnimation(HighlightAnimator.this.pointerView.getX(), destX,
                                    HighlightAnimator.this.pointerView.getY(), destY, 88, false);
                            move.setDuration(mediumDuration);
                            move.setInterpolator(new androidx.interpolator.view.animation.FastOutSlowInInterpolator());
                            pointerView.startAnimation(move);

                            rectValues[0] = secondX;
                            rectValues[1] = secondY;
                            rectValues[2] = secondW;
                            rectValues[3] = secondH;
                            rectValues[4] = 2;
                            rectValues[5] = 1;

                            // Phase 0 grows this circle in slot 2, and rectValues above lets the
                            // closing step rebuild it.
                            PulseAnimation pulse = new PulseAnimation(highlightView, 1, secondX + (secondW / 2),
                                    secondY + (secondH / 2), Math.max(secondW / 2, secondH / 2), 0, 2);
                            pulse.setDuration(slowDuration);
                            dimView.startAnimation(pulse);

                            // Code 10 records flag 10 and every other code records flag 11,
                            // outside tutorial mode only.
                            if (!tutorialMode) {
                                if (sceneType == 10) {
                                    AppPreferences.setTutorialScene(HighlightAnimator.this.activity, 10, true);
                                } else {
                                    AppPreferences.setTutorialScene(HighlightAnimator.this.activity, 11, true);
                                }
                            }

                            final int capturedIndex = wordIndex;

                            pendingAnim = new Runnable() {
                                @Override
                                public void run() {
                                    if (isAnimating && indexHolder != null && indexHolder.listener != null) {
                                        indexHolder.listener.onIndex(capturedIndex);
                                    }
                                }
                            };

                            handler.postDelayed(pendingAnim, Math.max(mediumDuration, slowDuration) + fastDelay);
                        }
                    };

                    if (handler == null)
                        handler = new Handler();
                    handler.postDelayed(pendingAnim, Math.max(mediumDuration, slowDuration) + showDelay);
                }
            }
        };

        if (handler == null)
            handler = new Handler();
        handler.postDelayed(pendingAnim, 0);
    }

    /**
     * Both holder fields receive the same callback. Passing null removes it, and the closing step
     * checks for that.
     */
    public void setActionListener(ActionCallback callback) {
        getActionCallbacks().primaryListener = callback;
        getActionCallbacks().secondaryListener = callback;
    }

    /**
     * Replaces any earlier index listener; startSceneSequence installs its own through this.
     */
    public void setIndexListener(IndexCallback callback) {
        getIndexCallbacks().listener = callback;
    }

    /**
     * The assignment inside the expression creates the holder once and returns it on later calls.
     */
    public ActionCallbackHolder getActionCallbacks() {
        return actionHolder != null ? actionHolder : (actionHolder = new ActionCallbackHolder());
    }

    public IndexCallbackHolder getIndexCallbacks() {
        return indexHolder != null ? indexHolder : (indexHolder = new IndexCallbackHolder());
    }

    /**
     * Finds where boldText sits in text, where "+" separates parts and "-" is ignored. Returns
     * {start, end}. The caller passes end+1 to getTextBounds, so end is treated as inclusive.
     * boldText is matched literally.
     */
    private int[] findBoldRange(String text, String boldText) {
        // Traces: for text "cd+ef" and boldText "cd", the "cd+" branch gives boldStart 0. Removing
        // "cd+" leaves "ef", which starts at 3, so range[1] = 3 + 2 - 1 = 4 and the result is {3,
        // 4}. For "ab+cd", the "+cd" branch gives boldStart 3. The remainder "ab" starts at 0,
        // range[1] = 3 moves back to 1 because index 2 is '+', and the result is {0, 1}.
        int[] boldRange = new int[2];
        int boldStart;
        String cleaned;

        // The branches are tried from the most delimited form to the bare text, and the first
        // match decides both the removal and boldStart.
        if (text.contains("+" + boldText + "+")) {
            cleaned = text.replace("+" + boldText + "+", "+");
            boldStart = text.indexOf("+" + boldText + "+") + 1;
        } else if (text.contains(boldText + "+")) {
            cleaned = text.replace(boldText + "+", "");
            boldStart = text.indexOf(boldText + "+");
        } else if (text.contains("+" + boldText)) {
            cleaned = text.replace("+" + boldText, "");
            boldStart = text.indexOf("+" + boldText) + 1;
        } else {
            cleaned = text.replace(boldText, "");
            boldStart = text.indexOf(boldText);
        }

        // The parameter is reused for the remaining text with dashes dropped, and its parts are
        // split on '+'.
        boldText = cleaned.replaceAll("-", "");
        String[] parts = boldText.split("\\+");
        String firstPart = parts[0];

        // range[0] is set inside the comparison to where the first remaining part occurs in text.
        // When that lies after boldStart, the end is the last character of the last remaining
        // part.
        if (boldStart < (boldRange[0] = text.indexOf(firstPart))) {
            boldRange[1] = text.lastIndexOf(parts[parts.length - 1]) + parts[parts.length - 1].length() - 1;
        } else {
            boldRange[1] = boldStart;
            if (boldStart > 0 && text.charAt(boldStart - 1) == '+')
                boldRange[1] = boldStart - 2;
        }

        return boldRange;
    }

    /**
     * Slides a window of the span range's length over fullText and returns the first window equal
     * to spanText ignoring case as {start, exclusive end}. For "The Cat", "cat" and range [4,7], i
     * = 4 matches, giving {4, 7}. With no match the result stays {0, 0}.
     */
    private int[] findMatchingRange(String fullText, String spanText, int[] spanRange) {
        int[] result = new int[2];
        int targetRange = spanRange[1] - spanRange[0];

        for (int i = 0; i < fullText.length(); i++) {
            int endIndex = i + targetRange;
            if (endIndex <= fullText.length()) {
                if (fullText.substring(i, endIndex).equalsIgnoreCase(spanText)) {
                    result[0] = i;
                    result[1] = endIndex;
                    break;
                }
            } else {
                // Once the window would pass the end, the prefix of fullText is compared instead,
                // and a match there returns an end one less than i plus the length.
                if (fullText.substring(0, targetRange).equalsIgnoreCase(spanText)) {
                    result[0] = i;
                    result[1] = endIndex - 1;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * The top of the window's visible frame, which the status bar pushes down when shown. Values
     * at or below 0 become 0.
     */
    private int getTopInset(ViewGroup root) {
        Rect rect = new Rect();
        root.getWindowVisibleDisplayFrame(rect);
        return rect.top <= 0 ? 0 : rect.top;
    }

    /**
     * Same as getTopInset for the left edge, read through the activity's decor view.
     */
    private int getLeftInset() {
        Rect rect = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        return rect.left <= 0 ? 0 : rect.left;
    }

    /**
     * Stops all steps and removes the overlay. The pointer, effect view and any hint images go
     * with the dim layer. Repeated calls only repeat the removals, since the references stay set.
     */
    private void clearOverlay() {
        // Set first so any runnable already queued but not removed below exits on its isAnimating
        // check.
        isAnimating = false;
        // Only the newest runnable can be removed here; older ones rely on the flag set above.
        if (handler != null && pendingAnim != null) {
            handler.removeCallbacks(pendingAnim);
            handler = null;
            pendingAnim = null;
        }

        if (delayHandler != null && delayedTask != null) {
            delayHandler.removeCallbacks(delayedTask);
            delayHandler = null;
            delayedTask = null;
        }

        // The header slides up by the action bar height over 500 ms before overlayLayout is
        // removed; a layout without the header row is removed at once.
        if (contentView != null && overlayLayout != null) {
            View textRow = overlayLayout.findViewById(ViewIds.headerRow);
            if (textRow != null) {
                int[] attrs = {android.R.attr.actionBarSize};
                TypedArray a = activity.obtainStyledAttributes(ResourceIdsBatch.actionBarTheme, attrs);
                float actionBarHeight = a.getDimensionPixelSize(0, 0);
                a.recycle();
                textRow.animate().translationY(-actionBarHeight).setDuration(500).start();
                // A separate Handler is used because the shared handler may have just been set to
                // null.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        HighlightAnimator.this.contentView.removeView(overlayLayout);
                    }
                }, 500);
            } else {
                contentView.removeView(overlayLayout);
            }
        }

        // Clearing the dim layer's children detaches highlightView and pointerView, so a later
        // instance creates fresh ones under the same tags.
        if (contentView != null && dimView != null) {
            dimView.removeAllViews();
            contentView.removeView(dimView);
        }
    }

    /**
     * Moves the pointer each frame by setting its x and y with zero-duration animate calls. It
     * rotates the pointer between 15% and 80% of progress, and can optionally dip and shrink it at
     * the start and end. The Animation runs on pointerView itself, so starting another replaces
     * it. Rotation and baseY are read from pointerView when the object is built.
     */
    public class MoveAnimation extends Animation {
        private float startRotation = 0;
        private float baseY = 0;
        private float startX;
        private float endX;
        private float startY;
        private float endY;
        private float endRotation;
        private boolean pulse;

        /**
         * rotation is the target angle. The steps pass 0 for the first target and 88 for the
         * second, and every caller in this class passes pulse false.
         */
        public MoveAnimation(float startX, float endX, float startY, float endY, float rotation, boolean pulse) {
            this.startX = startX;
            this.endX = endX;
            this.startY = startY;
            this.endY = endY;
            this.endRotation = rotation;
            this.pulse = pulse;
            // The start rotation is whatever the previous move left, so the angle eases from there
            // to the new target.
            this.startRotation = pointerView.getRotation();
            this.baseY = pointerView.getY();
        }

        @Override
        public void applyTransformation(float interpolated, Transformation transformation) {
            // The reversed forms for decreasing coordinates give the same value, start + (end -
            // start) * t. For start 500, end 100 and t 0.25 both give 400.
            float newX = (endX - startX) * interpolated + startX;
            float newY = (endY - startY) * interpolated + startY;
            if (endX < startX) newX = (startX - endX) * (1 - interpolated) + endX;
            if (endY < startY) newY = (startY - endY) * (1 - interpolated) + endY;
            // An axis whose start and end are both 0 or less is not moved.
            if (startX > 0 || endX > 0) pointerView.animate().x(newX).setDuration(0).start();
            if (startY > 0 || endY > 0) pointerView.animate().y(newY).setDuration(0).start();

            // rotate between 15% and 80% of the progress
            if (interpolated >= 0.15f && interpolated <= 0.8f) {
                // Maps progress 0.15 to 0.8 onto 0 to 1. At 0.475 the rotation is halfway; below
                // 0.15 or above 0.8 it holds its last set value.
                float rotProgress = (interpolated - 0.15f) * 1.5384616f;
                if (startRotation <= endRotation) {
                    pointerView.setRotation(startRotation + ((endRotation - startRotation) * rotProgress));
                } else {
                    pointerView.setRotation(endRotation + ((startRotation - endRotation) * (1 - rotProgress)));
                }
            }

            // In the first 15% the pointer shrinks from scale 1.0 to 0.85 while dropping by one
            // icon width. From 80% it grows back and rises; at 0.9 the progress is about 0.67 and
            // the scale 0.9.
            if (pulse) {
                if (interpolated <= 0.15f) {
                    float progress = interpolated * 6.6666665f;
                    float scale = 1.0f - (0.15f * progress);
                    pointerView.setScaleX(scale);
                    pointerView.setScaleY(scale);
                    pointerView.animate().y(baseY + (iconWidth * progress)).setDuration(0).start();
                } else if (interpolated >= 0.8f) {
                    float progress = (interpolated - 0.8f) * 6.6666665f;
                    float scale = (0.15f * progress) + 0.8f;
                    pointerView.setScaleX(scale);
                    pointerView.setScaleY(scale);
                    pointerView.animate().y(baseY + (iconWidth * (1 - progress))).setDuration(0).start();
                }
            }
        }
    }

    /**
     * Draws one shape into a numbered slot of the effect view on each frame. Phase 0 grows the
     * shape from nothing, phase 1 shrinks a circle from screen size down to its target, and phase
     * 2 expands it past the screen. Mode picks circle (1), rounded rectangle (2) or arc shape (3).
     * The first frames also switch the overlay from its idle to its active color.
     */
    public class PulseAnimation extends Animation {
        private int index;
        private EffectOverlayView target;
        private int phase;
        private int mode;
        private int centerX;
        private int centerY;
        private int radiusOffset;
        private int maxRadius;
        private int width;
        private int height;
        private int effectKind;
        private int boundLeft;
        private int boundTop;
        private int boundWidth;
        private int boundHeight;
        private int textLeft;
        private int textHeight;

        /**
         * Circle constructor. The 10 px added to radiusOffset keeps the ring off the target's
         * edge.
         */
        public PulseAnimation(EffectOverlayView target, int mode, int centerX, int centerY, int radiusOffset, int phase, int index) {
            this.target = target;
            this.mode = mode;
            this.centerX = centerX;
            this.centerY = centerY;
            this.radiusOffset = radiusOffset + 10;
            this.phase = phase;
            this.index = index;

            // screenWidth - (screenWidth - centerX) is centerX, so left is the larger distance to
            // a side edge and maxRadius reaches the farthest corner. For 1080x1920 and center
            // (300,500): max(780,300) = 780, max(1420,500) = 1420, and maxRadius is about 1620.
            int left = Math.max(screenWidth - centerX, screenWidth - (screenWidth - centerX));
            int top = Math.max(screenHeight - centerY, screenHeight - (screenHeight - centerY));
            maxRadius = Math.round((float) Math.sqrt((left * left) + (top * top)));

        }

        /**
         * Rectangle constructor. The corner moves 5 px up and left and the size grows by 10,
         * leaving a 5 px margin around the target. maxRadius is computed from the unshifted
         * corner.
         */
        public PulseAnimation(EffectOverlayView target, int mode, int centerX, int centerY, int width, int height, int phase, int index) {
            this.target = target;
            this.mode = mode;
            this.centerX = centerX - 5;
            this.centerY = centerY - 5;
            this.width = width + 10;
            this.height = height + 10;
            this.phase = phase;
            this.index = index;

            int left = Math.max(screenWidth - centerX, screenWidth - (screenWidth - centerX));
            int top = Math.max(screenHeight - centerY, screenHeight - (screenHeight - centerY));
            maxRadius = Math.round((float) Math.sqrt((left * left) + (top * top)));
        }

        /**
         * Arc constructor. centerX and centerY stay 0 here, so maxRadius becomes the screen
         * diagonal. The only caller uses phase 0, which does not read it.
         */
        public PulseAnimation(EffectOverlayView target, int mode, int phase, int index, int[] rect) {
            this.target = target;
            this.mode = mode;
            this.phase = phase;
            this.index = index;
            this.boundLeft = rect[0];
            this.boundTop = rect[1];
            this.boundWidth = rect[2];
            this.boundHeight = rect[3];
            this.effectKind = rect[4];
            this.textLeft = rect[5];
            this.textHeight = rect[6];

            // With centers at 0, left is screenWidth and top is screenHeight.
            int left = Math.max(screenWidth - centerX, screenWidth - (screenWidth - centerX));
            int top = Math.max(screenHeight - centerY, screenHeight - (screenHeight - centerY));
            maxRadius = Math.round((float) Math.sqrt((left * left) + (top * top)));
        }

        /**
         * interpolated runs from 0 to 1 over the duration. Each call replaces the shape in this
         * slot, and other slots keep theirs.
         */
        @Override
        public void applyTransformation(float interpolated, Transformation transformation) {
            int radius;

            // A phase other than 0, 1 or 2 draws nothing and only updates the color below.
            switch (this.phase) {
                case 0:
                    // Phase 0 grows the circle radius from 0 to the padded offset, and reveals the
                    // rectangle by width at full height.
                    radius = Math.round(radiusOffset * interpolated);
                    if (this.mode == 1) {
                        target.putCircleEffect(index, new CircleShape(centerX, centerY, radius));
                    } else if (this.mode == 2) {
                        target.putRoundRectEffect(index, new RoundRectShape(centerX, centerY, (int) (width * interpolated), height));
                    } else if (this.mode == 3) {
                        // The arc stroke is twice an integer resource, read on each frame.
                        float strokeWidth = activity.getResources().getInteger(LayoutResourceIds.firstLayoutId) * 2.0f;
                        if (effectKind == 7) {
                            target.putArcProgressEffect(index, new ArcProgressShape(strokeWidth, boundLeft, boundTop, boundWidth, boundHeight, textLeft, textHeight, interpolated));
                        } else {
                            target.putMirroredArcProgressEffect(index, new MirroredArcProgressShape(strokeWidth, boundLeft, boundTop, boundWidth, boundHeight, textLeft, textHeight, interpolated));
                        }
                    }
                    break;

                case 1:
                    // Shrinks from maxRadius + offset down to the offset. For maxRadius 1620,
                    // offset 110 and t 0.5 that is 920. Rectangle mode here is the same width
                    // reveal as phase 0.
                    radius = Math.round(maxRadius * (1 - interpolated) + this.radiusOffset);
                    if (mode == 1) {
                        target.putCircleEffect(index, new CircleShape(centerX, centerY, radius));
                    } else if (mode == 2) {
                        target.putRoundRectEffect(index, new RoundRectShape(centerX, centerY, (int) (width * interpolated), height));
                    }
                    break;

                case 2:
                    // The circle radius grows from the offset to maxRadius + offset, which covers
                    // the screen by the end.
                    radius = Math.round(maxRadius * interpolated) + this.radiusOffset;
                    if (mode == 1) {
                        target.putCircleEffect(index, new CircleShape(centerX, centerY, radius));
                    } else if (mode == 2) {
                        // The rectangle's corner slides to (0, 0) and its size grows to the full
                        // screen as t goes from 0 to 1.
                        target.putRoundRectEffect(index, new RoundRectShape(
                                centerX - (int) (centerX * interpolated),
                                centerY - (int) (centerY * interpolated),
                                (int) ((screenWidth - width) * interpolated) + width,
                                (int) ((screenHeight - height) * interpolated) + height));
                    }
                    break;
            }

            // Only in the first 10%, and only from the idle color. Steps read the active color
            // afterwards and pick phase 0 for later highlights.
            if (interpolated < 0.1f) {
                if (target.getBackgroundOverlayColor() == ContextCompat.getColor(activity, ColorRes.overlayIdle)) {
                    target.setBackgroundOverlayColor(ContextCompat.getColor(activity, ColorRes.overlayActive));
                }
            }

            // postInvalidate asks the effect view to redraw with the new shape on its next frame.
            target.postInvalidate();
        }
    }
}
