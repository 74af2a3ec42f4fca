/*
 * Draws glyph outlines given as SVG path data into square offscreen bitmaps and shows the result
 * as the view's image, either as a static picture, as an animated stroke-by-stroke drawing, or as
 * a tracing exercise checked against the user's finger. The mode is stored in animationType by the
 * shapeDraw methods, and refreshView dispatches to the renderer for that mode. All sizes derive
 * from w, the view height set in onSizeChanged, which calls initSizes to scale constants, resolve
 * colors and create fresh bitmaps; a refreshView made before then is replayed after layout. Each
 * draw step must set currentPaint through applyFill and currentPathInfo through buildPath before
 * calling drawSegment, which reads both. While tracing, strokes go to a main, a green and a red
 * layer, and onEndTouch overlays the green or red one and tells the PaintListener.
 */
package com.norvotix.widgets.svg;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PathMeasure;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import app.resources.ColorRes;
import app.resources.ResourceIds;

import com.norvotix.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

import glyph.GlyphPath;
import svgpath.PathInfo;
import androidx.core.graphics.PathParser;

/**
 * An image view whose own onDraw adds nothing: every picture is drawn into a bitmap and handed
 * over with setImageBitmap.
 */
public class CustomSvgView extends AppCompatImageView {

    /**
     * onStarted is called on the first ACTION_DOWN while started is false; onFinished reports the
     * tracing result from onEndTouch, and is false whenever onEndTouch runs before any touch
     * started.
     */
    public interface PaintListener {
        void onStarted();

        void onFinished(boolean correct);
    }

    /**
     * Holder for the listener, created lazily by getListenerWork so setPaintListener works before
     * any other setup.
     */
    public static class ListenerWork {
        public PaintListener listener;
    }

    /**
     * Reference side length of the path coordinate space; path data and the layout constants below
     * are scaled by w / scrH, so for w = 630 the factor is 0.5.
     */
    private final int scrH = 1260;

    /**
     * Scan bounds in reference units for lowerBitmaps; initSizes turns them into the scaled fields
     * below.
     */
    private final int startX = 60, startY = 40, endY = 40, endX = 1100,
            limitY = 1080;
    /**
     * These hold the unscaled values until initSizes runs with w greater than 0.
     */
    private int scaledStartX = startX,
            scaledStartY = startY,
            scaledEndX = endX,
            scaledEndY = endY,
            scaledLimitY = limitY;

    /**
     * Multiplies each path's animation duration in getDuration; 0.5 after a tap in mode 2, back to
     * 1 at the end of each cycle.
     */
    private float durationFactor = 1;
    /**
     * Number of cycles still to play in mode 2; the chain in animateCurrentPath decrements it and
     * restarts until it reaches 1, then restores 3, so a value of 3 plays three cycles.
     */
    private int repeatCount = 1;

    /**
     * Reference widths: defaultDotMedium is the wide stroke of the track drawn under tracing
     * paths, defaultLineMedium the stroke of drawn lines; initSizes scales both.
     */
    private final int defaultThinLineMedium = 9, defaultDotMedium = 138, defaultLineMedium = 52;
    private int scaledDotMedium = defaultDotMedium, scaledLineMedium = defaultLineMedium;

    /**
     * Fixed dashed-trail stroke width in pixels; unlike the widths above it is not scaled with the
     * view.
     */
    private int defaultTwoLineMedium = 8;


    private Paint basePaint, greenPaint, redPaint;
    private Path tmpPath;

    /**
     * Side of every square bitmap, taken from the view height; it stays 0 before layout, and most
     * drawing methods do nothing until it is positive.
     */
    private int w;

    /**
     * Dash pattern for drawTrail: 18 px drawn, 20 px skipped, starting at phase 0.
     */
    private DashPathEffect dashedPathEffect = new DashPathEffect(new float[]{18, 20}, 0);
    /**
     * Fallback colors; initSizes replaces each one with the matching resource color.
     */
    private int backColor = Color.parseColor("#ECEFF4");
    private int basicColor = Color.parseColor("#2B4F80");
    private int currentColor = Color.parseColor("#2B4F80");
    private int borderColor = Color.parseColor("#C1CCDA");
    private int followColor = Color.parseColor("#D953DAB7");
    private int correctColor = Color.parseColor("#078532");
    private int wrongColor = Color.parseColor("#CE5555");

    /**
     * glyphList holds the outline shapes; bgGlyphList holds the paths that are animated, hinted
     * and traced, and the sampled points come from it.
     */
    private List<GlyphPath> glyphList;
    private List<GlyphPath> bgGlyphList;

    /**
     * Result of the latest buildPath, read by drawSegment and createPathEffect; every caller sets
     * it right before drawSegment, so it always describes the path being drawn.
     */
    private PathInfo currentPathInfo;

    private ListenerWork listenerWork;
    /**
     * Paint of the latest applyFill; drawSegment draws nothing while it is null.
     */
    private Paint currentPaint;
    private ValueAnimator animator;

    /**
     * points has one list per background path, sampled every pixel of its length; bgPoints holds
     * the same positions in one flat list for isNearPoint.
     */
    private final List<List<int[]>> points = new ArrayList<>();
    private final List<int[]> bgPoints = new ArrayList<>();

    /**
     * Path being shown by the automatic and hint animations; the path being traced by the user is
     * tracked separately in index.
     */
    private int currentIndex = 0;
    /**
     * Touch hit radius of 69 px; initSizes does not rescale it, so it stays at that value for
     * every view size.
     */
    private int touchRadius = defaultDotMedium / 2;

    /**
     * Mode read by refreshView and onTouchEvent: 1 static, 2 animated, 3 and 6 outline with track,
     * 4 dashed trail, 5 track only.
     */
    private int animationType = 1;
    /**
     * Trace state: started once per exercise, isFinished after onEndTouch, isClosePoint when a
     * stroke began near its path's start, isCorrect when the stroke covered the path, startedPoint
     * once a touch came near any path.
     */
    private boolean started = false, isFinished = false, isCorrect = false, isClosePoint = false, startedPoint = false;

