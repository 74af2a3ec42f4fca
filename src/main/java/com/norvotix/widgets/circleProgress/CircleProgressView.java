/*
 * Draws a circular progress ring with animated number text in its centre, for a list of items of
 * which one is shown at a time. setItems stores a reversed copy of the items and builds the child
 * views, and the inner ring view calls createViews again once it has a size. setCurrentSelected
 * picks an item by type and, after a 250 ms delay, animates the text from the last shown values
 * and sweeps the ring from the last item's angle to the new one. The ring view reads viewSize,
 * arcBounds, both paints and the colors from the outer view, so it can draw only once it has been
 * sized.
 */
package com.norvotix.widgets.circleProgress;

import achievements.DampedBounceInterpolator;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.textview.TextViewCustom;

import app.resources.AnimRes;
import app.resources.ColorRes;
import app.resources.DimenRes;
import res.IntegerRes;
import res.StringRes;
import res.Styleable;
import app.resources.ViewIds;

import interpolator.SmoothInterpolator;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * A RelativeLayout that stacks a square ProgressRing at full size and a centred vertical
 * LinearLayout of text views on top of it, both found again later by their tags "progressView" and
 * "infoLayout".
 */
public class CircleProgressView extends RelativeLayout {
    //main components
    private Context context;

    /**
     * Reused on every frame so that onDraw allocates no new RectF.
     */
    private final RectF arcBounds = new RectF();
    /**
     * Shared by the filled background disc and the grey track stroke; its style is switched
     * between FILL and STROKE within each frame.
     */
    private final Paint trackPaint = new Paint();
    private final Paint progressPaint = new Paint();
    /**
     * The item last applied to the ring; its angle is the start point of the next sweep animation,
     * and while it is null the ring jumps straight to the new angle.
     */
    private CircleItem currentItem;
    /**
     * The ring's measured width in pixels, set by ProgressRing.onSizeChanged; while it is 0 the
     * ring draws nothing.
     */
    private float viewSize = 0;
    private float strokeWidth = 10;

    //views
    private ProgressRing progressView;
    /**
     * Which of these exist depends on displayMode: mode 1 creates the primary and secondary value
     * and label views, mode 2 creates only singleValueView, and the rest stay null, which is why
     * setCurrentSelected checks each one for null.
     */
    TextViewCustom primaryValueView, secondaryValueView, primaryLabelView, secondaryLabelView, singleValueView;
    ImageView startIcon, endIcon;

    /**
     * 1 shows two value and label pairs, 2 shows one percentage; any other value adds no text
     * views to the info layout.
     */
    private int displayMode = 1;
    /**
     * Starts at 38 when the curScreen integer resource is 1 and at 28 otherwise; createViews then
     * replaces it with a dp-based pixel size.
     */
    private float textSize =
            getResources().getInteger(IntegerRes.curScreen) == 1 ? 38 : 28;

    //colors
    private int ringColor, baseColor, accentColor;
    /**
     * Multiplies both arc sweeps in drawRing; at 1 the sweeps are used as computed.
     */
    int arcScale = 1;

    /**
     * Starts at 1 and keeps its old value when setCurrentSelected finds no item of the requested
     * type.
     */
    private int selectedIndex = 1; //index of the selected item
    /**
     * The values last shown in each text view, kept so the next count animation starts from what
     * is on screen rather than from 0.
     */
    private int primaryAmount = 0, secondaryAmount = 0, totalAmount = 0;
    /**
     * Holds the reversed copy made in setItems; when several items share a type,
     * setCurrentSelected takes the first match here, which is the last such item in the caller's
     * list.
     */
    private ArrayList<CircleItem> items = new ArrayList<>();

