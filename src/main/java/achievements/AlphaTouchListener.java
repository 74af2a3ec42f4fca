/*
 * Each gesture runs from press to release or cancel on the listened view. The press saves the
 * view's current alpha and dims it. Moves switch the dim on and off as the finger leaves or
 * re-enters the bounds. The release restores the alpha and then decides whether to fire the
 * callbacks. The setters return the listener, so callbacks can be chained onto the constructor.
 */
package achievements;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

/**
 * Dims a view while it is pressed and calls back when the press is released over it. It becomes
 * the view's touch listener, replacing any earlier one. A callback returning false leaves the
 * release to the view's own click handling as well.
 */
public class AlphaTouchListener implements View.OnTouchListener
{
    public static final float DEFAULT_DIM_ALPHA = 0.5f;

    public final View view;
    public final boolean feedback;
    public final float dimAlpha;
    /**
     * Saved again at every press, so a view that was already faded returns to its own alpha, not
     * to 1.
     */
    public float restAlpha = 1f;
    public AlphaTouchCallback touchCallback;
    public AlphaClickCallback clickCallback;

    public AlphaTouchListener(View view)
    {
        this(view, true);
    }

    public AlphaTouchListener(View view, boolean feedback)
    {
        this(view, feedback, DEFAULT_DIM_ALPHA);
    }

    public AlphaTouchListener(View view, boolean feedback, float dimAlpha)
    {
        this.view = view;
        this.feedback = feedback;
        this.dimAlpha = dimAlpha;
        // Registering here means constructing the object is enough; no separate attach call is
        // needed.
        view.setOnTouchListener(this);
    }

    public AlphaTouchListener setTouchListener(AlphaTouchCallback callback)
    {
        this.touchCallback = callback;
        return this;
    }

    public AlphaTouchListener setClickListener(AlphaClickCallback callback)
    {
        this.clickCallback = callback;
        return this;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                if (feedback)
                {
                    restAlpha = v.getAlpha();
                    // For example, a view at alpha 0.8 with the default dim of 0.5 shows 0.4 while
                    // pressed and 0.8 again on release.
                    v.setAlpha(dimAlpha * restAlpha);
                }
                // Returning true on the press is what makes the view deliver the following move,
                // up and cancel events to this listener.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (feedback) v.setAlpha(isInside(v, event) ? dimAlpha * restAlpha : restAlpha);
                return true;
            case MotionEvent.ACTION_UP:
                if (feedback) v.setAlpha(restAlpha);
                // A release outside the bounds, or on a disabled view, still consumes the event
                // but fires nothing.
                if (!isInside(v, event) || !v.isEnabled()) return true;
                boolean consumed = false;
                // The touch callback runs first. A click callback always counts as handling the
                // release, and performClick only runs when neither handled it.
                if (touchCallback != null) consumed = touchCallback.onTouched(v);
                if (clickCallback != null)
                {
                    clickCallback.onClicked(v);
                    consumed = true;
                }
                if (!consumed) v.performClick();
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (feedback) v.setAlpha(restAlpha);
                return true;
            default:
                // Any other action is left unconsumed.
                return false;
        }
    }

    private static boolean isInside(View v, MotionEvent event)
    {
        // The coordinates are local to the view, and the edges count as inside.
        return event.getX() >= 0 && event.getY() >= 0 && event.getX() <= v.getWidth() && event.getY() <= v.getHeight();
    }

    public interface AlphaTouchCallback
    {
        /** @return true when the release is fully handled here */
        boolean onTouched(View view);
    }

    public interface AlphaClickCallback
    {
        void onClicked(View view);
    }
}