    /**
     * Hint pointer image added to the activity content view; while it is non-null a new touch
     * resets the canvas first.
     */
    private ImageView hand;
    /**
     * canvas draws into bitmap; greenCanvas and redCanvas receive the same strokes so either can
     * be overlaid as the result.
     */
    private Canvas canvas, greenCanvas, redCanvas;
    private Bitmap bitmap, bgBitmap, greenBitmap, redBitmap;
    /**
     * End of the last drawn stroke; an x of 0 means nothing has been drawn in the current stroke.
     */
    private int[] firstPoint = new int[2];
    /**
     * index is the background path the user must trace next; it only grows, and reaching the list
     * size means all paths were traced.
     */
    private int index = 0, hint = 0;
    /**
     * Turns false once any touch sample of the current stroke misses the path, and is reset to
     * true after each ACTION_UP.
     */
    private boolean correct = true;
    /**
     * Position in the current path's point list where touchDrawing starts its scan, so a stroke
     * keeps moving forward along the path.
     */
    private int searchStart = 0;
    /**
     * Extra distance allowance of 40 dp in pixels, used to accept a stroke start and its end.
     */
    private int tolerance = AppUtils.dpToPixels(40);
    /**
     * Set when refreshView runs before layout, so onSizeChanged can replay the draw once w is
     * known.
     */
    private boolean showOnLayoutCreated = false;

    /**
     * Pending next step of an animation chain; resetCanvas and clearAll remove it so two chains
     * never run together.
     */
    private Handler handler;
    private Runnable runnable;

    /**
     * Nothing is prepared here; sizes, paints and bitmaps wait for onSizeChanged.
     */
    public CustomSvgView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Needs w greater than 0, because Bitmap.createBitmap rejects a zero size; it is only called
     * from onSizeChanged with a positive height and from resetCanvas when w is positive. With w =
     * 630, scaledStartX becomes 630 * 60 / 1260 = 30.
     */
    private void initSizes() {
        if (w > 0) {
            scaledStartX = (int) (w * ((float) startX / scrH));
            scaledStartY = (int) (w * ((float) startY / scrH));
            scaledEndX = (int) (w * ((float) endX / scrH));
            scaledEndY = (int) (w * ((float) endY / scrH));
            scaledLimitY = (int) (w * ((float) limitY / scrH));
            scaledDotMedium = (int) (w * ((float) defaultDotMedium / scrH));
            scaledLineMedium = (int) (w * ((float) defaultLineMedium / scrH));
        }

        backColor = ContextCompat.getColor(getContext(), ColorRes.svgBackColor);
        basicColor = ContextCompat.getColor(getContext(), ColorRes.svgBasicColor);
        currentColor = ContextCompat.getColor(getContext(), ColorRes.svgCurrentColor);
        borderColor = ContextCompat.getColor(getContext(), ColorRes.svgBorderColor);
        followColor = ContextCompat.getColor(getContext(), ColorRes.svgFollowColor);
        correctColor = ContextCompat.getColor(getContext(), ColorRes.svgCorrectColor);
        wrongColor = ContextCompat.getColor(getContext(), ColorRes.svgWrongColor);

        // A new blank bitmap on each call, so running initSizes clears whatever was drawn before.
        bitmap = Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_4444);

