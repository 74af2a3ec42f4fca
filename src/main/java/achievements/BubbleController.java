/*
 * Shows an animated square bubble over a view inside a RelativeLayout overlay, and later shrinks
 * and removes it. onBubbleEvent drives the flow. Event 0 calls showBubble, which inflates the
 * overlay, copies the view's text, places the bubble over the view, grows it, and stores it in
 * bubbleLayout. Event 1 calls hideBubble, which crossfades and shrinks that stored bubble and then
 * clears the container after a delay. BubbleAnimation resizes the inner container frame by frame
 * in both directions.
 */
package achievements;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.textview.TextViewCustom;

import app.resources.DimenRes;
import app.resources.ResourceIds;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import androidx.core.content.ContextCompat;

public class BubbleController {

	public Context context;
	public RelativeLayout container;
	public LinearLayout bubbleLayout;
	/**
	 * Loaded once in the constructor and applied to each new bubble's text when it is non-null.
	 */
	public Typeface typeface;

	public BubbleController(Context context, RelativeLayout container) {
		this.context = context;
		this.container = container;
		typeface = Typeface.createFromAsset(context.getAssets(), "fonts/RobotoMono-Regular.ttf");
	}

	public static void clearBubblesOf(BubbleController controller) {
		controller.clearBubbles();
	}

	/**
	 * Returns null and does nothing when the view or the container is null; onBubbleEvent stores
	 * the result as the bubble that hideBubble later animates.
	 */
	public final LinearLayout showBubble(View view, long time) {
		LinearLayout bubble = null;
		if (view != null && container != null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			// Inflated with no root, so the bubble has no layout params until container.addView
			// below supplies default ones; the size writes further down depend on that order.
			bubble = (LinearLayout) inflater.inflate(ResourceIdsMain.bubbleOverlay, null, false);
			LinearLayout layout = bubble.findViewById(ViewIds.bubbleContainer);

			layout.setVisibility(View.INVISIBLE);
			// Both start invisible so nothing shows at the wrong place or size before the first
			// animation frame reveals them.
			bubble.setVisibility(View.INVISIBLE);

			layout.setBackground(ContextCompat.getDrawable(context, ResourceIds.bubbleBackground));

			TextViewCustom textViewCustom = layout.findViewById(ViewIds.bubbleText);
			// The source view must hold a TextViewCustom with this same id, or this lookup and
			// cast fail.
			textViewCustom.setText(((TextViewCustom) view.findViewById(ViewIds.bubbleText)).getText());
			if (typeface != null) textViewCustom.setTypeface(typeface);

			layout.setVisibility(View.INVISIBLE);
			container.addView(bubble);
			container.invalidate();

			int marginPixelSize = context.getResources().getDimensionPixelSize(DimenRes.bubbleMargin);

			int originWidth = view.getMeasuredWidth();
			// Height copies width, so the inner frame and the bubble are always square.
			int originHeight = originWidth;

			int newWidth = Math.round(originWidth + marginPixelSize * 2);
			int newHeight = newWidth;

			bubble.getLayoutParams().width = newWidth;
			bubble.getLayoutParams().height = newHeight;

			layout.getLayoutParams().width = originWidth;
			layout.getLayoutParams().height = originHeight;

			// This equals the margin: for a 100 px view and a 10 px margin, the bubble is 120 px
			// and is shifted 10 px up and left.
			int correctCoordinatePosition = (newWidth - originWidth) / 2;

			int[] viewLocation = new int[2];
			view.getLocationOnScreen(viewLocation);

			int[] containerLocation = new int[2];
			container.getLocationOnScreen(containerLocation);

			int left = viewLocation[0] - containerLocation[0];
			int top = viewLocation[1] - containerLocation[1];
			// A zero-duration animation places the bubble at once, using container coordinates
			// taken as the difference of the two screen locations, so the larger square extends
			// equally around the view.
			bubble.animate().x(left - correctCoordinatePosition).y(top - correctCoordinatePosition).setDuration(0).start();

			// Grows the inner frame from the view width to the view width plus one margin, for
			// example 100 to 110 px, which stays inside the 120 px bubble.
			Animation anim = new BubbleAnimation(bubble, originWidth, newWidth - marginPixelSize, 1);
			anim.setDuration(time);
			anim.setInterpolator(new DecelerateInterpolator());
			bubble.startAnimation(anim);
		}

		return bubble;
	}