    /**
     * Delegates to the three-argument constructor, so the context and colors are set there before
     * the attributes are read.
     */
    public CircleProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.context = context;
        initColors();
    }

    public CircleProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initColors();


        // The theme resolves CircleProgressView attributes from the XML and from defStyleAttr; the
        // TypedArray is recycled right after reading, so it must not be kept.
        final TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, Styleable.CircleProgressView, defStyleAttr, 0);

        readAttributes(attributes);
        attributes.recycle();
    }

    private void readAttributes(TypedArray attributes) {
        // Falls back to mode 1 when the attribute is absent.
        displayMode = attributes.getColor(Styleable.CircleProgressView_displayMode, 1);
    }

    private void initColors() {
        baseColor = ContextCompat.getColor(context, ColorRes.circleBase);
        ringColor = ContextCompat.getColor(context, ColorRes.circleTrack);
        accentColor = ContextCompat.getColor(context, ColorRes.circleAccent);
    }

    /**
     * Builds the ring and text views or reuses them. It is called from setItems and again from
     * ProgressRing.onSizeChanged, so it must work whether or not the children already exist.
     */
    private void createViews() {
        textSize = AppUtils.dpToPixels(14);
        strokeWidth = AppUtils.dpToPixels(1);
        LinearLayout layout;

        // The margin grows with the number of items; for example, if the 14 dp text size is 42 px
        // and there are 2 items, this is 84 and each margin below is 126 px.
        float textContainerSize = (textSize * items.size());

        // After setItems removes every child, the tag lookup returns null and a new ring is made;
        // on a later call such as the size change, the ring is found and item type 2 is selected
        // instead.
        if ((progressView = this.findViewWithTag("progressView")) == null) {
            progressView = new ProgressRing(context);
            progressView.setTag("progressView");
            // The info layout's ALIGN rules below refer to this id, so the ring must be added
            // first.
            progressView.setId(ViewIds.progressView);
            addView(progressView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        } else {
            setCurrentSelected(2);

        }

        // Text views are built only with a new info layout, so when createViews runs again after a
        // size change, the existing views and their text are kept.
        if ((layout = this.findViewWithTag("infoLayout")) == null) {
            layout = new LinearLayout(context);
            layout.setTag("infoLayout");

            LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            layoutParams.addRule(RelativeLayout.ALIGN_START, ViewIds.progressView);
            layoutParams.addRule(RelativeLayout.ALIGN_TOP, ViewIds.progressView);
            layoutParams.addRule(RelativeLayout.ALIGN_END, ViewIds.progressView);
            layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, ViewIds.progressView);

            // The same margin on all four sides keeps the text block centred and clear of the ring
            // stroke.
            int px = (int) (textContainerSize * 1.5f);

            layoutParams.setMargins(px, px, px, px);

            layout.setGravity(Gravity.CENTER);
            layout.setWeightSum(items.size());
            layout.setOrientation(LinearLayout.VERTICAL);
            addView(layout, layoutParams);

            switch (displayMode) {
                case 1: {
                    primaryValueView = new TextViewCustom(context);
                    primaryValueView.setNewTextSize(4);
                    primaryValueView.setLines(1);
                    primaryValueView.setTextColor(ContextCompat.getColor(context, ColorRes.circleValueText));
                    primaryValueView.setTypeface(Typeface.DEFAULT_BOLD);
                    primaryValueView.setGravity(Gravity.CENTER);
                    primaryValueView.setText("0");
                    // The numbers stay left-to-right even in right-to-left locales, so grouped
                    // digits are not reordered.
                    primaryValueView.setLayoutDirection(LAYOUT_DIRECTION_LTR);
                    primaryValueView.setTextDirection(TEXT_DIRECTION_LTR);

                    layout.addView(primaryValueView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

                    primaryLabelView = new TextViewCustom(context);
                    primaryLabelView.setNewTextSize(11);
                    primaryLabelView.setLines(1);
                    primaryLabelView.setTextColor(ContextCompat.getColor(context, ColorRes.circleLabelText));
                    primaryLabelView.setGravity(Gravity.CENTER);
                    primaryLabelView.setText("0");

                    layout.addView(primaryLabelView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

                    secondaryValueView = new TextViewCustom(context);
                    secondaryValueView.setNewTextSize(4);
                    secondaryValueView.setLines(1);
                    secondaryValueView.setTextColor(ContextCompat.getColor(context, ColorRes.circleValueText));
                    secondaryValueView.setTypeface(Typeface.DEFAULT_BOLD);
                    secondaryValueView.setGravity(Gravity.CENTER);
                    secondaryValueView.setText("0");
                    secondaryValueView.setLayoutDirection(LAYOUT_DIRECTION_LTR);
                    secondaryValueView.setTextDirection(TEXT_DIRECTION_LTR);

                    LinearLayout.LayoutParams secondaryValueParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    // The only spacing in the block, between the primary label and the second
                    // value.
                    secondaryValueParams.topMargin = getResources().getDimensionPixelSize(DimenRes.circleValueSpacing);
                    layout.addView(secondaryValueView, secondaryValueParams);

                    secondaryLabelView = new TextViewCustom(context);
                    secondaryLabelView.setNewTextSize(11);
                    secondaryLabelView.setLines(1);
                    secondaryLabelView.setTextColor(ContextCompat.getColor(context, ColorRes.circleLabelText));
                    secondaryLabelView.setGravity(Gravity.CENTER);
                    secondaryLabelView.setText("0");

                    layout.addView(secondaryLabelView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));


                    // Hidden at first; setCurrentSelected shows them only for item types other
                    // than 0 and 1.
                    secondaryValueView.setVisibility(GONE);
                    secondaryLabelView.setVisibility(GONE);
                    break;
                }
                case 2: {
                    singleValueView = new TextViewCustom(context);
                    singleValueView.setNewTextSize(2);
                    singleValueView.setTextColor(ContextCompat.getColor(context, ColorRes.circleProgress));
                    singleValueView.setTypeface(Typeface.DEFAULT_BOLD);
                    singleValueView.setGravity(Gravity.CENTER);

                    layout.addView(singleValueView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    break;
                }
            }
        }
    }

    /**
     * Add items, update data
     *
     * @param items list of CircleItem
     */

    public void setItems(ArrayList<CircleItem> items) {
        // Removes every child without asking for a layout pass, so createViews then starts from an
        // empty view; with null items the view is left empty and the old items list is kept.
        this.removeAllViewsInLayout();

        if (items != null) {
            this.items = new ArrayList<>(items);

            // This reverses a copy, so the caller's list keeps its order.
            Collections.reverse(this.items);
            // createViews reads items.size() for the margins, so the list must be stored before
            // this call.
            createViews();
        }
    }

    /**
     * Select the item of the given type and update the views with its data
     *
     * @param selectedType type of the item to select
     */
    public void setCurrentSelected(final int selectedType) {
        // Takes the first item of the requested type in the reversed list; if none matches,
        // selectedIndex keeps its previous value.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getType() == selectedType) {
                selectedIndex = i;
                break;
            }
        }

        if (progressView != null) {
            // Stops any view Animation still running on the ring before the new state is applied.
            if (progressView.getAnimation() != null) {
                progressView.clearAnimation();
            }

            // The update runs 250 ms later and reads selectedIndex and items at that point, so the
            // values current when it runs are the ones applied.
            progressView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (progressView != null) {
                        // Guards the index because the items may have been replaced or shortened
                        // before the delayed run.
                        CircleItem item = (selectedIndex >= 0 && selectedIndex < items.size()) ? items.get(selectedIndex) : null;

                        if (item != null) {

                            StringBuilder sb = new StringBuilder();

                            sb.append(item.getLabel())
                                    .append(" ").append(selectedIndex);

                            if (primaryValueView != null) {
                                animateTextValue(primaryValueView, primaryAmount, item.getPrimaryValue());
                                // Stored right after the animation starts, so the next selection
                                // animates from this value.
                                primaryAmount = item.getPrimaryValue();
                            }

                            if (primaryLabelView != null) {
                                String lbl = "";

                                // Types 0 and 1 show the item's own label with one value; type 2
                                // and any other type use fixed string resources and also show the
                                // second value and label.
                                if (item.getType() == 1 || item.getType() == 0) {
                                    lbl = item.getLabel();
                                } else {
                                    lbl = (item.getType() == 2) ? getResources().getString(StringRes.primaryLabelTypeTwo) : getResources().getString(StringRes.primaryLabelOther);
                                }
                                primaryLabelView.setText(lbl);
                            }

                            if (item.getType() == 1 || item.getType() == 0) {
                                if (secondaryValueView != null) {
                                    secondaryValueView.setVisibility(GONE);
                                }
                                if (secondaryLabelView != null) {
                                    secondaryLabelView.setVisibility(GONE);
                                }
                            } else {
                                if (secondaryValueView != null) {
                                    secondaryValueView.setVisibility(VISIBLE);
                                }
                                if (secondaryLabelView != null) {
                                    secondaryLabelView.setVisibility(VISIBLE);
                                }

                                if (secondaryValueView != null) {
                                    animateTextValue(secondaryValueView, secondaryAmount, item.getSecondaryValue());
                                    secondaryAmount = item.getSecondaryValue();
                                }

                                if (secondaryLabelView != null) {
                                    String lbl = (item.getType() == 2) ? getResources().getString(StringRes.secondaryLabelTypeTwo) : getResources().getString(StringRes.secondaryLabelOther);
                                    secondaryLabelView.setText(lbl);
                                }
                            }

                            if (singleValueView != null) {
                                // In mode 2, the fraction is scaled to a percentage and truncated
                                // to int. For example, setFraction(0.75) gives 75.
                                animateTextValue(singleValueView, totalAmount, (int) (item.getFraction() * 100));
                                // The cast truncates; for example, a fraction of 0.999 gives 99,
                                // not 100.
                                totalAmount = (int) (item.getFraction() * 100);
                            }

                            if (startIcon != null) {
                                // A resource id of -1 means no icon; INVISIBLE keeps the icon's
                                // space in the layout, so the other views do not shift.
                                if (item.getStartIconRes() != -1) {
                                    startIcon.setVisibility(VISIBLE);
                                    startIcon.setBackground(ContextCompat.getDrawable(context, item.getStartIconRes()));
                                } else {
                                    startIcon.setVisibility(INVISIBLE);
                                }
                            }

                            if (endIcon != null) {
                                if (item.getEndIconRes() != -1) {
                                    endIcon.setVisibility(VISIBLE);
                                    endIcon.setBackground(ContextCompat.getDrawable(context, item.getEndIconRes()));
                                } else {
                                    endIcon.setVisibility(INVISIBLE);
                                }
                            }

                            // For example, going from an item at -360 (fraction 0) to one at -90
                            // (fraction 0.75) animates the ring angle through the values between
                            // over 500 ms; an equal angle, or no previous item, sets the ring at
                            // once.
                            if (currentItem != null && currentItem.getAngle() != item.getAngle()) {

                                ValueAnimator animator = ValueAnimator.ofFloat(currentItem.getAngle(), item.getAngle());

                                animator.setDuration(500);

                                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                    @Override
                                    public void onAnimationUpdate(ValueAnimator animation) {
                                        // Each frame reads the progressView field, so it redraws
                                        // whichever ring is current at that moment.
                                        progressView.setProgress(ContextCompat.getColor(getContext(), ColorRes.circleProgress), (float) animation.getAnimatedValue());
                                    }
                                });

                                // currentItem is updated before the animation starts, so a new
                                // selection during the sweep starts from the target angle and not
                                // from the angle on screen.
                                CircleProgressView.this.currentItem = items.get(selectedIndex);
                                animator.start();
                            } else {
                                CircleProgressView.this.currentItem = items.get(selectedIndex);
                                progressView.setProgress(ContextCompat.getColor(getContext(), ColorRes.circleProgress), item.getAngle());
                            }
                        }
                    }
                }

            }, 250);
        }
    }

    /**
     * Counts the view's text from one integer to another over 400 ms and formats each frame
     * according to displayMode.
     */
    private void animateTextValue(final TextViewCustom view, int from, int to) {
        Animation animation = AnimationUtils.loadAnimation(context, AnimRes.bounce);
        animation.setInterpolator(new DampedBounceInterpolator(0.1, 15));

        ValueAnimator animator = new ValueAnimator();
        animator.setInterpolator(new SmoothInterpolator());
        // With Integer values the animator picks an integer evaluator, so each animated value is
        // an int and the cast below holds.
        animator.setObjectValues(from, to);
        animator.setDuration(400);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();

                // English symbols with the grouping separator set to a space give, for example,
                // 1234567 as "1 234 567"; the pattern has no decimals, so whole numbers are
                // printed.
                DecimalFormat df = new DecimalFormat("#,###,###", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
                DecimalFormatSymbols symbols = df.getDecimalFormatSymbols();
                symbols.setGroupingSeparator(' ');
                df.setDecimalFormatSymbols(symbols);
                String formattedNumber = df.format(value);

                switch (displayMode) {
                    case 1: {
                        view.setText(formattedNumber);
                        break;
                    }
                    case 2: {
                        // Mode 2 shows a percentage, for example 75 as "75%"; any other mode
                        // leaves the text unchanged.
                        view.setText(formattedNumber + "%");
                        break;
                    }
                }
            }
        });

        animator.start();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // Only the superclass state is saved, wrapped under "saved_instance", so
        // onRestoreInstanceState must unwrap the same key.
        final Bundle bundle = new Bundle();
        bundle.putParcelable("saved_instance", super.onSaveInstanceState());
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            final Bundle bundle = (Bundle) state;
            super.onRestoreInstanceState(bundle.getParcelable("saved_instance"));
        } else {
            // A state that is not a Bundle is passed to the superclass unchanged.
            super.onRestoreInstanceState(state);
        }
    }

    /**
     * Data of one ring state: type, label, values, icons and angle
     */

    static public class CircleItem implements Serializable {

        /**
         * Compared against 0, 1 and 2 in setCurrentSelected to pick labels and whether the second
         * value is shown.
         */
        final private int type;
        /**
         * Angles are stored as negative degrees: -360 is fraction 0 and 0 is fraction 1.
         */
        private final int fullCircle = -360;
        private float angle;
        final private String label;
        private int primaryValue = 0, secondaryValue = 0;

        final private int startIconRes;
        final private int endIconRes;

        public CircleItem(int type, String label, int startIconRes, int endIconRes) {
            this.type = type;
            // Starts at -360, which getFraction reports as 0.
            this.angle = fullCircle * (1 - 0);
            this.label = label;
            this.startIconRes = startIconRes;
            this.endIconRes = endIconRes;
        }

        public int getType() {
            return type;
        }

        public String getLabel() {
            return label;
        }

        public int getPrimaryValue() {
            return primaryValue;
        }

        public int getSecondaryValue() {
            return secondaryValue;
        }

        public float getFraction() {
            // Inverts setFraction; for example, an angle of -90 gives 1 - (-90 / -360) = 0.75.
            return (1 - angle / fullCircle);
        }

        public float getAngle() {
            return angle;
        }

        public int getStartIconRes() {
            return startIconRes;
        }

        public int getEndIconRes() {
            return endIconRes;
        }

        public void setPrimaryValue(int primaryValue) {
            this.primaryValue = primaryValue;
        }

        public void setSecondaryValue(int secondaryValue) {
            this.secondaryValue = secondaryValue;
        }

        public void setFraction(float value) {
            // For example, 0.75 gives -360 × 0.25 = -90 and 1 gives 0; the value is not clamped,
            // so values outside 0 to 1 give angles outside -360 to 0.
            this.angle = fullCircle * (1 - value);
        }
    }

    /**
     * An inner view that draws the background disc, the track and the progress arc, using the
     * outer view's size, paints and colors.
     */
    private class ProgressRing extends View {

        private int progressColor;
        private float progress = 0;

        public ProgressRing(Context context) {
            this(context, null);
        }

        public ProgressRing(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public ProgressRing(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        /**
         * Takes the angle in the negative-degree form of CircleItem and redraws.
         */
        public void setProgress(int color, float degrees) {
            progress = degrees;
            progressColor = color;
            invalidate();
        }

        @Override
        public void onDraw(final Canvas canvas) {
            // Skips drawing until onSizeChanged has set viewSize.
            if (viewSize > 0) {
                trackPaint.setColor(ContextCompat.getColor(context, ColorRes.circleBackground));
                trackPaint.setStyle(Paint.Style.FILL);
                // The filled background disc uses trackPaint before drawRing switches that paint
                // to STROKE. The style is reset to FILL on every frame.
                canvas.drawCircle(viewSize / 2, viewSize / 2, viewSize / 2, trackPaint);
                drawRing(canvas);
            }
        }

        private void drawRing(Canvas canvas) {
            // For example, with viewSize 400 the stroke is 34 px; the arc then has radius 183 and
            // runs from 17 to 383, so half the stroke fits inside the view before the inset is
            // applied on each side.
            float ovalStrokeWidth = (int) (viewSize * 0.085f);
            float bounds = getResources().getDimensionPixelSize(DimenRes.circleRingInset);

            float arcSize = (viewSize / 2) - (ovalStrokeWidth / 2);
            float arcLeft = (viewSize - (2 * arcSize)) / 2;
            float arcTop = (viewSize - (2 * arcSize)) / 2;
            float arcRight = arcLeft + 2 * arcSize;
            float arcBottom = arcTop + 2 * arcSize;

            arcBounds.set(arcLeft + bounds,
                    arcTop + bounds,
                    arcRight - bounds,
                    arcBottom - bounds);

            trackPaint.setAntiAlias(true);
            trackPaint.setStyle(Paint.Style.STROKE);
            trackPaint.setStrokeWidth(ovalStrokeWidth);
            trackPaint.setStrokeCap(Paint.Cap.ROUND);
            trackPaint.setColor(ringColor);

            progressPaint.setAntiAlias(true);
            progressPaint.setStyle(Paint.Style.STROKE);
            progressPaint.setStrokeWidth(ovalStrokeWidth);
            progressPaint.setStrokeCap(Paint.Cap.ROUND);
            progressPaint.setColor(progressColor);
            progressPaint.clearShadowLayer();

            /* draw track and progress */
            canvas.drawArc(arcBounds, 270, arcScale * (float) (1 - progress + 360), false, trackPaint);
            // The sweep is 360 × fraction, for example 270 for progress -90, drawn clockwise from
            // the top over the track.
            canvas.drawArc(arcBounds, 270, arcScale * (float) (progress + 360), false, progressPaint);
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            // Makes the view square: 300×500 becomes 300×300 and 500×300 becomes 300×300, and a
            // width of 0 with a height of 400 gives 400×400.
            if (getMeasuredHeight() > getMeasuredWidth() && getMeasuredWidth() > 0) {
                this.setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
            } else {
                this.setMeasuredDimension(getMeasuredHeight(), getMeasuredHeight());
            }
        }

        @Override
        public void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);

            // Sets the shared size that onDraw and drawRing read, then rebuilds or reuses the
            // child views, which also selects item type 2 when the ring already exists.
            viewSize = getMeasuredWidth();

            if (viewSize > 0) {
                createViews();
            }
        }
    }
}