        // Only the static mode joins two layers, so only it needs the second bitmap.
        if (animationType == 1) {
            bgBitmap = Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_4444);
        }

        // The tracing modes and mode 6 need the green and red result layers.
        if (animationType == 6 || animationType == 3 || animationType == 4 || animationType == 5) {
            greenBitmap = Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_4444);
            redBitmap = Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_4444);
            greenCanvas = new Canvas(greenBitmap);
            redCanvas = new Canvas(redBitmap);
        }

        canvas = new Canvas(bitmap);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // Paints are built after the sizes and colors, because they read scaledLineMedium and the
        // resource colors.
        initPaints();

        // Starts a new exercise: the trace flags and the path index go back to their initial
        // values.
        started = false;
        isFinished = false;
        isClosePoint = false;
        isCorrect = false;

        index = 0;
        hint = 0;
        startedPoint = false;
    }

    /**
     * Only stores the lists and mode; nothing is drawn until refreshView.
     */
    public void shapeDraw(List<GlyphPath> glyphList, List<GlyphPath> bgGlyphList) {
        animationType = 1;
        this.glyphList = glyphList;
        this.bgGlyphList = bgGlyphList;
    }

    /**
     * Mode 2 plays three cycles; the drawing begins with start().
     */
    public void shapeDrawAnimation(List<GlyphPath> glyphList, List<GlyphPath> bgGlyphList) {
        animationType = 2;
        this.glyphList = glyphList;
        this.bgGlyphList = bgGlyphList;
        repeatCount = 3;
    }

    /**
     * Accepts any mode; an unknown value makes refreshView draw nothing.
     */
    public void shapeDraw(int animationType, List<GlyphPath> glyphList, List<GlyphPath> bgGlyphList) {
        this.animationType = animationType;
        this.glyphList = glyphList;
        this.bgGlyphList = bgGlyphList;
    }

    private ListenerWork getListenerWork() {
        if (listenerWork != null) {
            return listenerWork;
        }
        listenerWork = new ListenerWork();
        return listenerWork;
    }

    public void setPaintListener(PaintListener listener) {
        getListenerWork().listener = listener;
    }

    /**
     * Parses the path data, measures it, then scales it to w; the length is scaled by the same
     * factor because uniform scaling scales lengths linearly, so 800 reference units at factor 0.5
     * become 400 px.
     */
    private PathInfo buildPath(GlyphPath element) {
        PathInfo resultPathInfo = new PathInfo();

        if (element != null) {
            resultPathInfo.path = PathParser.createPathFromPathData(element.pathData);

            // Measure the total length of the provided path even
            // if it contains multiple contours.
            PathMeasure pathMeasure = new PathMeasure(resultPathInfo.path, true);
            // Visits each contour and keeps the largest length, so the stored length is that of
            // the longest single contour rather than their sum.
            do {
                final float length = pathMeasure.getLength();
                resultPathInfo.length = Math.max(resultPathInfo.length, length);
            } while (pathMeasure.nextContour());


            // Scale resultPaths to fit a fixed size view
            Matrix matrix = new Matrix();
            // The same factor on both axes keeps shapes undistorted; the reference square of side
            // scrH maps onto the w by w bitmap.
            matrix.setScale((float) w / (float) scrH, (float) w / (float) scrH);

            resultPathInfo.path.transform(matrix);
            resultPathInfo.length *= (float) w / (float) scrH;
        }
        return resultPathInfo;
    }

    /**
     * Runs only in mode 2 after layout; in any other case it returns without effect.
     */
    public void start() {
        if (animationType == 2 && w > 0) {
            animateCurrentPath();
        }
    }

    /**
     * Creates the pointer once, except in mode 6, and starts it at the view's bottom-right corner
     * before animateHand moves it along each path; the context must be an Activity because of the
     * cast.
     */
    public void showHandHint() {
        ViewGroup parent = getContentView();

        if (parent != null) {

            if (hand == null && animationType != 6) {
                hand = new ImageView(getContext());

                hand.setImageResource(ResourceIds.handPointer);
                parent.addView(hand, ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                hand.animate().alpha(1).setDuration(250).start();

                int[] loc = AppUtils.getViewPositionWithoutInsets((Activity) getContext(), this);
                // A duration of 0 makes these moves jump immediately to the corner position.
                hand.animate().x(loc[0] + w).setDuration(0).start();
                hand.animate().y(loc[1] + w).setDuration(0).start();
            }

            animateHand();
        }

    }

    /**
     * Stops the animator and any pending step, rewinds to the first path, makes fresh bitmaps and
     * redraws the current mode; before layout the redraw is only queued by refreshView.
     */
    public void resetCanvas() {
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }

        animator = null;

        if (handler != null && runnable != null) {
            handler.removeCallbacks(runnable);
            handler = null;
            runnable = null;
        }

        currentIndex = 0;
        if (w > 0) {
            initSizes();
        }
        refreshView();
    }

    /**
     * basePaint draws the user's strokes with round joins and caps; greenPaint and redPaint are
     * copies that differ only in color. tmpPath is reused by drawStroke and also gates
     * onTouchEvent, so touches are ignored until this runs.
     */
    private void initPaints() {
        tmpPath = new Path();
        basePaint = new Paint();
        basePaint.setColor(currentColor);
        basePaint.setAntiAlias(true);
        basePaint.setStrokeWidth(scaledLineMedium);
        basePaint.setStyle(Paint.Style.STROKE);
        basePaint.setStrokeJoin(Paint.Join.ROUND);
        basePaint.setStrokeCap(Paint.Cap.ROUND);
        greenPaint = new Paint(basePaint);
        greenPaint.setColor(correctColor);
        redPaint = new Paint(basePaint);
        redPaint.setColor(wrongColor);
    }

    /**
     * Builds point lists for the background paths: one list per path (used while tracing)
     * and one flat list with all points (used by {@link #isNearPoint}).
     */
    private void buildPathPoints() {
        // Points are rebuilt on every call, so they follow the current glyph lists and sizes.
        if (w > 0) {
            // Both lists are cleared first so points never pile up across redraws.
            bgPoints.clear();
            points.clear();
            // One GlyphPath is reused for every background path; only its path data is copied,
            // which is all buildPath reads.
            GlyphPath glyphPath = new GlyphPath();

            for (int j = 0; j < bgGlyphList.size(); j++) {
                glyphPath.pathData = bgGlyphList.get(j).pathData;
                PathInfo info = buildPath(glyphPath);
                PathMeasure pm = new PathMeasure(info.path, false);
                List<int[]> list = new ArrayList<>();

                // One sample per pixel of scaled length, so a 300 px path yields 300 points for d
                // = 0 to 299.
                for (float d = 0; d < info.length; d++) {
                    int[] pointer = new int[2], point = new int[2];
                    float[] array = new float[2];

                    pm.getPosTan(d, array, null);

                    // Separate arrays go into the flat list and the per-path list, so the two
                    // lists never share an array.
                    bgPoints.add(pointer);
                    pointer[0] = (int) array[0];
                    pointer[1] = (int) array[1];

                    list.add(point);
                    point[0] = (int) array[0];
                    point[1] = (int) array[1];
                }

                points.add(list);
            }
        }
    }

    /**
     * Check if point position(x,y) is near any point of the background paths
     */
    private boolean isNearPoint(float x, float y) {
        // Tests a square box around each point with strict bounds; with radius 69 and a point at
        // (100,100), x must lie strictly between 31 and 169.
        for (int[] ints : bgPoints) {
            if (x < ints[0] + touchRadius
                    && x > ints[0] - touchRadius
                    && y < ints[1] + touchRadius
                    && y > ints[1] - touchRadius) {
                return true;
            }
        }
        return false;
    }

    /**
     * Joins two images (bitmap and bgBitmap layers) side by side,
     * aligned by the first pixels drawn in the basic color.
     */
    private Bitmap lowerBitmaps(Bitmap bitmap, Bitmap bgLayer) {
        // A zero in startPoint, startPointA and startY doubles as not found, so the scans keep
        // going until a nonzero result.
        int startY = 0, startPoint = 0, startPointA = 0, startYA = 0,
                reduceY = 0;

        // The scans read the bitmap and bgBitmap fields rather than the parameters; renderStatic
        // passes those same objects.
        if (this.bitmap != null && this.bgBitmap != null) {
            // Looks for the first pixel exactly equal to basicColor; this scan walks from
            // scaledLimitY downward, the two later ones walk upward from scaledEndY.
            for (int y = scaledLimitY; y >= scaledEndY; y--) {
                for (int x = scaledStartY; x < scaledEndX; x++) {
                    if (this.bitmap.getPixel(y, x) == basicColor) {
                        startPoint = w - (y) - scaledStartX;
                        break;
                    }
                }

                if (startPoint != 0) {
                    break;
                }
            }

            for (int y = scaledEndY; y < scaledLimitY; y++) {
                for (int x = scaledStartY; x < scaledEndX; x++) {
                    if (this.bgBitmap.getPixel(y, x) == basicColor) {
                        startPointA = w - (y) + scaledStartX;
                        startYA = y;
                        break;
                    }
                }

                if (startPointA != 0) {
                    break;
                }
            }

            for (int y = scaledEndY; y < scaledLimitY; y++) {
                for (int x = scaledStartY; x < scaledEndX; x++) {
                    if (this.bitmap.getPixel(y, x) == basicColor) {
                        startY = y;
                        break;
                    }
                }

                if (startY != 0) {
                    break;
                }
            }

        }

        // Both layers are moved left by the difference between the two first-hit rows, which lines
        // them up.
        reduceY = startY - startYA;

        // Twice as wide as the view, with room for both layers side by side.
        Bitmap joinedBitmap = Bitmap.createBitmap((int) (w * 2f), bitmap.getHeight(), bitmap.getConfig());
        Canvas canvas = new Canvas(joinedBitmap);

        canvas.drawBitmap(bitmap, startPoint - reduceY, 0f, null);

        canvas.drawBitmap(bgLayer, startPointA - reduceY, 0f, null);

        // The second layer is recycled here, so the caller must not draw to it again; renderStatic
        // drops its reference.
        bgLayer.recycle();

        return joinedBitmap;
    }

    /**
     * Draws the overlay over a copy of the base bitmap
     */
    private Bitmap overlayBitmapToCenter(Bitmap base, Bitmap overlay) {
        int baseWidth = base.getWidth();
        int baseHeight = base.getHeight();

        // The result is a new bitmap; base is left unchanged and the caller replaces its own
        // reference.
        Bitmap overlayBitmap = Bitmap.createBitmap(baseWidth, baseHeight, base.getConfig());
        Canvas canvas = new Canvas(overlayBitmap);
        canvas.drawBitmap(base, 0f, 0f, null);
        canvas.drawBitmap(overlay, 0f, 0f, null);
        return overlayBitmap;
    }

    /**
     * Before layout nothing is drawn; the request is replayed from onSizeChanged.
     */
    public void refreshView() {
        if (w > 0) {

            switch (animationType) {
                case 1:
                    renderStatic();
                    break;
                case 2:
                    displayDynamic();
                    break;
                case 3:
                case 6:
                    showOutlineWithPath();
                    break;
                case 4:
                    showTrail();
                    break;
                case 5:
                    showPath();
                    break;
            }
        } else {
            showOnLayoutCreated = true;
        }
    }

    /**
     * Needs bgBitmap, which initSizes only creates in mode 1; both lists are drawn in basicColor
     * because lowerBitmaps aligns the layers by finding that exact color.
     */
    private void renderStatic() {
        if (w > 0 && glyphList != null && bgGlyphList != null && bitmap != null && bgBitmap != null) {
            drawStructures(glyphList, bitmap, scaledLineMedium);
            drawStructures(bgGlyphList, bgBitmap, scaledLineMedium);

            if (!glyphList.isEmpty() && !bgGlyphList.isEmpty()) {
                bitmap = lowerBitmaps(bitmap, bgBitmap);
                // lowerBitmaps recycled bgBitmap; until initSizes makes a new one, the drawing
                // shown stays.
                bgBitmap = null;
            }

            if (bitmap != null) {
                setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Draws in basicColor at the given width, the color lowerBitmaps searches for.
     */
    private void drawStructures(List<GlyphPath> list, Bitmap finalBitmap, int width) {
        drawStructures(list, finalBitmap, basicColor, width);
    }


    /**
     * Draws only while currentIndex is 0, so it does not repaint over an animation in progress;
     * the animated strokes themselves come from start().
     */
    private void displayDynamic() {
        if (glyphList != null && bitmap != null && currentIndex == 0) {
            Canvas canvas = new Canvas(bitmap);

            drawStructures(glyphList, bitmap);

            for (int i = 0; i < glyphList.size(); i++) {
                applyFill(glyphList.get(i));
                currentPathInfo = buildPath(glyphList.get(i));
                drawSegment(canvas, 1f, false);
            }

            setImageBitmap(bitmap);
        }
    }

    /**
     * Rebuilds the touch points, paints the wide backColor track under each background path, then
     * draws the outlines on top in borderColor.
     */
    private void showOutlineWithPath() {
        if (glyphList != null && bgGlyphList != null && bitmap != null) {
            buildPathPoints();
            drawStructures(bgGlyphList, bitmap, backColor, scaledDotMedium);
            setImageBitmap(bitmap);
            drawStructures(glyphList, bitmap);
        }
    }

    /**
     * The same track as the outline mode, with the background paths over it as dashed lines.
     */
    private void showTrail() {
        if (glyphList != null && bgGlyphList != null && bitmap != null) {
            buildPathPoints();
            drawStructures(bgGlyphList, bitmap, backColor, scaledDotMedium);
            setImageBitmap(bitmap);
            drawTrail(bgGlyphList, bitmap);
        }
    }


    /**
     * Only the track is drawn; the user's strokes are the first lines over it.
     */
    private void showPath() {
        if (glyphList != null && bgGlyphList != null && bitmap != null) {
            buildPathPoints();
            drawStructures(bgGlyphList, bitmap, backColor, scaledDotMedium);
            setImageBitmap(bitmap);
        }
    }

    /**
     * Plays one background path, then schedules the next; after the last path the chain restarts
     * while repeatCount is above 1. Because the restart goes through resetCanvas, each new cycle
     * begins on a blank bitmap.
     */
    private void animateCurrentPath() {
        if (glyphList != null && bgGlyphList != null && bitmap != null && currentIndex < bgGlyphList.size()) {
            Canvas canvas = new Canvas(bitmap);

            // These setters change the shared GlyphPath object, so its width, style and color stay
            // set for later draws of the same list.
            bgGlyphList.get(currentIndex).setStrokeWidth(scaledLineMedium);
            bgGlyphList.get(currentIndex).setStyle(Paint.Style.STROKE);
            bgGlyphList.get(currentIndex).setColor(currentColor);

            applyFill(bgGlyphList.get(currentIndex));
            currentPathInfo = buildPath(bgGlyphList.get(currentIndex));
            long duration = getDuration(currentPathInfo);

            // Cancelling first keeps the previous path's updates from drawing on top of this one.
            if (animator != null && animator.isRunning()) {
                animator.cancel();
            }

            // Each frame draws a longer prefix over the last one, so nothing needs clearing
            // between frames.
            animator = ValueAnimator.ofFloat(0, 1);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float progress = (float) animation.getAnimatedValue();
                    drawSegment(canvas, progress, false);

                    if (bitmap != null) {
                        setImageBitmap(bitmap);
                    }
                }
            });

            animator.setInterpolator(new LinearInterpolator());
            animator.setDuration(duration);
            animator.start();

            // Removing the old step keeps a single chain alive.
            if (handler != null && runnable != null) {
                handler.removeCallbacks(runnable);
                handler = null;
                runnable = null;
            }

            handler = new Handler();
            runnable = new Runnable() {
                @Override
                public void run() {
                    if ((currentIndex + 1) < bgGlyphList.size()) {
                        currentIndex++;
                        animateCurrentPath();
                    } else {
                        durationFactor = 1;
                        currentIndex = 0;

                        if (repeatCount > 1) {
                            repeatCount--;
                            resetCanvas();
                            start();
                        } else {
                            repeatCount = 3;
                        }
                    }
                }
            };
            // The next step is timed with the same duration instead of an end listener on the
            // animator.
            handler.postDelayed(runnable, duration);
        }
    }

    /**
     * Moves the pointer to the start of the current path over 500 ms, then draws the path after a
     * 500 ms delay while the pointer follows the drawn end, and schedules the next path; after the
     * last one the pointer returns to the corner.
     */
    private void animateHand() {
        if (bgGlyphList != null && bitmap != null && currentIndex >= 0 && currentIndex < bgGlyphList.size()) {
            Canvas canvas = new Canvas(bitmap);

            bgGlyphList.get(currentIndex).setStrokeWidth(scaledLineMedium);
            bgGlyphList.get(currentIndex).setStyle(Paint.Style.STROKE);
            bgGlyphList.get(currentIndex).setColor(currentColor);

            applyFill(bgGlyphList.get(currentIndex));
            currentPathInfo = buildPath(bgGlyphList.get(currentIndex));
            long duration = getDuration(currentPathInfo);

            if (animator != null && animator.isRunning()) {
                animator.cancel();
            }

            // View position from AppUtils; drawSegment positions are view-local, so adding it
            // places the pointer over the right spot in the content view.
            int[] offset = AppUtils.getViewPositionWithoutInsets((Activity) getContext(), this);

            PathMeasure pathMeasure = new PathMeasure(currentPathInfo.path, false);

            float[] array = new float[2];
            // Position at distance 0, the start of the path.
            pathMeasure.getPosTan(0, array, null);

            if (hand != null) {
                hand.animate().x(array[0] + offset[0]).setDuration(500).start();
                hand.animate().y(array[1] + offset[1]).setDuration(500).setInterpolator(new DecelerateInterpolator()).start();

                // Grows to 110% for 250 ms and shrinks back once, 500 ms in total, matching the
                // move to the start.
                Animation anim = new ScaleAnimation(
                        1f, 1.1f, // Start and end values for the X axis scaling
                        1f, 1.1f, // Start and end values for the Y axis scaling
                        ScaleAnimation.RELATIVE_TO_SELF, 0.5f, // Pivot point of X scaling
                        ScaleAnimation.RELATIVE_TO_SELF, 0.5f // Pivot point of Y scaling
                );
                anim.setDuration(250); // Animation duration in milliseconds
                anim.setRepeatCount(1); // Repeat animation count
                anim.setRepeatMode(Animation.REVERSE); // Reverse animation at the end so the view scales back to 1f

// Start the animation
                hand.startAnimation(anim);
            }


            animator = ValueAnimator.ofFloat(0, 1);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float progress = (float) animation.getAnimatedValue();

                    // drawSegment returns where the drawn prefix ends, so the pointer tracks the
                    // tip of the line.
                    float[] arrayP = drawSegment(canvas, progress, false);

                    if (bitmap != null) {
                        setImageBitmap(bitmap);
                    }

                    arrayP[0] += offset[0];
                    arrayP[1] += offset[1];

                    if (hand != null) {
                        hand.animate().x(arrayP[0]).setDuration(0).start();
                        hand.animate().y(arrayP[1]).setDuration(0).start();
                    }
                }
            });

            animator.setInterpolator(new LinearInterpolator());
            animator.setDuration(duration);
            animator.setStartDelay(500);
            animator.start();

            if (handler != null && runnable != null) {
                handler.removeCallbacks(runnable);
                handler = null;
                runnable = null;
            }

            handler = new Handler();
            runnable = new Runnable() {
                @Override
                public void run() {
                    if ((currentIndex + 1) < bgGlyphList.size()) {
                        currentIndex++;
                        animateHand();
                    } else {
                        if (hand != null) {
                            hand.animate().x(offset[0] + w).setDuration(500).start();
                            hand.animate().y(offset[1] + w).setDuration(500).start();
                        }

                        // In mode 6 the pointer and drawing stay. Otherwise resetCanvas clears at
                        // once, and the separately posted clearAll removes the pointer 500 ms
                        // later, once it has returned; resetCanvas cannot cancel that post because
                        // it uses its own Handler.
                        if (animationType != 6) {
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    clearAll();
                                }
                            }, 500);
                            resetCanvas();
                        }
                    }
                }
            };
            handler.postDelayed(runnable, duration + 500);
        }
    }

    /**
     * Overwrites each GlyphPath's width and color before drawing the full path; the style keeps
     * whatever was set earlier.
     */
    private void drawStructures(List<GlyphPath> list, Bitmap finalBitmap, int dotColor, int width) {
        if (finalBitmap != null) {
            Canvas canvas = new Canvas(finalBitmap);
            for (int i = 0; i < list.size(); i++) {
                list.get(i).setStrokeWidth(width);
                list.get(i).setColor(dotColor);

                applyFill(list.get(i));
                currentPathInfo = buildPath(list.get(i));
                drawSegment(canvas, 1f, false);
            }
        }
    }

    /**
     * Draws in borderColor with each path's existing width, then shows the bitmap.
     */
    private void drawStructures(List<GlyphPath> list, Bitmap finalBitmap) {
        if (finalBitmap != null) {
            Canvas canvas = new Canvas(finalBitmap);

            for (int i = 0; i < list.size(); i++) {
                list.get(i).setColor(borderColor);

                applyFill(list.get(i));
                currentPathInfo = buildPath(list.get(i));
                drawSegment(canvas, 1f, false);
            }

            setImageBitmap(finalBitmap);
        }
    }

    // Draws the paths as dashed border lines
    private void drawTrail(List<GlyphPath> list, Bitmap finalBitmap) {
        if (finalBitmap != null) {
            Canvas canvas = new Canvas(finalBitmap);

            for (int i = 0; i < list.size(); i++) {
                // Fixed 8 px width, and dashed true replaces the prefix effect with the dash
                // pattern.
                list.get(i).setStyle(Paint.Style.STROKE);
                list.get(i).setStrokeWidth(defaultTwoLineMedium);
                list.get(i).setColor(borderColor);

                applyFill(list.get(i));
                currentPathInfo = buildPath(list.get(i));
                drawSegment(canvas, 1f, true);
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * Only the height is used, so every bitmap is a height by height square whatever the width.
     */
    @Override
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);

        if (height > 0) {
            w = height;
            initSizes();

            if (showOnLayoutCreated) {
                showOnLayoutCreated = false;
                refreshView();
            }
        }
    }

    /**
     * Tracing happens only in modes 3 to 5; in mode 2 a finger lift halves the durations of the
     * following paths until the cycle ends. The method returns true for all events except
     * unhandled actions in tracing modes.
     */
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        if (tmpPath != null) {

            if (animationType == 3 || animationType == 4 || animationType == 5) {

                int x = (int) motionEvent.getX();
                int y = (int) motionEvent.getY();

                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    // A finished exercise or a visible hint is wiped before the new stroke;
                    // clearAll then stops any hint chain and removes the pointer.
                    if (isFinished || hand != null) {
                        resetCanvas();
                    }

                    clearAll();

                    if (!started) {
                        if (listenerWork != null && listenerWork.listener != null) {
                            listenerWork.listener.onStarted();
                        }
                        started = true;
                    }

                    // fresh layer for the wrong-answer overlay
                    redBitmap = Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_4444);
                    redCanvas = new Canvas(redBitmap);

                    searchStart = 0;
                    firstPoint = new int[]{0, 0};


                    // Marks that the user has touched near a path at least once; the ACTION_UP
                    // checks depend on it.
                    if (!startedPoint && isNearPoint(x, y)) {
                        startedPoint = true;
                    }

                    touchDrawing(motionEvent.getAction(), x, y);

                } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                    if (!startedPoint && isNearPoint(x, y)) {
                        startedPoint = true;
                    }

                    touchDrawing(motionEvent.getAction(), x, y);
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    // Decides after each stroke: the last path traced fully succeeds, a first
                    // stray touch that never came near a path resets, a fully covered path or a
                    // stroke that never came near any path moves to the next path, and anything
                    // else fails.
                    touchDrawing(motionEvent.getAction(), x, y);
                    tmpPath.reset();
                    firstPoint = new int[]{0, 0};
                    searchStart = 0;
                    hint = 0;

                    if (!isFinished) {

                        // With three background paths, completing the path at index 2 makes index
                        // 3 and ends with success.
                        if (index == bgGlyphList.size() - 1 && isClosePoint && isCorrect && correct) {
                            index++;
                            onEndTouch(true);
                        } else if (index == 0 && !isClosePoint && !isCorrect && !startedPoint) {
                            resetCanvas();
                        } else if ((isClosePoint && isCorrect && correct) || !startedPoint) {
                            index++;
                        } else {
                            onEndTouch(false);
                        }

                        // Per-stroke flags are reset so the next stroke is judged alone.
                        isClosePoint = false;
                        isCorrect = false;
                        correct = true;
                    }

                } else {
                    return false;
                }
                invalidate();
            } else if (animationType == 2) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    durationFactor = 0.5f;
                }
            }
        }
        return true;
    }

    /**
     * Works on the current path's points and does nothing once index reaches the path count. It
     * scans from searchStart for the first point within touchRadius and refines it with
     * findClosestIndex; ACTION_DOWN then uses stepDraw, ACTION_UP uses smoothDraw and a move uses
     * draw.
     */
    private void touchDrawing(int action, int x, int y) {
        if (points != null && !points.isEmpty() && index < points.size()) {
            int[] point = {0, 0};

            boolean isFound = false;

            for (int i = searchStart; i < points.get(index).size(); i++) {
                point = points.get(index).get(i);

                if (distance(x, y, point[0], point[1]) <= touchRadius) {
                    isFound = true;
                    int[] touchPoint = new int[]{x, y};
                    int closestIndex = findClosestIndex(points.get(index), touchPoint, i);

                    point = points.get(index).get(closestIndex);

                    break;
                }

                // searchStart trails the scan by one point so the next MOVE starts the search just
                // behind the last miss, clamped to the list bounds.
                searchStart = i <= 0 ? 0 : i - 1;
                searchStart = searchStart > (points.get(index).size() - 1) ? (points.get(index).size() - 1) : searchStart;
            }

            // Fallback when the scan misses: accepted only if no miss happened yet, the touch is
            // near some path, and it lies within tolerance of this path's first point, which
            // becomes the target.
            if (!isFound && points.get(index) != null && !points.get(index).isEmpty()) {
                isFound = (correct && isNearPoint(x, y));
                searchStart = 0;
                point = points.get(index).get(searchStart);

                if (isFound) {
                    float p = (float) Math.sqrt(Math.pow(x - point[0], 2) + Math.pow(y - point[1], 2));
                    isFound = p <= tolerance;
                }
            }

            if (isFound) {
                if (action == MotionEvent.ACTION_DOWN) {
                    stepDraw(points.get(index), point);
                } else if (action == MotionEvent.ACTION_UP) {
                    smoothDraw(points.get(index), point);
                } else {
                    draw(points.get(index), x, y, point);
                }
            } else {
                // A miss draws a straight line to the raw touch and marks the stroke incorrect.
                draw(null, x, y, point);
            }

            if (!isFound) {
                correct = false;
            }

        }

    }

    /**
     * Returns the polyline length before the first point within a 5 px box of the target, and the
     * total polyline length. For points (10,0), (40,40), (70,80) and target (70,80): the second
     * point adds 50 to both sums, the third adds 50 only to the total, giving [50, 100].
     */
    private float[] getLength(List<int[]> list, int[] point) {
        float[] array = new float[2];
        float[] pos = new float[2];
        float p = 0, max = 0;
        boolean flag = false;

        for (int[] ints : list) {
            // The running position starts at the first point; the check also resets it whenever
            // the stored x is 0 or less.
            if (pos[0] <= 0) {
                pos[0] = ints[0];
                pos[1] = ints[1];
            }

            max += Math.sqrt(Math.pow(ints[0] - pos[0], 2) + Math.pow(ints[1] - pos[1], 2));

            if (point[0] < ints[0] + 5 && point[0] > ints[0] - 5 && point[1] < ints[1] + 5 && point[1] > ints[1] - 5) {
                flag = true;
            }

            if (!flag) {
                p += Math.sqrt(Math.pow(ints[0] - pos[0], 2) + Math.pow(ints[1] - pos[1], 2));
            }

            pos[0] = ints[0];
            pos[1] = ints[1];
        }

        array[0] = p;
        array[1] = max;

        return array;
    }

    /**
     * Runs on ACTION_DOWN. isClosePoint records whether the touch lies within tolerance of the
     * path start measured along the path; in that case the gap from the start to the touch is
     * filled point by point until the drawn length passes it, and otherwise a dot is drawn at the
     * touch point.
     */
    private void stepDraw(List<int[]> list, int[] point) {
        float[] array = getLength(list, point);
        isClosePoint = (array[0] <= tolerance);

        float drawnLength = 0;

        if (array[0] > 0 && array[0] <= tolerance) {
            int[] pos = list.get(0);

            for (int i = 0; i < list.size(); i++) {
                int[] pathPoint = list.get(i);

                int[] from = firstPoint;
                // A firstPoint x of 0 means nothing has been drawn yet, so the first segment is a
                // dot at pathPoint.
                if (from[0] == 0) {
                    from = pathPoint;
                }

                drawStroke(from[0], from[1], pathPoint[0], pathPoint[1]);
                // Length is summed between consecutive points, beginning at the first one.
                drawnLength += Math.sqrt(Math.pow(pos[0] - pathPoint[0], 2) + Math.pow(pos[1] - pathPoint[1], 2));

                pos = list.get(i);

                if (array[0] < drawnLength) {
                    break;
                }

            }
        } else {
            drawStroke(point[0], point[1], point[0], point[1]);
        }
    }

    /**
     * Runs on ACTION_UP for strokes that began near the start. The path counts as done if the
     * untraced rest is at most tolerance plus 50 px, or if it is a single repeated point; then it
     * is redrawn whole. With a 400 px path, 300 px traced and a 120 px tolerance, the 100 px rest
     * is within 170 and passes.
     */
    private void smoothDraw(List<int[]> list, int[] point) {
        if (isClosePoint) {
            float[] array = getLength(list, point);

            if (array[1] - array[0] <= tolerance + 50 || checkIfAllCoordinatesAreSame(list)) {
                isCorrect = true;
                // A zeroed firstPoint makes the first segment a dot at the path start.
                firstPoint = new int[2];

                for (int i = 0; i < list.size(); i++) {
                    int[] pathPoint = list.get(i);
                    int[] from = firstPoint;
                    if (from[0] == 0) {
                        from = pathPoint;
                    }
                    drawStroke(from[0], from[1], pathPoint[0], pathPoint[1]);
                }

            }
        }
    }

    // Draws from the last drawn point to the touched point; when both lie on the path,
    // the path points between them are followed instead.
    private void draw(List<int[]> list, int x, int y, int[] point) {
        // Each coordinate falls back to the touch on its own when firstPoint holds 0 there.
        int fromX = firstPoint[0] == 0 ? x : firstPoint[0];
        int fromY = firstPoint[1] == 0 ? y : firstPoint[1];

        if (list != null) {
            int fromIndex = -1, toIndex = -1;

            for (int i = 0; i < list.size(); i++) {
                if (fromX == list.get(i)[0] && fromY == list.get(i)[1]) {
                    fromIndex = i;
                }

                if (point[0] == list.get(i)[0] && point[1] == list.get(i)[1]) {
                    toIndex = i;
                }

                if (fromIndex != -1 && toIndex != -1) {
                    break;
                }
            }

            if (fromIndex != -1 && toIndex != -1) {
                firstPoint[0] = fromX;
                firstPoint[1] = fromY;

                // drawStroke moves firstPoint to each end, so the segments chain point to point;
                // when the target lies before the start nothing is drawn.
                for (; fromIndex <= toIndex; fromIndex++) {
                    drawStroke(firstPoint[0], firstPoint[1], list.get(fromIndex)[0], list.get(fromIndex)[1]);
                }
                return;
            }

            // When either end is off the sampled points, one straight line goes to the target
            // point instead.
            drawStroke(fromX, fromY, point[0], point[1]);
            return;
        }

        drawStroke(fromX, fromY, x, y);
    }

    // Draws one line segment on the main, correct and wrong layers and remembers its end
    private void drawStroke(int fromX, int fromY, int toX, int toY) {
        if (tmpPath != null && canvas != null && basePaint != null) {
            tmpPath.reset();
            tmpPath.moveTo(fromX, fromY);
            tmpPath.lineTo(toX, toY);
            // The main layer always gets the stroke; the coloured layers are drawn only when they
            // exist.
            canvas.drawPath(tmpPath, basePaint);

            // greenCanvas and redCanvas exist only for animation types 3 to 6.
            if (greenCanvas != null && greenPaint != null) {
                greenCanvas.drawPath(tmpPath, greenPaint);
            }

            if (redCanvas != null && redPaint != null) {
                redCanvas.drawPath(tmpPath, redPaint);
            }

            if (firstPoint != null) {
                firstPoint[0] = toX;
                firstPoint[1] = toY;
            }
        }
    }

    /**
     * Truncates toward zero: a 3 by 4 offset gives 5, a 1 by 1 offset gives 1.
     */
    private int distance(int x, int y, int x2, int y2) {
        int dx = x - x2, dy = y - y2;
        return (int) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Starts at minIndex, the first point within reach, and finds the nearest points before and
     * after it that are at least as far from it as the touch is; a side not found is mirrored from
     * the other through that point. It then moves forward to the first point at least a scaled
     * closest-to-after distance away, shrunk by how far the touch is from the after point.
     */
    private int findClosestIndex(List<int[]> numbers, int[] target, int minIndex) {
        int[] closest = numbers.get(minIndex);
        int[] previousClosest = new int[2], afterClosest = new int[2];

        float minDistance = distance(closest[0], closest[1], target[0], target[1]);

        for (int i = minIndex; i >= 0; i--) {
            if (distance(closest[0], closest[1], numbers.get(i)[0], numbers.get(i)[1]) >= minDistance) {
                previousClosest = numbers.get(i);
                break;
            }
        }

        for (int i = minIndex; i < numbers.size(); i++) {
            if (distance(closest[0], closest[1], numbers.get(i)[0], numbers.get(i)[1]) >= minDistance) {
                afterClosest = numbers.get(i);
                break;
            }
        }

        if (previousClosest[0] == 0) {
            previousClosest[0] = closest[0] * 2 - afterClosest[0];
            previousClosest[1] = closest[1] * 2 - afterClosest[1];
        }


        if (afterClosest[0] == 0) {
            afterClosest[0] = closest[0] * 2 - previousClosest[0];
            afterClosest[1] = closest[1] * 2 - previousClosest[1];
        }

        minDistance = distance(target[0], target[1], afterClosest[0], afterClosest[1]);
        float targetDistance = distance(closest[0], closest[1], afterClosest[0], afterClosest[1]);
        // The factor uses half the squared radius; with radius 69 that is 2380.5, so a touch 20 px
        // from the after point and a 30 px neighbour gap give about 29.75 px, close to the after
        // point.
        float distanceBetweenTouchedPointAndLine = targetDistance - ((minDistance / ((touchRadius * touchRadius) / 2f)) * targetDistance);

        int foundIndex = -1;

        for (int i = minIndex; i < numbers.size(); i++) {
            if (distance(closest[0], closest[1], numbers.get(i)[0], numbers.get(i)[1]) >= distanceBetweenTouchedPointAndLine) {
                foundIndex = i;
                break;
            }
        }

        int index = foundIndex;

        // When no point is far enough, the field searchStart is used, so the search position stays
        // where it was; the result is clamped to the last index.
        foundIndex = index == -1 ? this.searchStart : foundIndex;
        // Keeps the result a valid index into the list.
        foundIndex = Math.min(numbers.size() - 1, foundIndex);

        return foundIndex;
    }

    // builds the paint used for the given glyph path
    private void applyFill(GlyphPath element) {
        // A new paint each call; drawSegment reads it through currentPaint.
        currentPaint = new Paint();
        currentPaint.setAntiAlias(true);

        if (element != null) {
            currentPaint.setStyle(element.style);

            // A width of 0 or less leaves the paint's default hairline width.
            if (element.strokeWidth > 0) {
                currentPaint.setStrokeWidth(element.strokeWidth);
            }

            currentPaint.setColor(element.color);
            currentPaint.setStrokeCap(Paint.Cap.ROUND);
            currentPaint.setStrokeJoin(Paint.Join.ROUND);
        }
    }

    /**
     * Lets a path made of a single repeated point, such as a dot, count as traced; an empty or
     * null list counts as false.
     */
    private boolean checkIfAllCoordinatesAreSame(List<int[]> coordinateList) {
        if (coordinateList == null || coordinateList.isEmpty()) {
            return false;
        }

        int[] firstCoordinate = coordinateList.get(0);

        for (int[] coordinate : coordinateList) {
            if (firstCoordinate[0] != coordinate[0] || firstCoordinate[1] != coordinate[1]) {
                return false; // Found a different coordinate
            }
        }

        return true; // All coordinates are the same
    }

    // draws the first k part of the current path and returns the position where the drawn part ends
    private float[] drawSegment(Canvas canvas, float k, boolean dashed) {
        if (currentPaint != null) {
            // The dash is currentLength on and the full length off from phase 0, so only the
            // prefix shows; a 400 px path at k 0.25 draws 100 px.
            float currentLength = currentPathInfo.length * k;

            currentPaint.setPathEffect(dashed ? dashedPathEffect : createPathEffect(currentLength));

            canvas.drawPath(currentPathInfo.path, currentPaint);

            // Measured without forcing closure, so the returned point is the actual end of the
            // drawn prefix.
            PathMeasure pathMeasure = new PathMeasure(currentPathInfo.path, false);

            float[] array = new float[2];

            pathMeasure.getPosTan(currentLength, array, null);

            return array;
        }

        // Without a paint nothing is drawn and the origin is returned.
        return new float[]{0f, 0f};
    }


    private PathEffect createPathEffect(float phase) {
        // The argument is the drawn on-length, not the dash phase, which stays 0.
        return new DashPathEffect(new float[]{phase, currentPathInfo.length}, 0);
    }


    // calculate proportional duration based on paths length
    private long getDuration(PathInfo pathInfo) {
        // getLength gives the length of the first contour only; the path is already scaled to the
        // view.
        PathMeasure pathMeasure = new PathMeasure(pathInfo.path, false);
        float distance = pathMeasure.getLength();
        int realDistance = (int) distance;

        // Duration is 9 ms per dp of path length, clamped to 700 to 4000 ms; a 200 dp path takes
        // 1800 ms, and durationFactor 0.5 halves it.
        long duration = Math.max(700, Math.min(9 * AppUtils.pxToDp(realDistance), 4000));

        // durationFactor is set to 0.5 by a tap while type 2 animates and reset to 1 at the end of each
        // cycle.
        duration *= durationFactor;

        return duration;
    }

    /**
     * Returns the activity's content frame, where the pointer image is added; the cast fails if
     * the context is not an Activity.
     */
    private ViewGroup getContentView() {
        Window window = ((Activity) getContext()).getWindow();

        if (window != null) {
            return window.getDecorView().findViewById(android.R.id.content);
        }

        return null;
    }

    /**
     * Stops hints and animation, drops the listener and recycles all bitmaps. The glyph lists
     * passed to shapeDraw are emptied with clear, and tmpPath is dropped so touches are ignored
     * until initSizes runs again.
     */
    public void release() {
        clearAll();
        setPaintListener(null);

        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }

        if (bgBitmap != null) {
            bgBitmap.recycle();
            bgBitmap = null;
        }

        if (greenBitmap != null) {
            greenBitmap.recycle();
            greenBitmap = null;
        }

        if (redBitmap != null) {
            redBitmap.recycle();
            redBitmap = null;
        }

        if (canvas != null) {
            canvas = null;
        }

        if (greenCanvas != null) {
            greenCanvas = null;
        }

        if (redCanvas != null) {
            redCanvas = null;
        }

        if (animator != null) {
            animator.cancel();
            animator = null;
        }

        if (glyphList != null) {
            glyphList.clear();
            glyphList = null;
        }

        if (bgGlyphList != null) {
            bgGlyphList.clear();
            bgGlyphList = null;
        }

        if (listenerWork != null) {
            listenerWork = null;
        }

        if (tmpPath != null) {
            tmpPath = null;
        }
    }

    /**
     * Cancels the animator but keeps its reference, drops the pending step and removes the pointer
     * from the content view.
     */
    private void clearAll() {
        if (animator != null) {
            animator.cancel();
        }

        if (handler != null && runnable != null) {
            handler.removeCallbacks(runnable);
            handler = null;
            runnable = null;
        }

        ViewGroup parent = getContentView();

        if (parent != null && hand != null) {
            parent.removeView(hand);
        }

        hand = null;
    }

    /**
     * Marks the exercise finished so the next press resets it. A started exercise gets the green
     * or red layer overlaid, the path at index animated and the listener told the result; an
     * unstarted one only reports false.
     */
    public void onEndTouch(boolean success) {
        isFinished = true;

        if (bgGlyphList != null && bitmap != null) {
            currentIndex = 0;

            if (started) {
                // The overlay replaces bitmap with a new copy, so later draws go to the combined
                // image.
                bitmap = overlayBitmapToCenter(bitmap, success ? greenBitmap : redBitmap);
                animatePath();

                if (listenerWork != null && listenerWork.listener != null) {
                    listenerWork.listener.onFinished(success);
                }
            } else {
                if (listenerWork != null && listenerWork.listener != null) {
                    listenerWork.listener.onFinished(false);
                }
            }
        }
    }

    /**
     * Animates the path with the current index in the follow color,
     * or draws all paths at once when every path has been traced.
     */
    private void animatePath() {
        if (bgGlyphList != null && bitmap != null) {
            Canvas canvas = new Canvas(bitmap);
            GlyphPath element = new GlyphPath();
            element.setStyle(Paint.Style.STROKE);
            element.setColor(followColor);
            element.setStrokeWidth(scaledLineMedium);

            // An index below the size means the exercise stopped on that path, so that path is
            // animated in the follow color to show it.
            if (index < bgGlyphList.size()) {
                element.pathData = bgGlyphList.get(index).pathData;

                applyFill(element);
                currentPathInfo = buildPath(element);
                long duration = getDuration(currentPathInfo);

                if (animator != null && animator.isRunning()) {
                    animator.cancel();
                }
                animator = ValueAnimator.ofFloat(0, 1);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float progress = (float) animation.getAnimatedValue();
                        drawSegment(canvas, progress, false);

                        if (bitmap != null) {
                            setImageBitmap(bitmap);
                        }

                    }
                });

                animator.setInterpolator(new LinearInterpolator());
                animator.setDuration(duration);
                animator.start();
            } else {
                // After success the path strings are joined into one path data string and the
                // whole figure is drawn at once.
                for (int i = 0; i < bgGlyphList.size(); i++) {
                    element.pathData += bgGlyphList.get(i).pathData;
                }

                applyFill(element);
                currentPathInfo = buildPath(element);

                drawSegment(canvas, 1f, false);
                setImageBitmap(bitmap);
            }
        }
    }


}