	/**
	 * Shrinks the bubble shown last and clears the container afterwards.
	 * The first parameter is not used; the stored bubble is animated.
	 */
	public final void hideBubble(LinearLayout bubbleLayout, int originWidth, long time, int mode) {
		if (this.bubbleLayout != null) {
			int marginPixelSize = context.getResources().getDimensionPixelSize(DimenRes.bubbleMargin);
			LinearLayout layout = this.bubbleLayout.findViewById(ViewIds.bubbleContainer);


			int firstColor = ResourceIds.bubbleBackground;
			int secondColor = ResourceIds.bubbleBackgroundHighlight;
			int thirdColor = ResourceIds.bubbleBackgroundAlternate;

			// Mode 2 passes the alternate color twice and then the base color; any other mode
			// passes base, highlight and base, all over the animation time.
			if (mode == 2) {
				AppUtils.crossfadeBackgroundIfVisible(context, layout, thirdColor, thirdColor, firstColor, (int) time);
			} else {
				AppUtils.crossfadeBackgroundIfVisible(context, layout, firstColor, secondColor, firstColor, (int) time);
			}

			// Shrink mode runs from the end size back to the start size. With a 120 px bubble and
			// a 10 px margin, it goes from 110 px down to originWidth, which onBubbleEvent sets to
			// the view's measured width.
			Animation anim = new BubbleAnimation(this.bubbleLayout, originWidth, this.bubbleLayout.getMeasuredWidth() - marginPixelSize, 0);
			anim.setDuration(time);
			anim.setInterpolator(new AccelerateInterpolator());
			this.bubbleLayout.startAnimation(anim);

			// Cleanup waits twice the animation time so the shrink finishes before the views are
			// removed; if a newer bubble is shown by then, only the hidden one is removed.
			final LinearLayout hiddenBubble = this.bubbleLayout;
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (BubbleController.this.bubbleLayout == hiddenBubble) {
						BubbleController.this.bubbleLayout = null;
						BubbleController.clearBubblesOf(BubbleController.this);
					} else if (container != null) {
						container.removeView(hiddenBubble);
					}
				}
			}, time * 2);
		} else {
			// With no stored bubble there is nothing to animate, so the container is cleared at
			// once.
			clearBubbles();
		}

	}

	/**
	 * Removes every child of the container, not just bubbles, and invalidates it so the removal is
	 * redrawn.
	 */
	public final void clearBubbles() {
		if (container != null) {
			container.removeAllViewsInLayout();
			container.invalidate();
		}
	}

	/**
	 * Event 0 shows over 100 ms and event 1 hides over 200 ms; other events and a null view are
	 * ignored. Event 1 casts the view to LinearLayout, so it must be one.
	 */
	public void onBubbleEvent(View view, int event, int mode) {


		if (view != null) {
			switch (event) {
				case 0:
					this.bubbleLayout = showBubble(view, 100);
					break;
				case 1:
					hideBubble((LinearLayout) view, view.getMeasuredWidth(), 200, mode);
					break;
			}
		}
	}


	/**
	 * Mode 1 grows and mode 0 shrinks; any other mode leaves the frame untouched.
	 */
	public static class BubbleAnimation extends Animation {

		public final LinearLayout target;
		public final int endSize;
		public final int startSize;
		public final int mode;
		public final int growMode = 1;
		public final int shrinkMode = 0;

		public BubbleAnimation(LinearLayout target, int startSize, int endSize, int mode) {
			this.target = target;
			this.startSize = startSize;
			this.endSize = endSize;
			this.mode = mode;
		}

		@Override
		public void applyTransformation(float interpolatedTime, Transformation t) {

			if (mode == growMode) {
				LinearLayout layout = target.findViewById(ViewIds.bubbleContainer);

				// Linear between the two sizes: at interpolatedTime 0.5, going from 100 to 110
				// gives 105.
				int newWidth = Math.round(startSize + (endSize - (float) startSize) * interpolatedTime);
				int newHeight = newWidth;

				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) layout.getLayoutParams();
				layoutParams.width = newWidth;
				layoutParams.height = newHeight;

				layout.setLayoutParams(layoutParams);

				// Reveals the bubble on the first frame, undoing the invisibility set in
				// showBubble.
				if (layout.getVisibility() == View.INVISIBLE) {
					layout.setVisibility(View.VISIBLE);
					target.setVisibility(View.VISIBLE);
				}

			} else if (mode == shrinkMode) {
				LinearLayout layout = target.findViewById(ViewIds.bubbleContainer);

				// Uses 1 - interpolatedTime, so frames begin at endSize and finish at startSize.
				int newWidth = Math.round(startSize + (endSize - (float) startSize) * (1.0F - interpolatedTime));
				int newHeight = newWidth;

				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) layout.getLayoutParams();
				layoutParams.width = newWidth;
				layoutParams.height = newHeight;

				layout.setLayoutParams(layoutParams);

				if (layout.getVisibility() == View.INVISIBLE) {
					layout.setVisibility(View.VISIBLE);
					target.setVisibility(View.VISIBLE);
				}
			}
		}
	}
}
